/*
 * Tracks the device position and runs address searches for the map screen. Location fixes arrive
 * through an Android LocationListener, are converted to radians, projected by the native
 * convert/getX/getY methods, and placed as the GPS marker on GLRenderer.MapViewGL. Between two
 * fixes a CountDownTimer moves the marker forward by dead reckoning, using the velocity worked out
 * in didUpdateToLocation. Searches run either on the calling thread (ShowAdressSearch) or on a
 * background thread (performAsyncSearch). Both paths fill AdressArray and cloneAdressArray while
 * holding SyncObject. GpsState (0 off, 1 follow) decides whether fixes also recenter the map.
 */
package ru.quabenia.android.Controllers;

import android.content.Context;
import android.graphics.PointF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import java.util.ArrayList;

import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.Main;
import ru.quabenia.android.Map;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.EmptyAdapter;
import ru.quabenia.android.stuff.StringUtils;

public class MapController {
	public SearchItem CurrentAddress;

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	long lasttime=0;
	/**
	 * Multiplying by this turns degrees into radians; for example 90° becomes π/2, about 1.5708.
	 */
	double DEG_TO_RAD = Math.PI / 180;
	/**
	 * The singleton is created when the class loads, and its constructor calls
	 * Main.cApplication.getSystemService, so Main.cApplication must already be set the first time
	 * MapController is touched.
	 */
	public static MapController map = new MapController();

	/**
	 * Static and shared: didUpdateToLocation uses it to skip repeated timestamps and to compute
	 * velocity against the previous fix.
	 */
	public static Location oldLocation = null; //последние кординаты
	String CurrentProvider = null;
	boolean gpsEnabled = false;
	
	//срабатывает на обновление данных GPS
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				// Fixes go to the static singleton rather than to the instance that created this
				// listener, so all location state ends up in MapController.map.
				map.didUpdateToLocation(loc);
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int state, Bundle extras) {
			// Only OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are passed on; the AVAILABLE status
			// is ignored.
			if (state==LocationProvider.OUT_OF_SERVICE || state == LocationProvider.TEMPORARILY_UNAVAILABLE)
				map.didFailWithError(state);
		}
	}
	
	
	//запускаем GPS
	public void BeginGPS() {
		// The manager and listener are created lazily, so BeginGPS also works on an instance whose
		// fields are still null.
		if (locationManager==null) locationManager = (LocationManager) Main.cApplication.getSystemService(Context.LOCATION_SERVICE);
		if (locationListener==null) locationListener = new MyLocationListener();
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		// With enabledOnly set to true, only enabled providers are considered; if none match, the
		// name falls back to the GPS provider on the next line.
		CurrentProvider = locationManager.getBestProvider(criteria, true);
		if (StringUtils.isEmpty(CurrentProvider)) CurrentProvider = LocationManager.GPS_PROVIDER;
		
		if (locationManager!=null && locationListener!=null && CurrentProvider!=null) {
			// A minimum time of 0 and a minimum distance of 0 ask for every update the provider
			// produces.
			locationManager.requestLocationUpdates(CurrentProvider, 0, 0, locationListener);
			// The cached fix is applied at once, so the marker can appear before the first live
			// update arrives.
			Location location = locationManager.getLastKnownLocation(CurrentProvider);
		    if (location!=null) didUpdateToLocation(location);
			gpsEnabled = true;
		}
	}

	//закрываем GPS
	public void EndGPS() {
		// gpsEnabled is cleared only when both objects exist; UpdateGpsZone reads it to decide
		// whether to restart updates.
		if (locationManager!=null && locationListener!=null) {
			locationManager.removeUpdates(locationListener);
			gpsEnabled = false;
		}
	}

 	public boolean AddressFromInfo;

	/**
	 * The constructor picks a provider and applies the last known fix, but it does not request
	 * updates; BeginGPS is needed for live tracking.
	 */
	public MapController() {
		locationManager = (LocationManager) Main.cApplication.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		CurrentProvider = locationManager.getBestProvider(criteria, true);
		if (StringUtils.isEmpty(CurrentProvider)) CurrentProvider = LocationManager.GPS_PROVIDER;
		Location location = locationManager.getLastKnownLocation(CurrentProvider);
	    if (location!=null) didUpdateToLocation(location);
		// The value -1 means there is no previous point yet, so the first in-view fix cannot set a
		// heading.
		LastGpsPoint = new PointF(-1,-1);
		GpsState = 0;

		AddressFromInfo = false;
	}

	//очищаем Address
	public void Clear() {
		// Only AdressArray is emptied; cloneAdressArray keeps the last results, so
		// setBranchesToAdressResult can restore them.
		AdressArray.clear();
		if (Map.mapViewer!=null) {
			Map.mapViewer.AdressResult.setAdapter(new EmptyAdapter());
			Map.mapViewer.HideAdressTable(true);
		}
	}

	//возвращает позицию
	public Location getLocation() {
		return oldLocation;
	}

	public void ShowAddress(final SearchItem address) {
		ShowAddress(address, true, true);
	}

	//показ найденного адреса и маркера
	public void ShowAddress(final SearchItem address, boolean focus, boolean needspeed) {
		// Typed items other than "route" with uuid 0 are ignored. Untyped items and routes always
		// go on to be shown.
		if (address.Type!=null && address.Type.compareTo("route")!=0 && address.uuid==0) return;

		// Picks the display mode: needspeed false gives 3, otherwise focus true gives 1 and false
		// gives 0. The one-argument overload therefore uses 1.
		GLRenderer.MapViewGL.ShowObject(address, !needspeed ? 3 : focus ? 1 : 0);

		Map.mapViewer.PresentAddress(address);
		if (address.Type == null){
			// без типа информация на карте не показывается
		}
		else if (address.Type.compareTo("route") == 0){
			Map.mapViewer.ShowMapInfo("Маршрут: " + address.Name);
		}
		else if (address.Type.compareTo("bus") == 0){
			Map.mapViewer.ShowMapInfo("Ост. \"" + address.Name + "\"");
		}
		else Map.mapViewer.ShowMapInfo(address.Name);
			
		// Set last, so CurrentAddress changes only after the renderer and the info panel have been
		// updated.
		CurrentAddress = address;
	}


	//прячем найденный адресс
	public void HideAddress() {
		if (GLRenderer.MapViewGL!=null) GLRenderer.MapViewGL.SelectedStation = 0;
		
		if (Map.mapViewer!=null) Map.mapViewer.HideMapInfo();
	}

	//роведение поиска по заданному запросу
	public void ShowAdressSearch(final String adress) {

		// Interrupts a running background search. The synchronized block below then waits until
		// that thread releases SyncObject.
		if (asyncSeatchThread!=null && asyncSeatchThread.isAlive()) asyncSeatchThread.interrupt();
		
		synchronized (SyncObject) {
			asyncSeatchThread = null;
			
			DeactivateSearch();
			
			SearchClass sc = ApplicationContext.getSearchClass();
			try {
				Iterable<SearchItem> q = sc.getAddress(adress);
			
				Map.mapViewer.BranchesView.setVisibility(View.INVISIBLE);
				GLRenderer.MapViewGL.ClearBranches();
				AdressArray.clear();
				cloneAdressArray.clear();
				SearchItem showAdress = null;

				for (SearchItem adr : q) {
					AdressArray.add(adr);
					cloneAdressArray.add(adr);
				}

				// One result is selected directly. With several results, the type of the first one
				// decides between branch markers (taken from the clone list) and the results
				// table.
				if (AdressArray.size() != 0) {
					if (AdressArray.size() == 1){
						showAdress = AdressArray.get(0);
					}
					
					if (showAdress != null) SelectAddressItem(showAdress);
					else{
						if ("branch".equals(AdressArray.get(0).Type)){
							GLRenderer.MapViewGL.ClearBranches();
							GLRenderer.MapViewGL.SetBranches(cloneAdressArray);
							Map.mapViewer.BranchesView.setVisibility(View.VISIBLE);
						}else{
							Map.mapViewer.AdressResult.setAdapter(Map.mapViewer);
							Map.mapViewer.ShowAdressTable();
						}
					}
				}
				else {
					Map.mapViewer.HideAdressTable(true);
					// An empty result shows an alert, and the table is hidden with the argument
					// true.
					Main.cApplication.showAlert("QuabeNia", "Ничего не найдено", Map.mapViewer);
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}

		 }
		
	}

	/**
	 * An instance-level lock shared by both search paths, so only one search at a time clears and
	 * fills the two result lists.
	 */
	public Integer SyncObject = new Integer(0);

	//реализация потока поиска
	public class AsyncStreetSearch implements Runnable {
	    public String adress;
		 AsyncStreetSearch(String adr) {
			 adress = adr;
		 }
	     
	    @Override
	    public void run() {	    	
	    	
	    	// Runs on the background thread. The Thread.interrupted checks below clear the
	    	// interrupt flag and drop results that have become stale.
	    	synchronized (SyncObject) {
	            SearchClass sc = ApplicationContext.getSearchClass();

				try {
					Iterable<SearchItem> q = sc.getAddress(adress);

					AdressArray.clear();
					cloneAdressArray.clear();

					for (SearchItem adr : q) {
						if (Thread.interrupted()) return;
						AdressArray.add(adr);
						cloneAdressArray.add(adr);
					}

					if (Thread.interrupted()) return;

					// The branch markers, adapter and table are views, so they are changed on the
					// UI thread. The lists may already hold the next search's results by the time
					// this runs.
					Map.mapViewer.runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							Map.mapViewer.BranchesView.setVisibility(View.INVISIBLE);
							GLRenderer.MapViewGL.ClearBranches();

	    		        	// The size is read when the posted task runs on the UI thread, not
	    		        	// when the search finished.
	    		        	if (AdressArray.size()!=0){
								Map.mapViewer.AdressResult.setAdapter(Map.mapViewer);
	    						Map.mapViewer.ShowAdressTable();
	    		        		
	    		   		 }
	    		   		 else Map.mapViewer.HideAdressTable(false);
						  }
						});
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
	    	}
	 
	    }
	}
	
	Thread asyncSeatchThread; //поток поиска
	
	//запускаем поиск в отдельном потоке
	public void performAsyncSearch(String adress) {
		
		// Each new query interrupts the previous thread and starts a fresh one; SyncObject keeps
		// them from overlapping on the lists.
		if (asyncSeatchThread!=null && asyncSeatchThread.isAlive()) asyncSeatchThread.interrupt();
		
		asyncSeatchThread = new Thread(new AsyncStreetSearch(adress));
		asyncSeatchThread.start();

	}

	//прячем клавиатуре и убираем фокус с поля редактирования поиска 
	public void DeactivateSearch() {

		// The work is posted so that the keyboard and focus calls run on the UI thread whichever
		// thread calls this method.
		Map.mapViewer.runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
					
					if (Main.isKeyboardShowed(Map.mapViewer.AdressSearch) ) {
						Main.hideKeyboard(Map.mapViewer.AdressSearch);
						Map.mapViewer.AdressSearch.clearFocus();
					}
			  }
		});

	}
	
	//выбор объекта (адреса) из списка найденных вариантов
	public void SelectAddressItem(SearchItem item) {
		Map.mapViewer.HideAdressTable(true);
		
		ShowAddress(item);
		
		// The bookmark record stores idnum, Name, Type, uuid and goid in that order, under the
		// constant 8, after the address is shown.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(item.idnum);
		params.add(item.Name);
		params.add(item.Type);
		params.add(item.uuid);
		params.add(item.goid);
		BookmarkController.bookmarks.AddLastSearch(item.Name, 8, params);
	}
	
	/**
	 * Returns the signed angle in radians from vector A to vector B. Both vectors are normalised,
	 * the dot product is clamped to [-1, 1] for acos, and the sign comes from the cross product.
	 * Example: A=(0,-1), B=(1,0) gives dot 0 and angle π/2; the cross product is 0·0 − (−1)·1 = 1,
	 * so the result stays positive.
	 */
	private float getAngle(float x1, float y1, float x2, float y2) {
	    PointF A = new PointF(x1, y1);
	    PointF B = new PointF(x2, y2);
	    float length = A.length();
	    A.x /= length; A.y /= length;
	    length = B.length();
	    B.x /= length; B.y /= length;
	    float dot = A.x*B.x + A.y*B.y;
	    if (dot>1) dot = 1; else if (dot<-1) dot = -1;
	    float angle = (float) Math.acos(dot);
	    if ( A.x*B.y - A.y*B.x < 0 ) angle = -angle;
	    return angle;
	}

	public int GpsState;
	PointF LastGpsPoint;
	
	//роведение обновления GPS-объекта
	void UpdateGpsPosition(float longit, float lat) {
		// Nothing is drawn until the renderer and its zoom rect exist.
		if (GLRenderer.MapViewGL==null || GLRenderer.MapViewGL.CurrentZoomRect==null) return;
		
		// вычисляем положение с учетом текущего ZoomRect
		PointF newLoc = new PointF(longit - GLRenderer.MapViewGL.CurrentZoomRect.X*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue,
				GLRenderer.MapViewGL.CurrentZoomRect.height*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue - (lat - GLRenderer.MapViewGL.CurrentZoomRect.Y*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue));

		// Points on or outside the scaled zoom-rect edges are dropped, and the marker keeps its
		// old position.
		if (newLoc.x<=0 || newLoc.y<=0 ||
				newLoc.x>=GLRenderer.MapViewGL.CurrentZoomRect.width*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue ||
				newLoc.y>=GLRenderer.MapViewGL.CurrentZoomRect.height*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue) {
			return;
		}

		// устанавливаем позицию иконки с учетом масштаба
		GLRenderer.MapViewGL.GpsLocation = new PointF(longit - GLRenderer.MapViewGL.CurrentZoomRect.X*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue,
				GLRenderer.MapViewGL.CurrentZoomRect.height*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue - (lat - GLRenderer.MapViewGL.CurrentZoomRect.Y*GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue));
		
		// In follow mode (state 1) the map is also recentered and the heading updated.
		if (GpsState == 1) {
			float x1 = longit / GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue;
			float y1 = lat / GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue;

			x1 = x1 - GLRenderer.MapViewGL.CurrentZoomRect.X;
			y1 = GLRenderer.MapViewGL.CurrentZoomRect.height - (y1 - GLRenderer.MapViewGL.CurrentZoomRect.Y);
			
				// At zoom 8 the factor is 1; at other zooms the position is scaled by
				// CurrentZoomValueForLayer.
				GLRenderer.MapViewGL.SetPosition(new PointF(x1 * (GLRenderer.MapViewGL.zoom != 8 ? GLRenderer.MapViewGL.CurrentZoomValueForLayer : 1), y1 * (GLRenderer.MapViewGL.zoom != 8 ? GLRenderer.MapViewGL.CurrentZoomValueForLayer : 1)));

			// TimeToUpdateGpsAngle grows only in UpdateGpsTimer, so the heading changes at most
			// once per 0.5 s of interpolated movement.
			if (TimeToUpdateGpsAngle>=0.5) {
				
				// Both coordinates must differ from the last point. This keeps the movement vector
				// non-zero, so getAngle never normalises a zero-length vector. The heading is
				// measured from (0,-1).
				if (LastGpsPoint.x!=-1 && LastGpsPoint.x!=newLoc.x && LastGpsPoint.y!=newLoc.y) {
					GLRenderer.MapViewGL.GpsAngle = getAngle(0, -1, newLoc.x-LastGpsPoint.x, newLoc.y-LastGpsPoint.y);
				}
				
				LastGpsPoint = newLoc;
				TimeToUpdateGpsAngle = 0;
			}
			
			GLRenderer.MapViewGL.GpsLocation = newLoc;
		}
	}

	float velX, velY, SecondsSinceLast;
	double longit, lat;
	CountDownTimer GpsNSTimer;
	float TimeToUpdateGpsAngle;
	
	//обновление GPS-позиции
	void UpdateGpsTimer() {
		
		// Zero velocity means there was no usable previous fix, so no interpolation happens.
		if (velX == 0 && velY==0) return;
		
		long time = System.currentTimeMillis();
		if (lasttime==0) lasttime = time;
		// The seconds since lasttime are converted to a float. lasttime is set when the timer
		// starts and advanced on each tick.
		float dt = (float)(time - lasttime) / 1000.f;
		lasttime = time;
		
		TimeToUpdateGpsAngle += dt;
		
		// Dead reckoning: the last displacement divided by the interval, times the elapsed time.
		longit += velX / SecondsSinceLast * dt;
		lat += velY / SecondsSinceLast * dt;
		
		UpdateGpsPosition((float)longit, (float)lat);
	}
	
	/**
	 * init sets the zone used by convert. convert projects a point given in radians, and getX/getY
	 * read the result of the most recent call.
	 */
	native int init(String zone);
	native int convert(double longit, double lat);
	
	native double getX();	// X последнего convert()
	native double getY();	// Y последнего convert()
	
	//перерасчет/определение GPS-позиции 
	public void didUpdateToLocation(Location coord) {
		// A fix with the same timestamp as the previous one is skipped, but only once a marker has
		// been placed (GpsLocation.x != 0).
		if (oldLocation!=null && 
				oldLocation.getTime() == coord.getTime() && 
				GLRenderer.MapViewGL.GpsLocation.x!=0) 
				return;
		
		lat = coord.getLatitude();
		longit = coord.getLongitude();
		// convert receives radians, so both degree values are scaled first.
		lat = lat*DEG_TO_RAD;
		longit = longit*DEG_TO_RAD;
		
		int result = convert(longit, lat);

		// A zero result skips the update completely and leaves oldLocation unchanged.
		if (result!=0) {
			longit = getX();
			lat = getY();
			
			UpdateGpsPosition((float)longit, (float)lat);
			
			if (oldLocation!=null) {
				double oldlat = oldLocation.getLatitude();
				double oldlongit = oldLocation.getLongitude();
				oldlat = oldlat*DEG_TO_RAD;
				oldlongit = oldlongit*DEG_TO_RAD;
				// convert overwrites the native X/Y here with the old fix's projected point.
				if (convert(oldlongit, oldlat)!=0) {
					// The velocity is the new projected point minus the old one. The fields longit
					// and lat still hold the new point, so the getX/getY values here are the old
					// fix.
					velX = (float)(longit-getX());
					velY = (float)(lat-getY());
				}
				// The difference of Location times, in seconds.
				SecondsSinceLast = (coord.getTime() - oldLocation.getTime()) / 1000.f;
				
				if (GpsNSTimer!=null) {
					GpsNSTimer.cancel();
					GpsNSTimer = null;
				}
				// Interpolation runs only while the device is moving and the previous fix is less
				// than 60 s old.
				if (coord.getSpeed()>0 && SecondsSinceLast<60) {
					// lasttime is reset here so the first tick measures dt from the moment the
					// timer starts.
					lasttime = System.currentTimeMillis();
					// The timer runs for the interval between the two fixes with a 50 ms tick.
					GpsNSTimer = new CountDownTimer((long)(SecondsSinceLast*1000), 50) {
						public void onTick(long millisUntilFinished) {
							UpdateGpsTimer();
						}
						public void onFinish() {	
						}};
					GpsNSTimer.start();
				}
			}
			// Stored only after a successful projection, which becomes the reference for the next
			// velocity calculation.
			oldLocation = coord;
		}
	}
	
	//обновление состояния
	void didFailWithError(int error) {
		// The alert appears only while tracking is on and no marker has ever been placed; tracking
		// is then switched off.
		if (GpsState!=0 && GLRenderer.MapViewGL.GpsLocation.x==0) {
			GpsState = 0;
			UpdateGpsButton();
			Main.cApplication.showAlert("QuabeNia", "К сожалению не удалось определить ваше местоположение", Map.mapViewer);
		}
	}
	
	//обновление состояния кнопки
	void UpdateGpsButton() {
		// Any pending interpolation is cancelled on every state change, so the marker stops moving
		// between fixes.
		if (GpsNSTimer!=null) {
			GpsNSTimer.cancel();
			GpsNSTimer = null;
		}
		if (GpsState == 1) {
			HideAddress();
			Map.mapViewer.GpsButton.setSelected(true);
		} else {
			Map.mapViewer.GpsButton.setSelected(false);
		}
	}
	
	//установка режима
	public void SetGpsState(int NewState) {
		// Values outside 0..1 are forced to 0; for example, 5 or -1 both turn tracking off.
		GpsState = NewState;
		if (GpsState > 1) GpsState = 0;
		else if (GpsState < 0) GpsState = 0;
		UpdateGpsButton();
	}
	
	//обработка нажатия кнопки в меню
	public void ChangeGpsState() {
		// состояния: 0-выключен, 1-включен
		if (GpsState==0) {
			GpsState = 1;
			// Recentering happens only if a marker exists. The map is set to zoom 8 first, and the
			// marker position is divided by ZoomValue and scaled to layer coordinates.
			if (GLRenderer.MapViewGL.GpsLocation.x!=0) {
				GLRenderer.MapViewGL.SetZoom(8);
				
					float x1 = (GLRenderer.MapViewGL.GpsLocation.x / GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue);
					float y1 = (GLRenderer.MapViewGL.GpsLocation.y / GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue);
						
					// устанавливаем позицию
					GLRenderer.MapViewGL.SetPosition( new PointF(GLRenderer.MapViewGL.CurrentZoomValueForLayer * x1, GLRenderer.MapViewGL.CurrentZoomValueForLayer * y1) );
			}
		} else if (GpsState==1) {
			GpsState = 0;
		}

		SetGpsState(GpsState);
	}

	//устанока зоны
	public void UpdateGpsZone(String zone) {
		// Records whether updates were running, so they can be stopped around init and started
		// again afterwards.
		boolean wasUpdates = locationManager!=null && locationListener!=null && CurrentProvider!=null && gpsEnabled;
		if ( wasUpdates ) {
			EndGPS();
		}
		init(zone);
		// The marker is reset to (0,0); elsewhere x == 0 is treated as "no fix yet".
		GLRenderer.MapViewGL.GpsLocation = new PointF(0,0);
		LastGpsPoint = new PointF(-1,-1);
		if (wasUpdates) BeginGPS();
	}
	
	public ArrayList<SearchItem> AdressArray = new ArrayList<SearchItem>();
	public ArrayList<SearchItem> cloneAdressArray = new ArrayList<SearchItem>();
    /**
     * Copies the saved results back into AdressArray in their original order.
     */
    public void setBranchesToAdressResult(){
    	AdressArray.clear();
    	for(int i = 0; i < cloneAdressArray.size(); i++){
    		AdressArray.add(cloneAdressArray.get(i));
    	}
    }
	
	/**
	 * Counts only entries whose groupID is not -1; an empty list gives 0.
	 */
	public int getCount()
	{
		int k = 0;
		
		for (int i = 0; i < AdressArray.size(); i++) {
			if ( AdressArray.get(i).groupID != -1 ) k ++;
		}
		
		return k;
	}
}
