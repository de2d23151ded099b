/*
 * Runs the main map screen: it wires the GL map, the address search box and its result list, the
 * address and firm info panels, and the transport panel to the shared static controllers (map,
 * bran, cam, trans) and the static transportViewer. The activity is itself the click, key and
 * item-click listener and the ListAdapter, and the adapter reads MapController.map.AdressArray
 * live on every call. onCreate must finish binding views and build the TransportView before the
 * other callbacks touch them, and processIntent then applies any address or path-finding request
 * carried by the intent. Camera and zoom changes go to GLRenderer.MapViewGL under its RenderSync
 * lock, and the Back key walks the transport panel's window states down to 0, the state in which
 * the map buttons show.
 */
package ru.quabenia.android;

import static ru.quabenia.android.Controllers.BranchController.bran;
import static ru.quabenia.android.Controllers.CameraController.cam;
import static ru.quabenia.android.Controllers.MapController.map;
import static ru.quabenia.android.Controllers.TransportController.trans;
import static ru.quabenia.android.TransportView.transportViewer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ru.quabenia.android.Controllers.MapController;
import ru.quabenia.android.CustomItems.CheckPointItem;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.sqlite.SQLiteException;

/**
 * One object serves as activity, button listener, search-box key listener, adapter and item-click
 * listener for the result list, so onClick and onKey dispatch by comparing the view against the
 * bound fields.
 */
public class Map extends MainDependentActivity implements OnClickListener, ListAdapter, OnItemClickListener, OnKeyListener{

	/**
	 * Dialog id handled by onCreateDialog, which builds an indeterminate progress dialog that
	 * cannot be cancelled.
	 */
	public static final int PROGRESS_DIALOG = 10;
	/**
	 * Intent extras read by processIntent: a SearchItem under this key wins, and the UUID/GOID
	 * pair is used only when it is absent.
	 */
	public static final String SEARCH_ITEM_EXTRA = "search_item_extra";
	public static final String GOID_EXTRA = "goid_extra";
	public static final String UUID_EXTRA = "uuid_extra";
	
	public ImageView GpsButton;
	ImageView BusButton;	
	ImageView CameraButton;
	TextView textTransport;
	ImageView BookmarksButton;
	ImageView MapInfoCloseButton;
		
	TextView MapInfoLabel;
	TextView MapInfoButton;
	
	TextView FromButton, ToButton;
	public MyImageView Compas;
	public EditText AdressSearch;
	public ListView AdressResult;
	/**
	 * Id of the branch last shown by PresentFirm; both firm-panel click handlers pass it to
	 * BranchInfoActivity, and it stays 0 until a branch has been presented.
	 */
	int curBranchID;
	public View BranchesView;
	ImageView DeleteBranches;
	ImageView ShowBranches;
	/**
	 * When true, onStop and onDestroy skip their reset of search, address, transport and GL state;
	 * onCreate sets it to false.
	 */
	boolean DontProcessHideFunction;	
	ImageView ZoomIn, ZoomOut;	
	public View MapInfoView;
	public View FirmInfo;	
	TextView FirmName;
	TextView NameAdress;
	ImageView GetFirmInfo;
	/**
	 * Static handle set in onCreate; the ShowBranches handler reaches the list and ShowAdressTable
	 * through it.
	 */
	public static Map mapViewer;
	
	ImageView BackImageInfo;
	ImageView BackImage;
	
	TextView Label1Info;
	TextView Label2Info;
	
	// time of the last trackball press, used to detect a double press (zooms in)
	long lastTrackballPressTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When continueStart fails, no view is bound and every view field stays null, which is why
		// onDestroy checks BranchesView.
		if(!super.continueStart())
			return;//can't create activity

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		
		// Assigned before any listener is registered so the handlers that use mapViewer find this
		// instance.
		mapViewer = this;
				
		BusButton = (ImageView)findViewById(R.id.BusButton);
		BusButton.setOnClickListener(this);
		
		CameraButton = (ImageView)findViewById(R.id.CameraButton);
		CameraButton.setOnClickListener(this);
		
		GpsButton = (ImageView)findViewById(R.id.GpsButton);
		GpsButton.setOnClickListener(this);		
		
		BookmarksButton = (ImageView)findViewById(R.id.BookmarksButton);
		BookmarksButton.setOnClickListener(this);
				
		AdressSearch = (EditText)findViewById(R.id.AdressSearch);		
		AdressSearch.setOnClickListener(this);
		AdressSearch.setOnKeyListener(this);
		
		AdressResult = (ListView)findViewById(R.id.AdressResult);
		// The list queries this activity's getCount/getView, and clicks on its rows go to
		// onItemClick below.
		AdressResult.setAdapter(this);
		AdressResult.setOnItemClickListener(this);		
		
		MapInfoCloseButton = (ImageView)findViewById(R.id.MapInfoCloseButton);
		MapInfoCloseButton.setOnClickListener(this);		
		MapInfoLabel = (TextView)findViewById(R.id.MapInfoLabel);
		MapInfoLabel.setOnClickListener(this);
		
		Compas = (MyImageView)findViewById(R.id.compas);
				
		BackImageInfo = (ImageView)findViewById(R.id.BackImageInfo);		
		BackImage = (ImageView)findViewById(R.id.BackImage);
		
		MapInfoButton = (TextView)findViewById(R.id.MapInfoButton);
		MapInfoButton.setOnClickListener(this);
		
		FromButton = (TextView)findViewById(R.id.FromButton);
		FromButton.setOnClickListener(this);
		ToButton = (TextView)findViewById(R.id.ToButton);
		ToButton.setOnClickListener(this);

		MapInfoView = findViewById(R.id.MapInfoView);
		
		FirmInfo = findViewById(R.id.FirmInfo);
		FirmName = (TextView)findViewById(R.id.FirmName);
		NameAdress = (TextView)findViewById(R.id.NameAdress);
		GetFirmInfo = (ImageView)findViewById(R.id.getFirmInfo);

		Label1Info = (TextView)findViewById(R.id.Label1Info);
		Label2Info = (TextView)findViewById(R.id.Label2Info);
		
		ZoomIn = (ImageView)findViewById(R.id.ZoomIn);
		ZoomOut = (ImageView)findViewById(R.id.ZoomOut);
		
		ShowBranches = (ImageView)findViewById(R.id.showBranches);
		
		DeleteBranches = (ImageView)findViewById(R.id.deleteBranches);
		
		textTransport = (TextView)findViewById(R.id.textTransport);
		
		BranchesView = findViewById(R.id.BranchesDoer);
		
		NameAdress.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {
				Intent branchIntent = new Intent(Map.this, BranchInfoActivity.class);
				branchIntent.putExtra(BranchInfoActivity.BRANCH_ID, curBranchID);
				branchIntent.putExtra(BranchInfoActivity.BRANCH_WHERE_STRING,"");
				startActivity(branchIntent);
			}
		});			
		
		GetFirmInfo.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {
				Intent branchIntent = new Intent(Map.this, BranchInfoActivity.class);
				branchIntent.putExtra(BranchInfoActivity.BRANCH_ID, curBranchID);
				branchIntent.putExtra(BranchInfoActivity.BRANCH_WHERE_STRING,"");
				startActivity(branchIntent);
			}
		});			
		
		ZoomIn.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {
				// Zoom in stops at level 8: from 7 it goes to 8, and at 8 the click does nothing.
				// Zooming is about the view centre, half of _width and _height, and is done under
				// RenderSync so the renderer never sees a zoom point that does not match the zoom.
				if(GLRenderer.MapViewGL.zoom < 8)
					synchronized (GLRenderer.MapViewGL.RenderSync)
					{					
						GLRenderer.MapViewGL.ZoomPoint = new PointF( GLRenderer.MapViewGL._width/2, GLRenderer.MapViewGL._height/2 );
						GLRenderer.MapViewGL.SetZoom(GLRenderer.MapViewGL.zoom+1);
					}
			}
		});			
		
		ZoomOut.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {					
				// Same centring and locking as ZoomIn, stepping the zoom down by one; this handler
				// applies no bound of its own.
				synchronized (GLRenderer.MapViewGL.RenderSync)
				{
					GLRenderer.MapViewGL.ZoomPoint = new PointF( GLRenderer.MapViewGL._width/2, GLRenderer.MapViewGL._height/2 );
					GLRenderer.MapViewGL.SetZoom(GLRenderer.MapViewGL.zoom-1);
				}					
			}
		});			

		ShowBranches.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {
				// Refills AdressArray with branches and removes repeats, then sets the adapter
				// again: registerDataSetObserver keeps no observer, so setting the adapter is how
				// the list is made to re-query its rows.
				MapController.map.setBranchesToAdressResult();
				bran.CleanRepeat(MapController.map.AdressArray);
				mapViewer.AdressResult.setAdapter(mapViewer);
				mapViewer.ShowAdressTable();
			}
		});				
		
		DeleteBranches.setOnClickListener(new OnClickListener() {					
			public void onClick(View v) {								
				// Removes branch markers from the GL map and hides the branches bar holding the
				// show/delete buttons.
				GLRenderer.MapViewGL.ClearBranches();				
				BranchesView.setVisibility(View.INVISIBLE);
			}
		});		
		
		AdressSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// The firm panel is hidden whenever the search box loses focus.
				if(!hasFocus)
					FirmInfo.setVisibility(View.INVISIBLE);
			}
		});
		
		AdressSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				// A search starts only from the third character, so "ab" does nothing and "abc"
				// starts one; each later edit starts another async search.
				if(AdressSearch.getText().length() > 2)
				{
					MapController.map.performAsyncSearch(AdressSearch.getText().toString());
				}			
			}
		});
		
		// Built here, before the lines below and the other callbacks use the static
		// transportViewer.
		new TransportView();
		
		GpsButton.setVisibility(View.VISIBLE);		

		// The tag marks that the city has cameras and is set in onStart; a null tag leaves the
		// button in its layout state.
		if (CameraButton.getTag() != null)
			CameraButton.setVisibility(View.VISIBLE);

		
		BusButton.setVisibility(View.VISIBLE);	
		textTransport.setVisibility(View.VISIBLE);
		// State 0 is the one in which the map buttons are shown; the other callbacks compare
		// CurrentWindowState against it.
		transportViewer.SetWindowState(0);

		DontProcessHideFunction = false;
		
		cam.createAlert();
		
		// process stored input, if any
		processIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent() is not updated here, so the intent from onCreate is still what getIntent
		// returns later.
		processIntent(intent);
	}
	
	/**
	 * Resolves an address in order: a parcelled SearchItem first, otherwise a lookup by uuid and
	 * goid, run only when both extras are present. With uuid=5 and no goid, goid reads -1 and no
	 * lookup runs. A SQLiteException is logged and also skips the path-finding step below.
	 */
	void processIntent(Intent intent) {
		try
		{
			SearchItem item = intent.getParcelableExtra(SEARCH_ITEM_EXTRA);
			if(item == null)
			{
				int uuid = intent.getIntExtra(UUID_EXTRA, -1);
				int goid = intent.getIntExtra(GOID_EXTRA, -1);
				
				if(uuid != -1 && goid != -1)
				{
					item = ApplicationContext.getSearchClass().getAdressDescription(uuid, goid, false);
				}				
			}
			if(item != null)
			{
				MapController.map.ShowAddress(item);													
			}
			
			// The "PathFindig" literal must match the key used by the sender. The bus click opens
			// the transport panel and the second click works inside it; the bus click is ignored
			// by onClick if the panel is already visible.
			boolean pathFinding = intent.getBooleanExtra("PathFindig", false);
			if(pathFinding)
			{
				BusButton.performClick();						
				transportViewer.BusRFRButton.performClick();
			}
		}
		catch(SQLiteException e)
		{
			Log.e("quabenia", "Cannot show address", e);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// GPS is started here and stopped in onStop, so it runs only while the activity is
		// visible.
		if (map != null) {
			map.BeginGPS();
		}
		
		// The bus button is shown only when the city has transport and the transport panel is in
		// state 0; in any other state it is hidden.
		if (Main.cApplication.CurrentCity.TransportExist && (transportViewer.CurrentWindowState == 0))
		{
			BusButton.setVisibility(View.VISIBLE);
			textTransport.setVisibility(View.VISIBLE);
		}
		else
		{
			BusButton.setVisibility(View.INVISIBLE);
			textTransport.setVisibility(View.INVISIBLE);
		}
		
		// The tag holds any non-null object as a flag; onCreate, onKeyDown and showMap read it
		// instead of asking the city again.
		if (Main.cApplication.CurrentCity.CameraExist)
			CameraButton.setTag(new String("blah"));
		else
			CameraButton.setTag(null);
		
		if (Main.cApplication.CurrentCity.CameraExist && (transportViewer.CurrentWindowState == 0))
			CameraButton.setVisibility(View.VISIBLE);
		else
			CameraButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// After stopping GPS, the screen is reset unless DontProcessHideFunction is set: the list,
		// the address panel, the search text, the transport state and camera drawing all go back
		// to their defaults.
		if (map != null)	map.EndGPS();
		
		if (DontProcessHideFunction == false)
		{
			HideAdressTable(true);				
			map.HideAddress();
			// Clearing the text fires afterTextChanged, but length 0 is not above 2, so no search
			// starts.
			AdressSearch.setText("");
			transportViewer.SetWindowState(0);
			CameraButton.setSelected(false);
			cam.SetDrawCameras(CameraButton.isSelected());
		}			
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
		
		// BranchesView is null when onCreate returned before binding the views.
		if (DontProcessHideFunction == false && BranchesView != null)
		{
			// Drops the selected path and the branch markers from the shared GL view so they are
			// not drawn next time.
			GLRenderer.MapViewGL.UnselectPath();
			GLRenderer.MapViewGL.ClearBranches();
			BranchesView.setVisibility(View.INVISIBLE);
		}			
	}
	
	public void onClick(View v)
	{
		// From/To build a route checkpoint from map.CurrentAddress, which must be non-null. A
		// "bus" item becomes type 0 with its x/y, or type 4 when its goid is 31; any other type
		// becomes type 1 and carries the uuid as guid.
		if(v == FromButton || v == ToButton)
		{
			CheckPointItem checkPoint = new CheckPointItem();
			
			EditText mainEdit = null;
			
			if(map.CurrentAddress.Type.compareTo("bus") == 0)
			{
				checkPoint.type = 0;
				if(map.CurrentAddress.goid == 31)
					checkPoint.type = 4;
				checkPoint.x = map.CurrentAddress.x;
				checkPoint.y = map.CurrentAddress.y;
			}else
			{
				checkPoint.type = 1;			
				checkPoint.guid = map.CurrentAddress.uuid;
			}
			checkPoint.Name = map.CurrentAddress.Name;

			// From fills the first route point and its field, To the second; mainEdit is set in
			// both cases, so it is non-null below.
			if(v == FromButton)
			{
				trans.FirstPointItem = checkPoint;
				mainEdit = transportViewer.FirstPoint;
			}
			else
			if(v == ToButton)
			{
				trans.SecondPointItem = checkPoint;
				mainEdit = transportViewer.SecondPoint;
			}
			
			// Only types 0, 1 and 4 are produced above, so exactly one label prefix is written.
			if(checkPoint.type == 0)				
				mainEdit.setText(String.format("Остановка: %s", checkPoint.Name));
			else				
			if(checkPoint.type == 1)				
				mainEdit.setText(String.format("Адрес: %s", checkPoint.Name));
			else			
			if(checkPoint.type == 4)				
				mainEdit.setText(String.format("Метро: %s", checkPoint.Name));
			// Then the map is switched to the transport panel in state 1 with the map buttons
			// hidden, and the route search is started by clicking BusRFRButton.
			HideAdressTable(true);			
			transportViewer.SetWindowState(1);
			GpsButton.setVisibility(View.INVISIBLE);
			CameraButton.setVisibility(View.INVISIBLE);	
			BusButton.setVisibility(View.INVISIBLE);	
			textTransport.setVisibility(View.INVISIBLE);
			transportViewer.Show();	
			
			transportViewer.BusRFRButton.performClick();
		}else
		if(v == MapInfoCloseButton)
		{
			map.HideAddress();			
		}else
		if(v == MapInfoLabel)
		{
			if(map.CurrentAddress != null)		
				GLRenderer.MapViewGL.ShowObject(map.CurrentAddress, 2);
		}else
		if(v == MapInfoButton)
		{
			// The info button acts by type: "house" opens search options with address_id and
			// where_query, "street" only with where_query, "bus" loads the stop and "route" loads
			// the route; other types do nothing.
			SearchItem address = map.CurrentAddress;
			if(address != null)
			{
				String sType = address.Type;
				
				Intent searchIntent = new Intent(this, SearchOptionsActivity.class);
				
				if(sType.compareTo("house") == 0)
				{
					searchIntent.putExtra("address_id", address.idnum);
					searchIntent.putExtra("where_query", address.Name);
					startActivity(searchIntent);						
				}else if(sType.compareTo("street") == 0)
				{
					searchIntent.putExtra("where_query", address.Name);
					startActivity(searchIntent);
				}				
				else if(map.CurrentAddress.Type.compareTo("bus") == 0)
					trans.LoadBusStop(map.CurrentAddress);
				else if(map.CurrentAddress.Type.compareTo("route") == 0)
					trans.LoadRoute(map.CurrentAddress);
			}
		}else
		if(transportViewer.transportLayout.getVisibility() != View.INVISIBLE)
		{
			// transport panel is open: the other buttons are ignored
		}
		else
		if(v == BusButton)
		{
			GpsButton.setVisibility(View.INVISIBLE);
			CameraButton.setVisibility(View.INVISIBLE);	
			BusButton.setVisibility(View.INVISIBLE);	
			textTransport.setVisibility(View.INVISIBLE);
			showTransoprtView();
		}else
		if(v == CameraButton)
		{
			// Toggles the camera button and makes camera drawing follow its selected state.
			CameraButton.setSelected(!CameraButton.isSelected());
			cam.SetDrawCameras(CameraButton.isSelected());
		}
		else
		if(v == GpsButton)
		{			
			map.ChangeGpsState();
		}else
		if(v == BookmarksButton)
		{
			startActivity(new Intent(this, BookmarkActivity.class));
		}else 
		if(v == AdressSearch)
		{
			HideMapInfo();
		}
	}
	
	/**
	 * Clears the address panel and list, turns path finding off and selects bus search type 0
	 * before showing the panel in state 1; the Bus button and showPathFinding both come through
	 * here.
	 */
	void showTransoprtView()
	{
		map.HideAddress();			
		HideAdressTable(true);
		
		transportViewer.IsPathFindingEnabled = false;
		trans.SelectBusSearchType(0);
		transportViewer.SetWindowState(1);
		transportViewer.Show();
	}
	
	@Override
	void showPathFinding()
	{
		// Opens the panel in the plain bus-search setup first, then switches the transport view to
		// path finding.
		showTransoprtView();
		
		transportViewer.showPathFinding();
	}	
	
	/**
	 * With hideKeyboard true the search is also deactivated through the controller; in both cases
	 * the list is hidden and AdressArray is refilled with branches.
	 */
	public void HideAdressTable(boolean hideKeyboard)
	{
		if(hideKeyboard)
			map.DeactivateSearch();
		AdressResult.setVisibility(View.INVISIBLE);
		map.setBranchesToAdressResult();
	}

	public void ShowAdressTable()
	{
		// Both info panels are hidden so they do not overlap the result list.
		AdressResult.setVisibility(View.VISIBLE);
		MapInfoView.setVisibility(View.INVISIBLE);
		FirmInfo.setVisibility(View.INVISIBLE);
	}	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    boolean result = true;
	    // Both actions of the volume keys are consumed (result stays true), so they never reach
	    // the system; only ACTION_DOWN zooms, giving one zoom step per press.
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_UP:
	        if (action == KeyEvent.ACTION_DOWN) {
	        	ZoomIn.performClick();
	        }
	        break;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	        if (action == KeyEvent.ACTION_DOWN) {
	        	ZoomOut.performClick();
	        }
	        break;
	    default:
	        result = super.dispatchKeyEvent(event);
	        break;
	    }
	    return result;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) 
	{
		
		int action = event.getAction();
		
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
		{
			// Two presses less than 1000 ms apart zoom in. A press at t=5000 is stored; one at
			// t=5600 gives 600 < 1000, so it zooms and resets to 0 so a third press starts a new
			// pair. A press at t=7000 after 5000 gives 2000 and only restarts the timing.
			if(lastTrackballPressTime == 0 || (System.currentTimeMillis() - lastTrackballPressTime >= 1000))
			{
				lastTrackballPressTime = System.currentTimeMillis();
			}
			else
			{
				ZoomIn.performClick();
				lastTrackballPressTime = 0;
			}
		}
		// ACTION_DOWN leaves the switch and also reaches super.dispatchTrackballEvent at the end.
		break;
		case MotionEvent.ACTION_MOVE:
		{
			// Trackball deltas are rotated by the camera angle and scaled by 30. With AngleX 0 and
			// x=0.5 the camera moves 15 in x; with AngleX π/2 an x of 1 gives cX 0 and cY 1, so it
			// moves 30 in y.
			PointF newPos = new PointF(GLRenderer.MapViewGL.Camera.PointPosition.x, GLRenderer.MapViewGL.Camera.PointPosition.y);
			
			int koeff = 30;
			
			float cX = (float) (event.getX() * Math.cos(GLRenderer.MapViewGL.Camera.AngleX) - event.getY() * Math.sin(GLRenderer.MapViewGL.Camera.AngleX));
			float cY = (float) (event.getY() * Math.cos(GLRenderer.MapViewGL.Camera.AngleX) + event.getX() * Math.sin(GLRenderer.MapViewGL.Camera.AngleX));
			
			newPos.x += koeff * cX;
			newPos.y += koeff * cY;

			// Clamps so the view stays inside the scaled map extent: with extent 2000 and _width
			// 480, x stays in 0..1520, so 1600 becomes 1520 and -10 becomes 0; y is clamped the
			// same way.
			if (newPos.x + GLRenderer.MapViewGL._width > GLRenderer.MapViewGL.CurrentZoomRect.width*GLRenderer.MapViewGL.CurrentZoomValueForLayer)
				newPos.x = GLRenderer.MapViewGL.CurrentZoomRect.width*GLRenderer.MapViewGL.CurrentZoomValueForLayer - GLRenderer.MapViewGL._width;
			else
			if (newPos.x < 0)
				newPos.x = 0;

			if (newPos.y + GLRenderer.MapViewGL._height > GLRenderer.MapViewGL.CurrentZoomRect.height*GLRenderer.MapViewGL.CurrentZoomValueForLayer)
				newPos.y = GLRenderer.MapViewGL.CurrentZoomRect.height*GLRenderer.MapViewGL.CurrentZoomValueForLayer - GLRenderer.MapViewGL._height;
			else
			if (newPos.y < 0)
				newPos.y = 0;						

			// When the scaled map is smaller than the view it is centred instead, overriding the
			// clamp: extent 400 and _width 480 give 200 - 240 = -40.
			if (GLRenderer.MapViewGL.CurrentZoomRect.width*GLRenderer.MapViewGL.CurrentZoomValueForLayer < GLRenderer.MapViewGL._width)
				newPos.x = (GLRenderer.MapViewGL.CurrentZoomRect.width * GLRenderer.MapViewGL.CurrentZoomValueForLayer )/2f - GLRenderer.MapViewGL._width/2f;				

			if (GLRenderer.MapViewGL.CurrentZoomRect.height*GLRenderer.MapViewGL.CurrentZoomValueForLayer < GLRenderer.MapViewGL._height)
				newPos.y = (GLRenderer.MapViewGL.CurrentZoomRect.height * GLRenderer.MapViewGL.CurrentZoomValueForLayer )/2f - GLRenderer.MapViewGL._height/2f;				
			
			// Both coordinates are written under RenderSync so the renderer never draws with a
			// half-updated position.
			synchronized (GLRenderer.MapViewGL.RenderSync)
			{
				GLRenderer.MapViewGL.Camera.PointPosition.x = newPos.x; 
				GLRenderer.MapViewGL.Camera.PointPosition.y = newPos.y; 			    
			}
			
			// Moves are consumed here and never reach super.
			return true;
		}
		}
		 return super.dispatchTrackballEvent(event);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Enter runs a full search only with more than 2 characters; it then hides the keyboard
		// and clears focus. Shorter text returns false so the key keeps its default handling.
		if(v == AdressSearch &&  keyCode == KeyEvent.KEYCODE_ENTER)
		{
			if(AdressSearch.getText().length() > 2)
			{
				map.ShowAdressSearch(AdressSearch.getText().toString());
				Main.hideKeyboard(AdressSearch);
					AdressSearch.clearFocus();				
				result = true;
			}				
		}
		return result;
	}	
	public void PresentFirm(SearchItem branch)
	{
		// Only "branch" items are presented; any other type leaves the panels as they were.
		if(branch.Type.compareTo("branch") == 0)
		{
			curBranchID = branch.idnum;
			
			FirmName.setText(branch.Name);
			FirmName.setTextSize(16);
			NameAdress.setText(branch.Street);
			
			// The firm panel replaces the address panel, and curBranchID is what its click
			// handlers will open.
			BackImage.setBackgroundResource(R.drawable.map_info_big);
			
			FirmInfo.setVisibility(View.VISIBLE);
			MapInfoView.setVisibility(View.INVISIBLE);			
		}
		
	}
	
	public void PresentAddress(SearchItem item)
	{	
		// Order matters: street, route and bus get their own labels first; then any other item
		// reached with AddressFromInfo false gets firms_on_adr, so a branch only gets its name in
		// the label when AddressFromInfo is true, and other types then get back_to_info.
		if(item.Type.compareTo("street") == 0)
		{
			MapInfoButton.setText(R.string.firms_on_street);
		}
		else if (item.Type.compareTo("route") == 0)
		{
			MapInfoButton.setText(R.string.info_about_route);		
		}
		else if(item.Type.compareTo("bus") == 0)
			MapInfoButton.setText(R.string.throw_transport);					
		else
		if(map.AddressFromInfo == false)
			MapInfoButton.setText(R.string.firms_on_adr);
		else
		if(item.Type.compareTo("branch") == 0)
		{
			MapInfoLabel.setText(item.Name);
			MapInfoButton.setText(R.string.firms_on_adr);
		}
		else
			MapInfoButton.setText(R.string.back_to_info);

		// From/To rows appear for every type except street and route, and only in cities with
		// transport; the backdrop is made 160 high to hold them, or 130 without them.
		if((item.Type.compareTo("street") != 0) && (item.Type.compareTo("route") != 0) && Main.cApplication.CurrentCity.TransportExist)
		{
			FromButton.setVisibility(View.VISIBLE);
			ToButton.setVisibility(View.VISIBLE);			
			
			Label1Info.setVisibility(View.VISIBLE);
			Label2Info.setVisibility(View.VISIBLE);
			
			BackImageInfo.setBackgroundResource(R.drawable.map_info_big);
									
			((RelativeLayout) MapInfoView).updateViewLayout(BackImageInfo, new LayoutParams(LayoutParams.FILL_PARENT, 160));
		}
		else
		{
			FromButton.setVisibility(View.INVISIBLE);
			ToButton.setVisibility(View.INVISIBLE);
						
			Label1Info.setVisibility(View.INVISIBLE);
			Label2Info.setVisibility(View.INVISIBLE);
			
			BackImageInfo.setBackgroundResource(R.drawable.map_info_big);
									
			((RelativeLayout) MapInfoView).updateViewLayout(BackImageInfo, new LayoutParams(LayoutParams.FILL_PARENT, 130));
		}
	}
	public void ShowMapInfo(String Name)
	{
		// Showing the address panel hides the firm panel and refills AdressArray with branches.
		MapInfoLabel.setText(Name);
		MapInfoView.setVisibility(View.VISIBLE);
		FirmInfo.setVisibility(View.INVISIBLE);
		map.setBranchesToAdressResult();
	}

	public void HideMapInfo()
	{
		MapInfoView.setVisibility(View.INVISIBLE);
	}	
	
	
	public int getCount() {
		// Counts and items come straight from the controller's array, so the list sees whatever it
		// holds at the moment of the call.
		return MapController.map.AdressArray.size();
	}

	public Object getItem(int position) {		
		return MapController.map.AdressArray.get(position);
	}

	public long getItemId(int position) {
		// The position is used as the id, and hasStableIds reports false.
		return position;
	}

	public int getItemViewType(int position) 
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Views are reused when offered; the item_branch layout is cast directly to a
			// TextView, so its root must be one.
			convertView = getLayoutInflater().inflate(R.layout.item_branch, parent, false);
		}

		SearchItem item = MapController.map.AdressArray.get(position);
		TextView text = (TextView)convertView;			
		text.setText(item.Name);			
		return convertView;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public void registerDataSetObserver(DataSetObserver observer) {		
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {		
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}	

	/**
	 * Opens branch details for the clicked row, taking the branch id from the SearchItem at that
	 * position.
	 */
	public AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {				
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			Intent branchIntent = new Intent(Map.this, BranchInfoActivity.class);
			int id_branch = ((SearchItem)AdressResult.getItemAtPosition(position)).idnum;
									
			branchIntent.putExtra(BranchInfoActivity.BRANCH_ID, id_branch);
			branchIntent.putExtra(BranchInfoActivity.BRANCH_WHERE_STRING,"");
			startActivity(branchIntent);				
		}
	};
	
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		// Clearing AddressFromInfo before selecting makes PresentAddress use the firms_on_adr
		// label for non-street, non-route, non-bus items.
		SearchItem item = map.AdressArray.get(position); 
		MapController.map.AddressFromInfo = false;
		MapController.map.SelectAddressItem(item);		
	}
	
	@Override
	protected boolean supportMoving()
	{
		// Moving is reported as unsupported while a route is loading.
		return !isOnLoadRouting;
	}
	
	/**
	 * Set through setOnRoutingLoading; while true, onKeyDown also swallows every key.
	 */
	private boolean isOnLoadRouting = false;
	public void setOnRoutingLoading(boolean isOnLoading)
	{
		isOnLoadRouting = isOnLoading;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch(id) {
            // Only PROGRESS_DIALOG is built here; other ids go to the base class.
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            default:
            	dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	// While routing loads every key, Back included, is consumed and nothing else happens.
    	if(isOnLoadRouting)
    		return true;

    	if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(transportViewer.CurrentWindowState != 0)
			{
				// If the checkpoint picker is open, Back only closes it. The field is emptied
				// first and refilled from the stored item, so a null item, or a type other than 0,
				// 1 or 4, leaves it empty.
				if(transportViewer.CheckPointTable.getVisibility() == View.VISIBLE)
				{					
					trans.ChosenPointField.setText("");
					if(trans.ChosenPointField == transportViewer.FirstPoint)
					{
						if(trans.FirstPointItem != null)
						{
							if(trans.FirstPointItem.type == 0)
								trans.ChosenPointField.setText(String.format("Остановка: %s", trans.FirstPointItem.Name));
							else
							if(trans.FirstPointItem.type == 1)
								trans.ChosenPointField.setText(String.format("Адрес: %s", trans.FirstPointItem.Name));
							else
							if(trans.FirstPointItem.type == 4)
								trans.ChosenPointField.setText(String.format("Метро: %s", trans.FirstPointItem.Name));
						}
					}
					else	
					{
						if(trans.SecondPointItem != null)
						{
							if(trans.SecondPointItem.type == 0)
								trans.ChosenPointField.setText(String.format("Остановка: %s", trans.SecondPointItem.Name));
							else
							if(trans.SecondPointItem.type == 1)
								trans.ChosenPointField.setText(String.format("Адрес: %s", trans.SecondPointItem.Name));
							else
							if(trans.SecondPointItem.type == 4)
								trans.ChosenPointField.setText(String.format("Метро: %s", trans.SecondPointItem.Name));
						}
					}
					
					// Returning here skips the window-state steps below, so one press closes only
					// the picker.
					trans.ChosenPointField = null;
					transportViewer.CheckPointTable.setVisibility(View.INVISIBLE);
					return true;
				}
				else
				if(transportViewer.CurrentWindowState == 1)
				{
					// State 1 returns to the map: route data is cleared, state 0 set and the map
					// buttons shown again, the camera one only if the city has cameras.
					trans.Clear();
					
					transportViewer.SetWindowState(0);		

					GpsButton.setVisibility(View.VISIBLE);		

					if (CameraButton.getTag() != null)
						CameraButton.setVisibility(View.VISIBLE);
					
					BusButton.setVisibility(View.VISIBLE);
					textTransport.setVisibility(View.VISIBLE);
					map.HideAddress();
				}					
				else
				if(transportViewer.CurrentWindowState == 3)
				{
					// States step down one per press with map buttons kept hidden: from state 3
					// three presses give 3→2, 2→1, 1→0.
					transportViewer.SetWindowState(2);
					GpsButton.setVisibility(View.INVISIBLE);
					CameraButton.setVisibility(View.INVISIBLE);	
					BusButton.setVisibility(View.INVISIBLE);	
					textTransport.setVisibility(View.INVISIBLE);				
				}
				else
				if(transportViewer.CurrentWindowState == 2)
				{
					transportViewer.SetWindowState(1);
					GpsButton.setVisibility(View.INVISIBLE);
					CameraButton.setVisibility(View.INVISIBLE);	
					BusButton.setVisibility(View.INVISIBLE);	
					textTransport.setVisibility(View.INVISIBLE);
					map.HideAddress();
				}				
				
				Main.hideKeyboard(transportViewer.BusWhatSearch);
				transportViewer.BusWhatSearch.clearFocus();
				
				// After a state step, the field being edited gets back its stored text, now
				// including type 2 as the current-location label; a null item empties it.
				if(transportViewer.FirstPoint == trans.ChosenPointField)
				{
					if(trans.FirstPointItem != null)
					{
						if(trans.FirstPointItem.type == 0)
							transportViewer.FirstPoint.setText(String.format("Остановка: %s", trans.FirstPointItem.Name));
						else
						if(trans.FirstPointItem.type == 1)
							transportViewer.FirstPoint.setText(String.format("Адрес: %s", trans.FirstPointItem.Name));
						else						
						if(trans.FirstPointItem.type == 2)
							transportViewer.FirstPoint.setText("Текущее местоположение");
						else
						if(trans.FirstPointItem.type == 4)
							transportViewer.FirstPoint.setText(String.format("Метро: %s", trans.FirstPointItem.Name));
					}
					else
						transportViewer.FirstPoint.setText("");
				}
				else
				if(transportViewer.SecondPoint == trans.ChosenPointField)
				{
					if(trans.SecondPointItem != null)
					{
						if(trans.SecondPointItem.type == 0)
							transportViewer.SecondPoint.setText(String.format("Остановка: %s", trans.SecondPointItem.Name));
						else
						if(trans.SecondPointItem.type == 1)
							transportViewer.SecondPoint.setText(String.format("Адрес: %s", trans.SecondPointItem.Name));
						else
						if(trans.SecondPointItem.type == 2)
							transportViewer.SecondPoint.setText("Текущее местоположение");						
						else
						if(trans.SecondPointItem.type == 4)
							transportViewer.SecondPoint.setText(String.format("Метро: %s", trans.SecondPointItem.Name));
					}
					else
						transportViewer.SecondPoint.setText("");
				}	
				
				// Clearing the chosen field and both focuses means no point field is still in edit
				// mode in the new state; the press is always consumed.
				trans.ChosenPointField = null;
				
				Main.hideKeyboard(transportViewer.FirstPoint);
				transportViewer.FirstPoint.clearFocus();
				
				Main.hideKeyboard(transportViewer.SecondPoint);
				transportViewer.SecondPoint.clearFocus();
				
				return true;					
			}				
			else
			if(AdressResult.getVisibility() == View.VISIBLE)
			{
				HideAdressTable(true);
				return true;
			}
			else
			if(Main.isKeyboardShowed(AdressSearch))
			{
				Main.hideKeyboard(AdressSearch);
				AdressSearch.clearFocus();
				return true;
			}			
		}		
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	void showMap() 
	{
		// Does the same as Back from state 1, clearing route data and showing the map buttons, no
		// matter what the current state is, and then restores and unfocuses the point fields.
		trans.Clear();
		
		transportViewer.SetWindowState(0);		

		GpsButton.setVisibility(View.VISIBLE);		

		if (CameraButton.getTag() != null)
			CameraButton.setVisibility(View.VISIBLE);
		
		BusButton.setVisibility(View.VISIBLE);
		textTransport.setVisibility(View.VISIBLE);
		map.HideAddress();
		
		Main.hideKeyboard(transportViewer.BusWhatSearch);
		transportViewer.BusWhatSearch.clearFocus();
		
		// Only the field still marked as chosen is refilled from its stored item; a null item
		// empties it.
		if(transportViewer.FirstPoint == trans.ChosenPointField)
		{
			if(trans.FirstPointItem != null)
			{
				if(trans.FirstPointItem.type == 0)
					transportViewer.FirstPoint.setText(String.format("Остановка: %s", trans.FirstPointItem.Name));
				else
				if(trans.FirstPointItem.type == 1)
					transportViewer.FirstPoint.setText(String.format("Адрес: %s", trans.FirstPointItem.Name));
				else
				if(trans.FirstPointItem.type == 2)
					transportViewer.FirstPoint.setText("Текущее местоположение");
				else
				if(trans.FirstPointItem.type == 4)
					transportViewer.FirstPoint.setText(String.format("Метро: %s", trans.FirstPointItem.Name));
			}
			else
				transportViewer.FirstPoint.setText("");
		}
		else
		if(transportViewer.SecondPoint == trans.ChosenPointField)
		{
			if(trans.SecondPointItem != null)
			{
				if(trans.SecondPointItem.type == 0)
					transportViewer.SecondPoint.setText(String.format("Остановка: %s", trans.SecondPointItem.Name));
				else
				if(trans.SecondPointItem.type == 1)
					transportViewer.SecondPoint.setText(String.format("Адрес: %s", trans.SecondPointItem.Name));
				else
				if(trans.SecondPointItem.type == 2)
					transportViewer.SecondPoint.setText("Текущее местоположение");						
				else
				if(trans.SecondPointItem.type == 4)
					transportViewer.SecondPoint.setText(String.format("Метро: %s", trans.SecondPointItem.Name));
			}
			else
				transportViewer.SecondPoint.setText("");
		}	
		
		// Reset last, after the text restore above has used it.
		trans.ChosenPointField = null;
		
		Main.hideKeyboard(transportViewer.FirstPoint);
		transportViewer.FirstPoint.clearFocus();
		
		Main.hideKeyboard(transportViewer.SecondPoint);
		transportViewer.SecondPoint.clearFocus();		
	}
}
