/*
 * Drives the Map activity under Robolectric and plays the GL thread's part itself, feeding the
 * renderer a recording GL10 proxy. Before each test a Main with the sample city is built, Map is
 * opened, and the renderer's surface is created, sized and drawn by hand. Taps, drags and pinches
 * are sent as MotionEvents on the map view. A shared clock field spaces those events so gestures
 * are told apart. Results are read back from the renderer's camera, zoom and selection and from
 * the activity's widgets, and further frames are drawn wherever a test needs the renderer to catch
 * up.
 */
package ru.quabenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.quabenia.android.Controllers.CameraController;
import ru.quabenia.android.Controllers.MapController;
import ru.quabenia.android.Controllers.TransportController;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.MapRender.MapSegmentGL;

/**
 * Issue 8: the Map screen on the sample city (see SAMPLE_CITY.md), with the GL thread's part done
 * here. The camera shows one layer pixel per screen pixel on a 480x656 surface; at the start
 * zoom 6 (4 m per pixel, one 512x256 tile) the view's corner is at (16, -200), the map centred.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
	/**
	 * Surface size passed to onSurfaceChanged; the camera numbers in the assertions, such as x
	 * minus W/2 or y minus H/2 when centring, follow from it.
	 */
	static final int W = 480, H = 656;
	/** MapController.map is made once per JVM and keeps the LocationManager of the Main alive then. */
	static Main firstMain;

	Main main;
	Map map;
	GLRenderer r;
	/**
	 * Event clock for every MotionEvent built here; tests advance it to set the gap between
	 * touches.
	 */
	long time = 1000;
	/**
	 * Mode and index count of each glDrawElements call, compared with a segment's counts to show
	 * that a layer was drawn.
	 */
	final List<int[]> drawElements = new ArrayList<int[]>();
	/**
	 * Each texture name passed to glBindTexture, in call order.
	 */
	final List<Integer> bound = new ArrayList<Integer>();
	/**
	 * Next name glGenTextures hands out; starting at 1 keeps every generated name non-zero and
	 * distinct within one test instance.
	 */
	int nextName = 1;
	/**
	 * GL10 built as a dynamic proxy that records three kinds of call and ignores the rest.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				String name = method.getName();
				// Writes into the caller's array at offset args[2], so each generated texture gets
				// the next counter value.
				if (name.equals("glGenTextures"))
					((int[]) args[1])[(Integer) args[2]] = nextName++;
				if (name.equals("glDrawElements"))
					drawElements.add(new int[] { (Integer) args[0], (Integer) args[1] });
				if (name.equals("glBindTexture"))
					bound.add((Integer) args[1]);
				// Boolean and int results get boxed non-null values, because a proxy returning
				// null for a primitive return type throws; other calls get null.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
			});

	@Before
	public void openMap() {
		main = AppFixture.mainWithSampleCity();
		// Only the first Main is kept, and the GPS test simulates fixes on its LocationManager.
		if (firstMain == null)
			firstMain = main;
		map = Robolectric.buildActivity(Map.class, new Intent(main, Map.class)).setup().get();
		// The renderer is read from its static field once Map has been set up.
		r = GLRenderer.MapViewGL;
		// Created, then sized, then drawn, the order a GL thread would use; this first frame loads
		// the visible tile that the tests inspect.
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, W, H);
		r.onDrawFrame(gl);
	}

	/** Screen point of a map point in metres. */
	float[] at(float x, float y) {
		// Scale from map metres to drawn pixels, render scale over metres per pixel. At the start,
		// with 4 m per pixel, render scale 1 and the corner at (16, -200), k is 0.25 and (1060,
		// 450) maps to (265 - 16, 112.5 + 200) = (249, 312.5).
		float k = r.ZoomValueForRender / r.CurrentZoomRect.ZoomValue;
		return new float[] { x * k - r.Camera.PointPosition.x, y * k - r.Camera.PointPosition.y };
	}

	void touch(int action, float[] p) {
		// Down time and event time are both the current clock value.
		map.findViewById(R.id.MapView01).dispatchTouchEvent(MotionEvent.obtain(time, time, action, p[0], p[1], 0));
	}

	void tap(float[] p) {
		// A second's gap before each tap keeps two taps in a row from acting like the double tap,
		// which the zoom test makes with a 100 ms gap.
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
		// Runs the work posted by the touch handling before the caller asserts.
		AppFixture.idle();
	}

	String label() {
		return map.MapInfoLabel.getText().toString();
	}

	String infoButton() {
		return ((android.widget.TextView) map.findViewById(R.id.MapInfoButton)).getText().toString();
	}

	@Test
	public void visibleTileIsLoadedAndItsHousesLabelsAndStopsDrawn() {
		assertEquals(6, r.zoom);
		// At zoom 6 the map is one tile, so exactly one segment is drawn, at position 0.
		assertEquals(1, r.drawedSegments.size());
		MapSegmentGL seg = r.drawedSegments.get(0);
		assertEquals(0, seg.pos);
		assertTrue(seg.houses.containsKey(1007));
		boolean housesDrawn = false, labelsDrawn = false;
		// A draw whose count equals the house index count shows houses; one with six indices per
		// letter, two triangles each, shows labels.
		for (int[] d : drawElements) {
			housesDrawn |= d[0] == GL10.GL_TRIANGLES && d[1] == seg.HouseIndexCount;
			labelsDrawn |= d[0] == GL10.GL_TRIANGLES && d[1] == seg.LetterCount * 6;
		}
		assertTrue(seg.HouseIndexCount > 0 && housesDrawn);
		assertTrue(seg.LetterCount > 0 && labelsDrawn);
		// The font and both transport marks must have been bound during the frame.
		assertTrue(bound.contains(r.FontTexture.name));
		assertTrue(bound.contains(r.busmark.name));
		assertTrue(bound.contains(r.trammark.name));
	}

	@Test
	public void zoomButtonsChangeTheLevelDragMovesAndCompassTurns() throws Exception {
		// ZoomOut at level 6 leaves the level unchanged.
		map.findViewById(R.id.ZoomOut).performClick();
		assertEquals(6, r.zoom);
		map.findViewById(R.id.ZoomIn).performClick();
		assertEquals(7, r.zoom);
		// A frame drawn at level 7 loads that level's segment into mSegments.
		r.onDrawFrame(gl);
		assertTrue(r.mSegments.containsKey("0-7"));
		map.findViewById(R.id.ZoomOut).performClick();
		assertEquals(6, r.zoom);

		map.findViewById(R.id.ZoomIn).performClick();
		// zoom 7 is 1024x512: the same centre point, twice as far; y stays centred
		assertEquals(272, r.Camera.PointPosition.x, 0.01);
		assertEquals(-72, r.Camera.PointPosition.y, 0.01);
		// Dragging 40 px left moves the view 40 px right, 272 to 312; y stays -72 because the 512
		// px layer is shorter than the 656 px screen and is kept centred.
		touch(MotionEvent.ACTION_DOWN, new float[] { 100, 100 });
		touch(MotionEvent.ACTION_MOVE, new float[] { 60, 80 });
		touch(MotionEvent.ACTION_UP, new float[] { 60, 80 });
		assertEquals(312, r.Camera.PointPosition.x, 0.01);
		assertEquals(-72, r.Camera.PointPosition.y, 0.01);

		// a double tap zooms in over the next frames
		time += 1000;
		// Two downs at the same point 100 ms apart; the second one starts the zoom animation.
		touch(MotionEvent.ACTION_DOWN, new float[] { 200, 300 });
		touch(MotionEvent.ACTION_UP, new float[] { 200, 300 });
		time += 100;
		touch(MotionEvent.ACTION_DOWN, new float[] { 200, 300 });
		assertTrue(r.AnimateZoom);
		// frame time counts from the first frame, at most 1/30 s a frame
		Thread.sleep(40);
		// Up to ten frames, stopping once the animation ends; it must have reached level 8.
		for (int i = 0; i < 10 && r.AnimateZoom; i++)
			r.onDrawFrame(gl);
		assertEquals(8, r.zoom);

		// a touch right of the compass centre turns the map a quarter; the next frame turns the compass
		map.Compas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0));
		// Minus pi/2 is the quarter turn.
		assertEquals(-Math.PI / 2, r.Camera.AngleX, 0.001);
		r.onDrawFrame(gl);
		// Lets main-thread work run before the compass angle is read.
		AppFixture.idle();
		assertEquals(90, map.Compas.angle, 0.1);
	}

	@Test
	public void tapOnHouseShowsItsAddressAndHandsItOn() {
		// This point lies in house 1007. The tap fills and shows the info panel, selects the house
		// in the renderer and labels the button for firms at that address.
		tap(at(1060, 450));
		assertEquals(" УЛИЦА САДОВАЯ Д. 3", label());
		assertEquals(View.VISIBLE, map.MapInfoView.getVisibility());
		assertEquals(1007, r.SelectedHouse.houseId);
		assertEquals(map.getString(R.string.firms_on_adr), infoButton());

		map.findViewById(R.id.MapInfoButton).performClick();
		Intent firms = shadowOf(map).getNextStartedActivity();
		assertEquals(SearchOptionsActivity.class.getName(), firms.getComponent().getClassName());
		// The firm search gets the house's address id, 26 for this house.
		assertEquals(26, firms.getIntExtra("address_id", 0));

		// ToButton makes the house the trip's second point, shows its address and opens the
		// transport panel.
		map.findViewById(R.id.ToButton).performClick();
		assertEquals(1007, TransportController.trans.SecondPointItem.guid);
		assertEquals("Адрес:  УЛИЦА САДОВАЯ Д. 3", TransportView.transportViewer.SecondPoint.getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.Transport).getVisibility());
		// Saves the window, info panel included, as a PNG.
		screenshot("target/map-screen.png");
	}

	@Test
	public void tapOnRoadGivesTheStreetAndOnStationTheStop() {
		// A point on the road names the street; for a street the FromButton is hidden.
		tap(at(600, 300));
		assertEquals(" УЛИЦА ЛЕНИНА", label());
		assertEquals(map.getString(R.string.firms_on_street), infoButton());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.FromButton).getVisibility());

		// A point at the stop selects station 5002 and offers the transport button.
		tap(at(1040, 320));
		assertEquals("Ост. \"Садовая\"", label());
		assertEquals(map.getString(R.string.throw_transport), infoButton());
		assertEquals(5002, r.SelectedStation);
	}

	@Test
	public void typedAddressListsMatchesAndARowShowsTheHouse() {
		map.AdressSearch.setText("Ленина");
		// Typing alone starts the search; the list becomes visible once it has finished.
		AppFixture.waitFor(() -> map.AdressResult.getVisibility() == View.VISIBLE);
		assertEquals(4, map.AdressResult.getAdapter().getCount());
		int row = -1;
		// Four matches; the row with house 12 is looked up by name, so the test does not rely on
		// row order.
		for (int i = 0; i < 4; i++)
			if (MapController.map.AdressArray.get(i).Name.equals("улица Ленина, 12"))
				row = i;
		map.AdressResult.performItemClick(null, row, row);

		assertEquals(View.INVISIBLE, map.AdressResult.getVisibility());
		assertEquals("улица Ленина, 12", label());
		// zoom 8 is 1 m per pixel: the house (450, 250) in the middle, the top edge kept
		assertEquals(8, r.zoom);
		// At zoom 8 centring x gives 450 - 240 = 210. Centring y would give 250 - 328 = -78, above
		// the layer's top, so y is held at 0.
		assertEquals(450 - W / 2, r.Camera.PointPosition.x, 0.01);
		assertEquals(0, r.Camera.PointPosition.y, 0.01);
		// The selected house reaches the renderer on the next frame.
		r.onDrawFrame(gl);
		assertEquals(1002, r.SelectedHouse.houseId);
	}

	/**
	 * listed says whether typing should show the list; when it is false the wait passes at once.
	 */
	void enter(String text, boolean listed) {
		map.AdressSearch.setText(text);
		// the search while typing comes first
		AppFixture.waitFor(() -> !listed || map.AdressResult.getVisibility() == View.VISIBLE);
		map.AdressSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppFixture.idle();
	}

	@Test
	public void enterShowsTheOnlyHitOrSaysNothingIsFound() {
		// A single hit is shown in the info panel directly on Enter.
		enter("Мира 12", true);
		assertEquals("проспект Мира, 12 корп. 1", label());
		assertEquals(View.VISIBLE, map.MapInfoView.getVisibility());

		// With no hit, an alert appears and the list stays hidden.
		enter("Невская", false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ничего не найдено", shadowOf(alert).getMessage().toString());
		assertEquals(View.INVISIBLE, map.AdressResult.getVisibility());
	}

	@Test
	public void gpsFixMovesTheMarkerToTheProjectedPointAndTheMapFollows() throws Exception {
		// The first click turns GPS on and selects the button.
		map.GpsButton.performClick();
		assertTrue(map.GpsButton.isSelected());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(56.01);
		fix.setLongitude(92.87);
		fix.setTime(System.currentTimeMillis());
		// Fixes go through firstMain's LocationManager.
		shadowOf((LocationManager) firstMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppFixture.idle();

		// the projected northing passes through a float: 0.5 m steps
		assertEquals(998.28, r.GpsLocation.x, 0.05);
		assertEquals(499.81, r.GpsLocation.y, 0.5);
		// The camera centres the fix at zoom 6: 998.28 / 4 - 240 ≈ 9.57. The 256 px layer stays
		// centred, so y is 128 - 328 = -200.
		assertEquals(998.28 / 4 - W / 2, r.Camera.PointPosition.x, 0.05);
		assertEquals(256 / 2 - H / 2, r.Camera.PointPosition.y, 0.05);

		// a fix 10 m east a second later, moving: between fixes the marker goes on at 10 m/s
		Location next = new Location(fix);
		// 0.00016 degrees of longitude here is close to 10 m east.
		next.setLongitude(92.87016);
		next.setTime(fix.getTime() + 1000);
		next.setSpeed(10);
		shadowOf((LocationManager) firstMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(next);
		AppFixture.idle();
		// The controller keeps the latest fix.
		assertEquals(next, MapController.map.getLocation());
		float x = r.GpsLocation.x;
		assertEquals(998.28 + 9.97, x, 0.6);
		// After a real second and a looper run, the marker must have moved on 9 to 20 m at the
		// fix's 10 m/s.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(String.valueOf(r.GpsLocation.x - x), r.GpsLocation.x - x > 9 && r.GpsLocation.x - x < 20);
		assertEquals(499.81, r.GpsLocation.y, 0.5);

		// A second click turns GPS off: state 0 and the button deselected.
		map.GpsButton.performClick();
		assertEquals(0, MapController.map.GpsState);
		assertTrue(!map.GpsButton.isSelected());
	}

	void camerasOn() {
		// The sample city shows the camera button; a click enables camera drawing, and a frame
		// places their icons.
		assertEquals(View.VISIBLE, map.CameraButton.getVisibility());
		map.CameraButton.performClick();
		assertTrue(CameraController.cam.CanDrawCameras);
		r.onDrawFrame(gl);
	}

	@Test
	public void cameraTapOpensItsSnapshot() {
		camerasOn();
		// the icon stands above the camera point: 30 px wide, 30 px high
		tap(at(1000, 300 - 10 * 4));
		Bitmap image = cameraOpened("Ленина — Садовая");
		// The snapshot opened for this camera is 320x240.
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
	}

	Bitmap cameraOpened(String name) {
		// The camera screen starts after background work, so the test waits for the intent and
		// then builds CameraActivity from it.
		AppFixture.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
		Intent intent = shadowOf(map).getNextStartedActivity();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		assertEquals(name, camera.TitleTextView.getText().toString());
		return ((BitmapDrawable) camera.CameraImageView.getDrawable()).getBitmap();
	}

	@Test
	public void twoCamerasUnderTheFingerGiveAChooser() {
		camerasOn();
		// at zoom 6 the icons of cameras 1 (1000, 300) and 3 (1080, 300) overlap 10 px
		tap(at(1040, 300 - 10 * 4));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter rows = chooser.getListView().getAdapter();
		// Both cameras are listed in order; clicking row 1 opens camera 3.
		assertEquals(2, rows.getCount());
		assertEquals("Ленина — Садовая", rows.getItem(0).toString());
		View row = rows.getView(1, null, chooser.getListView());
		assertEquals("Ленина — восток", ((android.widget.TextView) row.findViewById(R.id.text_item)).getText().toString());
		shadowOf(chooser).clickOnItem(1);
		// the stub's snapshot of camera 3 is in the colour of id 3
		Bitmap image = cameraOpened("Ленина — восток");
		assertEquals(java.awt.Color.HSBtoRGB((3 * 0.618034f) % 1f, 0.6f, 0.9f), image.getPixel(2, 2));
	}

	void fingers(int action, float... xy) {
		// xy holds one x, y pair per finger; pointer ids run from 0 to n-1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// All fingers go in one event with down time equal to event time.
		map.findViewById(R.id.MapView01).dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchScalesAroundTheFingersAndStepsToTheNextLevel() {
		time += 1000;
		// The shifted index 1 marks the second finger in POINTER_DOWN and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The fingers start 200 px apart, centred on the screen centre (240, 328).
		fingers(MotionEvent.ACTION_DOWN, 140, 328);
		fingers(MotionEvent.ACTION_POINTER_DOWN | second, 140, 328, 340, 328);
		// the first move of a pinch only takes its span (250 px); each 100 px more add 1 to the scale
		fingers(MotionEvent.ACTION_MOVE, 115, 328, 365, 328);
		// A span of 300 is 50 px past the first move's 250, giving scale 1.5 at level 6.
		fingers(MotionEvent.ACTION_MOVE, 90, 328, 390, 328);
		assertEquals(6, r.zoom);
		assertEquals(1.5f, r.ZoomValueForRender, 0.001);
		// the point between the fingers (screen centre) stays; y stays centred (384 px < 656)
		assertEquals((16 + 240) * 1.5 - 240, r.Camera.PointPosition.x, 0.01);
		// The scaled layer is centred: 192 - 328 = -136.
		assertEquals(384 / 2 - H / 2, r.Camera.PointPosition.y, 0.01);
		// past scale 2 the next level at scale 1: the place the ZoomIn button gives
		fingers(MotionEvent.ACTION_MOVE, 35, 328, 445, 328);
		// A span of 410 is 160 px past 250, scale 2.6; lifting both fingers leaves level 7 with
		// the camera at 272 and -72.
		fingers(MotionEvent.ACTION_POINTER_UP | second, 35, 328, 445, 328);
		fingers(MotionEvent.ACTION_UP, 35, 328);
		assertEquals(7, r.zoom);
		assertEquals(1f, r.ZoomValueForRender, 0);
		assertEquals(272, r.Camera.PointPosition.x, 0.01);
		assertEquals(-72, r.Camera.PointPosition.y, 0.01);
	}

	@Test
	public void unreachableCameraGivesTheConnectionError() throws Exception {
		camerasOn();
		String port = System.getProperty("http.proxyPort");
		// A port that is bound and then closed refuses connections, so the camera download through
		// the proxy fails.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			// This tap hits the camera at (1400, 700).
			tap(at(1400, 700 - 10 * 4));
			AppFixture.waitFor(() -> "Ошибка соединения. Попробуйте позднее".equals(String.valueOf(
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			// No camera screen is started when the download fails.
			assertEquals(null, shadowOf(map).getNextStartedActivity());
		} finally {
			// Puts the proxy port back for later tests.
			System.setProperty("http.proxyPort", port);
		}
	}

	void screenshot(String path) {
		AppFixture.idle();
		View decor = map.getWindow().getDecorView();
		// Lays the decor out at its current size so it can be drawn into a bitmap.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			// A write failure fails the test.
			throw new AssertionError(e);
		}
		assertNotNull(shot);
	}
}
