package ru.quabenia.android.MapRender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.quabenia.android.AppFixture;
import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.Controllers.BranchController;
import ru.quabenia.android.Controllers.CameraController;
import ru.quabenia.android.Main;
import ru.quabenia.android.Map;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.sqlite.SQLiteDatabase;

/**
 * The renderer's own code with a GL10 stand-in: camera maths against tap picking, a tile parsed
 * by DrawSegment, and MapView's touches. A 480x656 view shows one map unit per pixel at scale 1.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRenderTest {
	/**
	 * At scale 1 a pixel is one map unit, so the view's centre is 240, 328 pixels from its corner.
	 */
	static final int W = 480, H = 656;

	final List<Object[]> calls = new ArrayList<Object[]>();
	int nextName = 1;
	/**
	 * Records every GL call with its arguments. glGenTextures hands out names 1, 2, 3 and so on,
	 * because 0 is GL's reserved texture name. Booleans come back false, ints 0, and anything else
	 * null.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				calls.add(new Object[] { method.getName(), args });
				if (method.getName().equals("glGenTextures"))
					((int[]) args[1])[(Integer) args[2]] = nextName++;
				return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
			});

	Context context;
	GLRenderer r;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Main.cApplication = Robolectric.buildActivity(Main.class).get();
		Main.cApplication.DocPath = AppFixture.docPath("maprender");
		Main.cApplication.CurrentCity = new City();
		// Camera and branch markers are off, so the GL calls counted below come only from the
		// tile.
		CameraController.cam.CanDrawCameras = false;
		BranchController.bran.CanDrawBranches = false;

		SQLiteDatabase db = new SQLiteDatabase(Main.cApplication.DocPath + "/tiles.db3");
		db.execute("CREATE TABLE MapInfo(ZoomNum int, x real, y real, width real, height real, ZoomValue real)");
		db.execute("INSERT INTO MapInfo VALUES(1, 0, 0, 4096, 4096, 2)");
		db.execute("CREATE TABLE MapTiles(zoom int, pos int, HouseData blob, StaticData blob, RoadData blob)");
		// the tile under the view's centre (1500, 2500): column 2, row 4 of an 8-column grid
		db.execute("INSERT INTO MapTiles VALUES(1, 34, ?, ?, ?)", houseBlob(), staticBlob(), roadBlob());
		db.close();
		ApplicationContext.getInstance().openDataBase("tiles");

		MapView.initGL(context);
		r = GLRenderer.MapViewGL;
		r.onSurfaceChanged(gl, W, H);
		r.SetCity(Main.cApplication.CurrentCity, 1, 1500, 2500);
	}

	/**
	 * Tile blobs are written little-endian, the order DrawSegment reads them in.
	 */
	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * 12 bytes per vertex: x, y and a packed int. Three vertices take 36 bytes and two take 24,
	 * the sizes written before each layer.
	 */
	static void vert(ByteBuffer b, float x, float y) {
		b.putFloat(x).putFloat(y).putInt(0xFF405060);
	}

	// no labels; a triangle layer, a rail line 12 units long and a road line
	static ByteBuffer staticBlob() {
		ByteBuffer b = le(200);
		b.putInt(0).put((byte) 3);
		// The triangle layer (0) has no second byte. Line layers (1) carry one: 1 for rail, 2 for
		// road.
		b.put((byte) 0).putInt(36);
		vert(b, 1100, 2100); vert(b, 1200, 2100); vert(b, 1100, 2200);
		// The index size is in bytes: 6 is three shorts, 4 is two.
		b.putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 2);
		b.put((byte) 1).put((byte) 1).putInt(24);
		vert(b, 1300, 2300); vert(b, 1312, 2300);
		b.putInt(4).putShort((short) 0).putShort((short) 1);
		b.put((byte) 1).put((byte) 2).putInt(24);
		vert(b, 1400, 2400); vert(b, 1450, 2400);
		b.putInt(4).putShort((short) 0).putShort((short) 1);
		// The flip lets the reader start at 0 and see only what was written. The cast lets this
		// compile where flip returns Buffer.
		return (ByteBuffer) b.flip();
	}

	// one square house, id 42, no label
	static ByteBuffer houseBlob() {
		ByteBuffer b = le(100);
		// 32 bytes for four corner points, then 12 bytes for six short indices forming two
		// triangles.
		b.putInt(32).putFloat(1150).putFloat(2450).putFloat(1180).putFloat(2450).putFloat(1180).putFloat(2480).putFloat(1150).putFloat(2480);
		b.putInt(12);
		for (int i : new int[] { 0, 1, 2, 0, 2, 3 })
			b.putShort((short) i);
		b.putShort((short) 1).putInt(0).putInt(4).put((byte) 200).put((byte) 200).put((byte) 200).put((byte) 1);
		b.putInt(42).put((byte) 0).putShort((short) 0);
		return (ByteBuffer) b.flip();
	}

	// one road in group 9 on the road layer's first line, one bus stop
	static ByteBuffer roadBlob() {
		ByteBuffer b = le(100);
		b.putInt(13).putInt(7).put((byte) 1).putInt(9).putShort((short) 0).putShort((short) 1);
		b.putInt(13).put((byte) 0).putInt(5).putFloat(1210).putFloat(2310);
		return (ByteBuffer) b.flip();
	}

	/** Screen pixel of a map point (layer units) through the camera's scale, view and projection. */
	float[] screen(float x, float y) {
		// The matrices are rebuilt first, so the projection uses the current zoom and angles.
		r.Camera.Update(gl);
		r.Camera.UpdateViewProjectionMatrix(gl, r.ZoomValueForRender);
		float[] m = r.Camera.ViewProjectionMatrix.f;
		// The matrix is column-major, so entries 0, 4 and 12 make clip x. Dividing by w gives
		// -1..1, and screen y is flipped because pixels grow downward. For example, (0, 0) maps to
		// 240, 328.
		float cx = x * m[0] + y * m[4] + m[12], cy = x * m[1] + y * m[5] + m[13], cw = x * m[3] + y * m[7] + m[15];
		return new float[] { (cx / cw + 1) * W / 2, (1 - cy / cw) * H / 2 };
	}

	/** The map point GLRenderer's tap picking finds under a screen pixel (layer units). */
	float[] pick(float[] s) {
		r.OriginalClickPoint = new PointF(s[0], s[1]);
		Point3F origin = new Point3F(), dir = new Point3F();
		// The ray is cut with a large triangle on z = 0. Points outside its legs of 20000 render
		// units fail the assertion, and dividing by the zoom gives layer units back.
		r.CalcPosAndDir(origin, dir);
		AtomicReference<Float> t = new AtomicReference<Float>(0f), u = new AtomicReference<Float>(0f), v = new AtomicReference<Float>(0f);
		assertTrue(r.rtIntersectRayTriangle_NonCull(dir, origin, new Point3F(0, 0, 0), new Point3F(20000, 0, 0), new Point3F(0, 20000, 0), t, u, v));
		Point3F hit = origin.add(dir.mul(t.get()));
		return new float[] { hit.x / r.ZoomValueForRender, hit.y / r.ZoomValueForRender };
	}

	void assertPicks(float x, float y) {
		float[] p = pick(screen(x, y));
		assertEquals(x, p[0], 0.05f);
		assertEquals(y, p[1], 0.05f);
	}

	@Test
	public void cameraPutsMapPointsWhereTapPickingFindsThem() {
		// flat, turned and scaled: the orbited point (view corner + half the view) is the centre
		r.ZoomValueForRender = 1.5f;
		r.Camera.AngleX = 0.6f;
		// PointPosition is the view's corner in render units, so the centre in layer units is
		// (corner + half the view) / 1.5.
		PointF c = new PointF((r.Camera.PointPosition.x + W / 2f) / 1.5f, (r.Camera.PointPosition.y + H / 2f) / 1.5f);
		float[] s = screen(c.x, c.y);
		assertEquals(W / 2f, s[0], 0.05f);
		assertEquals(H / 2f, s[1], 0.05f);
		assertPicks(c.x + 90, c.y - 140);
		// GL reads the matrices from each buffer's position: the projection, then the view
		List<FloatBuffer> loads = new ArrayList<FloatBuffer>();
		for (Object[] call : calls)
			if (call[0].equals("glLoadMatrixf"))
				loads.add((FloatBuffer) ((Object[]) call[1])[0]);
		// Each frame loads the projection, then the view, so the last two loads are those.
		FloatBuffer projection = loads.get(loads.size() - 2), view = loads.get(loads.size() - 1);
		assertEquals(16, projection.remaining());
		// Read from the buffer's position, which need not be 0.
		assertEquals(r.Camera.ProjectionMatrix.f[0], projection.get(projection.position()), 0);
		assertEquals(16, view.remaining());
		assertEquals(r.Camera.ViewMatrix.f[12], view.get(view.position() + 12), 0);

		// tilted and turned as at zoom 8: the ray through the centre still meets the orbited point
		r.ZoomValueForRender = 1.0f;
		r.Camera.AngleY = 0.9f;
		r.Camera.AngleX = -2.0f;
		c = new PointF(r.Camera.PointPosition.x + W / 2f, r.Camera.PointPosition.y + H / 2f);
		assertPicks(c.x, c.y);
		s = screen(c.x, c.y);
		assertEquals(W / 2f, s[0], 0.05f);
		assertEquals(H / 2f, s[1], 0.05f);
		assertPicks(c.x - 120, c.y + 75);
		// a point beyond the orbited one along the tilt lies higher on the screen
		float[] far = screen(c.x - 300 * (float) Math.sin(2.0), c.y - 300 * (float) Math.cos(2.0));
		assertTrue(far[1] < H / 2f);
	}

	@Test
	public void tileBlobFillsSegmentAndLayers() {
		// Loads the textures, so the font and the bus stop mark exist below.
		r.onSurfaceCreated(gl, null);
		assertEquals(512f, r.FontTexture.size.x, 0);
		assertEquals(256f, r.FontTexture.size.y, 0);
		r.Camera.Update(gl);
		r.Camera.UpdateViewProjectionMatrix(gl, r.ZoomValueForRender);
		// Cleared so the counts below see only DrawSegment's calls.
		calls.clear();

		MapSegmentGL seg = r.DrawSegment(gl, 1500, 2500);
		assertNotNull(seg);
		// Segments are keyed by tile position, then zoom.
		assertSame(seg, r.mSegments.get("34-1"));
		assertEquals(3, seg.StaticData.size());
		MapLayer mesh = seg.StaticData.get(0), rail = seg.StaticData.get(1), road = seg.StaticData.get(2);
		assertEquals(3, mesh.StaticCount);
		assertEquals(36, mesh.StaticVerts.capacity());
		assertEquals(2, rail.LineCount);
		// 12 units cut into 5-unit dashes, every other one drawn: 0-5 and 10-12
		assertEquals(4, rail.TrainCount);
		// Byte 24 is the third vertex's x: the second dash starts at 1300 + 10 = 1310.
		assertEquals(1310f, rail.TrainVerts.getFloat(24), 0);
		assertSame(road, seg.RoadLayer);
		assertEquals(2, road.LineCount);
		assertEquals(9, seg.roads.get(0).RoadGroupId);
		assertEquals(1, seg.stations.size());
		assertEquals(6, seg.HouseIndexCount);
		assertEquals(4, seg.houses.get(42).PolyCount);
		// each layer drew itself: two triangle/line index draws plus the road, and the rail dashes
		assertEquals(3, count("glDrawElements"));
		assertEquals(1, count("glDrawArrays"));

		// the bus stop marker: a quad of the texture's size centred where MapSegmentGL puts it
		seg.draw(gl, 3);
		ByteBuffer quad = (ByteBuffer) last("glVertexPointer")[3];
		Texture2D mark = r.busmark;
		// The marker stands on the stop: its centre is half its height above 2310.
		float cx = 1210, cy = 2310 - mark.size.y / 2;
		assertEquals(cx - mark.size.x / 2, quad.getFloat(0), 0.01f);
		assertEquals(cy - mark.size.y / 2, quad.getFloat(4), 0.01f);
		// Bytes 0 and 4 hold one corner, and 36 and 40 the opposite one.
		assertEquals(cx + mark.size.x / 2, quad.getFloat(36), 0.01f);
		assertEquals(cy + mark.size.y / 2, quad.getFloat(40), 0.01f);
		assertEquals(mark.name, last("glBindTexture")[1]);
	}

	@Test
	public void mapViewHandsTouchesToTheOneRenderer() throws Exception {
		View firmInfo = new View(context);
		Map.mapViewer = Robolectric.buildActivity(Map.class).get();
		Map.mapViewer.FirmInfo = firmInfo;
		MapView view = new MapView(context, null);
		r.Camera.AngleX = 0.8f;
		float[] s0 = screen(1500, 2500);

		// a drag: the map point under the finger follows it, on a turned map too
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, s0[0], s0[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1020, MotionEvent.ACTION_MOVE, s0[0] + 40, s0[1] - 25, 0));
		// held still before it lifts: no inertia
		Thread.sleep(150);
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1040, MotionEvent.ACTION_UP, s0[0] + 40, s0[1] - 25, 0));
		assertFalse(r.NeedDecelerate);
		float[] s1 = screen(1500, 2500);
		assertEquals(s0[0] + 40, s1[0], 0.1f);
		assertEquals(s0[1] - 25, s1[1], 0.1f);

		// a tap picks (hiding the firm panel); a second one soon after is a double tap and zooms
		firmInfo.setVisibility(View.VISIBLE);
		view.dispatchTouchEvent(MotionEvent.obtain(2000, 2000, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(2000, 2050, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.INVISIBLE, firmInfo.getVisibility());
		assertFalse(r.AnimateZoom);
		// Down again 100 ms after the last lift, at the same spot: the zoom starts on this down,
		// not on its lift.
		view.dispatchTouchEvent(MotionEvent.obtain(2150, 2150, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertTrue(r.AnimateZoom);

	}

	@Test
	public void mapStartedWithoutMainFinishesAndIsDestroyed() {
		Main.cApplication = null;
		// Without Main, Map finishes during create, and destroy must still run cleanly.
		ActivityController<Map> map = Robolectric.buildActivity(Map.class).create();
		assertTrue(map.get().isFinishing());
		map.destroy();
	}

	int count(String name) {
		int n = 0;
		for (Object[] c : calls)
			if (c[0].equals(name))
				n++;
		return n;
	}

	Object[] last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--)
			if (calls.get(i)[0].equals(name))
				return (Object[]) calls.get(i)[1];
		// Returns the arguments of the most recent call with that name, or null when there was
		// none.
		return null;
	}
}
