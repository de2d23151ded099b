/*
 * Base for secondary screens. It closes a screen at once when Main has not run in this process,
 * and it offers Search-key and options-menu navigation to the main screens. Subclasses turn off
 * that navigation by overriding supportMoving to return false.
 */
package ru.quabenia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

class MainDependentActivity extends Activity {
	public static boolean continueStart() {
		// Main.cApplication is static, so it is null when the process starts directly on a
		// secondary screen.
		return Main.cApplication != null;
	}
	
	protected boolean supportMoving() {
		return true;
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// The Search key opens search only when moving is allowed; otherwise the default handling
		// applies.
		if ( supportMoving() && ( keyCode == KeyEvent.KEYCODE_SEARCH) ) {
			startActivity(new Intent(this, SearchOptionsActivity.class));
		    return true;
		} else
		return super.onKeyUp(keyCode, msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish only schedules closing; a subclass's code after super.onCreate still runs.
		if ( !continueStart() ) { 
			finish();
		} 
		
	}
	
	void showMap() {
		startActivity(new Intent(this, Map.class));
	}
	
	void showPathFinding() {
		Intent mapIntent = new Intent(this, Map.class);
		mapIntent.putExtra("PathFindig", true);
		startActivity(mapIntent);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the menu from showing.
		return supportMoving();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if ( !supportMoving() ) return false;
		
		MenuItem mi = menu.add("Карта"); 
		mi.setIcon(R.drawable.ic_menu_map);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem _item) {
                    showMap();
                    return true;
            }
	    });
	    
		// Items with setIntent start their activity directly; the map and path items use listeners
		// so they can reuse showMap and showPathFinding.
		menu.add("Поиск фирм").setIcon(R.drawable.ic_menu_search)
	    		.setIntent(new Intent(this, SearchOptionsActivity.class));
		
	    menu.add("Поиск пути").setIcon(R.drawable.ic_menu_route)
	    		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                public boolean onMenuItemClick(MenuItem _item) {
	                        showPathFinding();
	                        return true;
	                }
	    });
	    
	    menu.add("Избранное").setIcon(R.drawable.ic_menu_star)
    		.setIntent(new Intent(this, BookmarkActivity.class));
	    
	    menu.add("Настройки").setIcon(R.drawable.ic_menu_settings)
		.setIntent(new Intent(this, SettingsActivity.class));
	    
	    menu.add("О \"ЯрМап\"").setIcon(R.drawable.ic_menu_about)
    		.setIntent(new Intent(this, About.class));
	    return true;
	}
	
}
