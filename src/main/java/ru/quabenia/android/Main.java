/*
 * Serves as the app's main menu screen and holds state that other screens read through the static
 * cApplication field. onCreate opens the config database, builds a six-button grid and creates the
 * document folders under DocPath. It then calls LoadConfig, which reads the cities table, checks
 * each city's .db3 file and restores the saved city, position and API fields. After that it either
 * calls SetCity or opens the city picker for a result. SetCity opens the chosen city's database
 * and resets the map, transport and camera controllers. onDestroy writes everything back through
 * SaveConfig.
 */
package ru.quabenia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ru.quabenia.android.Controllers.BookmarkController;
import ru.quabenia.android.Controllers.CameraController;
import ru.quabenia.android.Controllers.MapController;
import ru.quabenia.android.Controllers.TransportController;
import ru.quabenia.android.CustomItems.CheckPointItem;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.CustomItems.SearchCacheItem;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.MapRender.MapView;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.search.CarPathFinding;
import ru.quabenia.android.stuff.FileUtils;

public class Main extends Activity implements View.OnClickListener
{

    /**
     * Expected value of the rev column in a city database's version table; LoadConfig deletes
     * files with any other rev and marks the city for update.
     */
    public static final int ACTUAL_DB_REV=1;
	
	/**
	 * Request code for the first-run city picker, matched in onActivityResult.
	 */
	private static final int INITIAL_CITY_SELECT=1;
	ImageView CityButton;
	TextView CityName;
	/**
	 * Set in onCreate; MainDependentActivity.continueStart tests it for null to decide whether a
	 * secondary screen may keep running.
	 */
	public static Main cApplication;
	public String RSAKey;
	public String APILogin;
	public String APIPass;
	public String RSAAPILogin;
	public Integer APIId;
	public DatabaseHelper DBHelper;
	public float DefaultPositionX;
	public float DefaultPositionY;
	public int DefaultZoom;
	/**
	 * Filled from the cities table by LoadConfig; SaveConfig clears that table and rewrites it
	 * from this list.
	 */
	public ArrayList<City> CityArray; //create city array for data storing
	public City CurrentCity;
	/**
	 * Each city database is looked up as DocPath/<DBName>.db3.
	 */
	public String DocPath="/sdcard/quabenia";
	public ArrayList<SearchCacheItem> SearchCache;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assigned first so the static reference exists before LoadConfig can open other screens.
        Main.cApplication=this;
        
        // Must exist before LoadConfig, which reads both the cities and config tables through it.
        DBHelper = new DatabaseHelper(getApplicationContext()); //create or open config and city database
     
        // LoadConfig replaces these only when the config table has a row; otherwise SetCity
        // receives -1 for zoom and position.
        DefaultZoom=-1; //set default values for first program run
        DefaultPositionX=-1; 
        DefaultPositionY=-1; 
        
        // requestWindowFeature has to come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //no header on main menu
        setContentView(R.layout.main); //set mainmenu layout
        
        MapView.initGL(this); 
        
        final GridView gridview = (GridView) findViewById(R.id.gridview); //main menu grid
        gridview.setAdapter(new ImageAdapter(this)); //menu buttons
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() { //run menu item on selecting it
        	
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { //menu item actions on selecting it
        		// Positions follow the order of mThumbIds. Position 2 does nothing when there is
        		// no city or the city has no transport, which matches the dimmed icon drawn in
        		// getView.
        		if (position == 0) { 
        			ShowMap();
                } else if ( position == 1 ) {
                	ShowSearch();
                } else if ( position == 2 && CurrentCity != null && CurrentCity.TransportExist) {
                	ShowPathFinding();
                } else if ( position == 3) {
                	ShowFavorites();
                } else if ( position == 4) {
                	ShowSettings();
                } else if ( position == 5) {
                	ShowAbout();
                }
        	}
        });
       
        
        CityButton = (ImageView) findViewById(R.id.CityButton);
        
        CityButton.setOnClickListener(this);
        
        CityName = (TextView)findViewById(R.id.CityName);
        
        // mkdirs also creates any missing parent folders.
        File directory = new File(DocPath);
        if ( !directory.exists() ) {
        	directory.mkdirs();
        }
        
        directory = new File(DocPath+"/update/");
        if ( !directory.exists() ) {
        	directory.mkdirs();
        }		
		
		// Runs after CityName and the grid are bound, because it may call SetCity, which writes to
		// both.
		LoadConfig();
		
		new CountDownTimer(0, 30000) {
		    // On each tick, if the GL map view exists, it is asked to release memory; onLowMemory
		    // makes the same call.
		    public void onTick(long millisUntilFinished) {
		        if ( GLRenderer.MapViewGL != null) {
		    		GLRenderer.MapViewGL.FreeSomeMemoryPlease();
		    	}
		    }
		    public void onFinish() {
		     }
		}.start();
		
    }
	
	boolean IsValidAuthentification;
	
	/**
	 * Shows the dialog in the given context instead of this activity, so it can appear over
	 * another screen; OK only cancels it.
	 */
	public void showAlert(String Title, String message, Context context) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setMessage(message);
		    
		    builder.setTitle(Title);
		    builder.setCancelable(true);
		    builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		    });
		    AlertDialog alert = builder.create();
		    alert.show();
		
	}
	
	public void ShowMap() { //Method for show map from the menu
		startActivity(new Intent(this, Map.class));
	}
	
	public void ShowSearch() { //Method for show search screen from the menu
		startActivity(new Intent(this, SearchOptionsActivity.class));
	}
	
	/**
	 * Uses the same "PathFindig" extra key as MainDependentActivity.showPathFinding.
	 */
	public void ShowPathFinding() { //Method for show path finding screen from the menu
		Intent mapIntent = new Intent(this, Map.class);
		mapIntent.putExtra("PathFindig", true);
		startActivity(mapIntent);
	}
	
	public void ShowFavorites() { //Method for show favorites screen from the menu
		startActivity(new Intent(this, BookmarkActivity.class));
	}
	
	public void ShowSettings() { //Method for show settings screen from the menu
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	public void ShowAbout() { //Method for show about screen from the menu
		startActivity(new Intent(this, About.class));
	}
	
	public static void showKeyboard(View view) { //Method for show keyboard
		Log.e("SHOWED", "KEYBOARD");
		InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		inputManager.showSoftInput(view, 0);
	}
	
	/**
	 * isActive(view) reports whether the view is the input method's current target, not whether
	 * the keyboard is visible.
	 */
	public static boolean isKeyboardShowed(View view) {
		InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		return inputManager.isActive(view);
	}
	
	
	public static void hideKeyboard(View view) { //Method for hide keyboard
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only while the input method is active for some view, using the given view's window
		// token.
		if ( imm.isActive() ) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public void LoadConfig() {
		CityArray=new ArrayList<City>();
		
    	// Cities are read before config because the saved city is resolved by idnum through
    	// getCityByID.
    	Cursor cursor = DBHelper.getReadableDatabase().rawQuery(" SELECT idnum, name, DBName, sizeDownloaded, version, gpsZone, DownloadLink FROM cities", null);
    	
    	// Guards the do/while, which would otherwise read from an empty cursor.
    	if ( cursor.getCount()!=0) {
	    	cursor.moveToFirst(); 
			do { //fill city array with loaded data
				City city = new City();
				city.load(cursor);
				
				CityArray.add(city);
			} while  (cursor.moveToNext());
    	} 
		
    	cursor.close();
    	
    	SQLiteDatabase DB = null;
		SQLiteCursor Q = null;
		
		
		//check the city databases listed in the config database
		if ( CityArray.size()!=0) {
			// Only cities whose file exists are opened; the others keep the values loaded from the
			// table.
			for(City city:CityArray) { 
				String FileName=DocPath+"/"+city.DBName+".db3";		        	    
				if (FileUtils.fileExists(FileName)) { //if file is exists then create connect to DB
					try {
									
						DB=new SQLiteDatabase(FileName);
						
						Q = DB.queryFinalized("SELECT ver, rev FROM version");
						// The labelled block lets the rev branches skip the removeFile below. That
						// removeFile is reached only when the version table has no rows.
						If: {
						if (Q.next() ) { //if database is rigth
							
							 if ( Q.intValue("rev")==ACTUAL_DB_REV ) {
								city.Version=Q.stringValue("ver");
								
								 
	        					// NeedUpdate is true only when a NewVersion is known and differs
	        					// as a string. For example, NewVersion "2" against Version "1"
	        					// gives true, and a null NewVersion gives false.
	        					city.NeedUpdate= city.NewVersion != null ? city.NewVersion.compareTo(city.Version) != 0 : false ;
	        					break If;
							} else { //or not - then mark for update and delete it
								city.NeedUpdate=true;
								
								
								
								FileUtils.removeFile(FileName);
								break If;
							}
						} 
						FileUtils.removeFile(FileName);
						
						} 
												
					}  catch (SQLiteException e) { //else if any problems getting on db3 file then delete file
						Log.e("qwe", e.getMessage());
						FileUtils.removeFile(FileName);
					} 
					finally {
						if (Q != null) {
							Q.dispose();
							Q=null;
						}
						if (DB != null) {
							DB.close();
							DB = null;
						}
					}	
			
				} //else DB empty, no file
			
			}
		}
		
	
		// Only the first row is used; an empty table keeps the -1 defaults and a null CurrentCity.
		cursor = DBHelper.getReadableDatabase().rawQuery("SELECT City, Zoom, PosX, PosY, APILogin, APIPass, RSAKey, APIId FROM config", null);
    	if ( cursor.getCount()!=0 ) { //if any data except first setup
	    	cursor.moveToFirst();
	    	
	    	// Null when the saved id is -1 or matches no loaded city, which leads to the picker
	    	// below.
	    	CurrentCity=getCityByID(cursor.getInt(0));
	    	
	    	DefaultZoom=cursor.getInt(1);
			DefaultPositionX=(float)cursor.getInt(2);
			DefaultPositionY=(float)cursor.getInt(3);
			
			APILogin=!cursor.isNull(4) ? cursor.getString(4) : null;
			APIPass=!cursor.isNull(4) ? cursor.getString(5) : null;
			RSAKey=cursor.getString(6);
			// APIId stays null when the column is NULL rather than becoming 0.
			APIId=!cursor.isNull(7) ? cursor.getInt(7) : null;
    	}
    	cursor.close();
    	
    	// Bookmarks load after cities and config.
    	BookmarkController.bookmarks.LoadConfig();
		
		// With no usable city, the picker is opened for a result; onActivityResult closes the app
		// if it ends without one.
		if ( CurrentCity==null) {
		
			
			Intent intent = new Intent(this, CityActivity.class);
			intent.putExtra("load", 1);
			startActivityForResult(intent, INITIAL_CITY_SELECT);
		} else {
			SetCity(CurrentCity);
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The app closes when the first city selection ends without a city, unless the result is
		// RESULT_OK.
		if ( ( requestCode==INITIAL_CITY_SELECT ) && ( CurrentCity == null) && (resultCode != RESULT_OK) ) {
			finish();
		}
	}
	
	
	/**
	 * Linear scan that returns the first city with a matching idnum, or null.
	 */
	public City getCityByID(int id) {
		for(int i=0; i<CityArray.size(); i++ ) {
		    City res=CityArray.get(i);
		    if	(res.idnum==id) 	
		    	return res;
		}
		return null; 
	}
	
	/**
	 * The update has no where clause, so it rewrites every config row; if the table is empty, no
	 * settings are stored. Cities and bookmarks are written next on the same handle, which is
	 * closed in finally.
	 */
	public void SaveConfig() { //save current config of the program into config database
		android.database.sqlite.SQLiteDatabase DB = DBHelper.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
		    // -1 is stored when no city is set, so the next LoadConfig finds none and opens the
		    // picker.
		    cv.put("City", CurrentCity!=null ? CurrentCity.idnum : -1);
		    
		    cv.put("Zoom", DefaultZoom);
		    cv.put("PosX", DefaultPositionX);
		    cv.put("PosY", DefaultPositionY);
		    cv.put("APIId", APIId);
		    cv.put("APILogin", APILogin);
		    cv.put("APIPass", APIPass);
		    cv.put("RSAKey", RSAKey); 
		    DB.update("config", cv, null, null);
		    
		    // Delete-then-insert keeps the table an exact copy of CityArray, so removed cities
		    // disappear from it.
		    DB.execSQL("DELETE FROM cities");
		    for(City city : CityArray) {
		    	city.save(DB);
		    }
		    
		    
		    BookmarkController.bookmarks.SaveConfig(DB);
		    
		 } finally { 
			DB.close();
		}

	}

	/**
	 * Opens the city's database before Load; CurrentCity and the label change only if Load
	 * succeeds. A SQLiteException leaves them as they were.
	 */
	public void SetCity(City CityItem) {
		ApplicationContext.getInstance().openDataBase(CityItem.DBName);
		try {
			CityItem.Load();
			CurrentCity=CityItem;
			CityName.setText(CurrentCity.name);
			                       
			final GridView gridview = (GridView) findViewById(R.id.gridview); //main menu grid
	        // A new adapter is needed so the path button's alpha reflects the new city's
	        // TransportExist.
	        gridview.setAdapter(new ImageAdapter(this)); //rebuild menu buttons for the current city
			
	        // Resets the transport screen's fields only if that screen has been created.
	        if ( TransportView.transportViewer!=null) {
	        	TransportView.transportViewer.FirstPoint.setText("Текущее местоположение");
	        	TransportView.transportViewer.SecondPoint.setText("");
	        }
		
	        MapController.map.HideAddress();
	         
	        MapController.map.Clear();
	        

			// Clears routing state left from the previous city: the first point becomes a new
			// CheckPointItem of type 2 and the second is cleared.
			TransportController.trans.Clear();
			TransportController.trans.FirstPointItem=new CheckPointItem();
			TransportController.trans.FirstPointItem.type=2;
			TransportController.trans.SecondPointItem=null;
			
			CameraController.cam.Clear();
			
			TransportController.trans.pathFinding.ClearData();
			CarPathFinding.clear();
			// Passes the saved zoom and position, which are -1 when no config row was loaded.
			GLRenderer.MapViewGL.SetCity(CityItem, DefaultZoom, DefaultPositionX, DefaultPositionY);
			MapController.map.UpdateGpsZone(CityItem.gpsZone);
		} catch (SQLiteException e) {
			
			e.printStackTrace();
		}
	
	}

	//Class adapter for the gridview from menu
	 public class ImageAdapter extends BaseAdapter {
	        /**
	         * Used only to create new ImageViews.
	         */
	        private Context mContext;

	        public ImageAdapter(Context c) {
	            mContext = c;
	        }

	        public int getCount() {
	            return mThumbIds.length;
	        }

	       
	        /**
	         * Items carry no data and every id is 0; clicks are resolved by position in
	         * onItemClick.
	         */
	        public Object getItem(int position) {
	            return null;
	        }

	       
	        public long getItemId(int position) {
	            return 0;
	        }

	        
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ImageView imageView;
	            // Reuses the recycled view when there is one; new views fill the cell, fit the
	            // image to the centre and keep 8 pixels of bottom padding.
	            if (convertView == null) {
	                imageView = new ImageView(mContext);
	                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
	                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                imageView.setPadding(0, 0, 0 , 8);
	            } else {
	                imageView = (ImageView) convertView;
	            }
	            
	            // The path button is drawn at alpha 125 of 255 when the city lacks transport. The
	            // else branch resets recycled views, which keep their old alpha.
	            if ( position == 2 && CurrentCity!=null && !CurrentCity.TransportExist ) {
	            	imageView.setAlpha(125);
	            } else {
	            	imageView.setAlpha(255);
	            }
	            
	            imageView.setImageResource(mThumbIds[position]);
	            
	            return imageView;
	            
	        }

	        /**
	         * This order defines the positions handled in onItemClick and the position 2 check
	         * above.
	         */
	        private Integer[] mThumbIds = {
	            R.drawable.button_show_map_states,
	            R.drawable.button_search_firm_states,
	            R.drawable.button_path_finding_states,
	            R.drawable.button_favorites_states,
	            R.drawable.button_settings_states,
	            R.drawable.button_about_states,
	   
	        };
	    }


	    static 
	{
  // Loads the native library once, when the class initializes, before any instance's onCreate.
  System.loadLibrary("quabenia");
	
}
    

    @Override
	public void onLowMemory() {
    	if ( GLRenderer.MapViewGL != null) {
    		GLRenderer.MapViewGL.FreeSomeMemoryPlease();
    	}
    }
    
	@Override

	public void onClick(View v) { //City button push
		// Opens the picker without asking for a result, so closing it here never finishes the app,
		// unlike on first run.
		if ( v==CityButton ) {
			
			Intent intent = new Intent(this, CityActivity.class);
			intent.putExtra("load", 1);
			startActivity(intent);
		} 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("nothing", "onDestroy()");
		// In this file, settings are saved only here.
		SaveConfig();
	}
    
}
