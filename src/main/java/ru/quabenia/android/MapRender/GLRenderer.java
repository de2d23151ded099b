/*
 * Draws a tiled city map with OpenGL ES 1.x and turns touches into panning, pinch zoom, tilt and
 * map clicks. DrawSegment loads 512-unit tiles on demand from the MapTiles table, parses them into
 * direct byte buffers and caches them in mSegments under a "position-zoom" key; SegmentDeleteQueue
 * records load order so FreeSomeMemoryPlease can evict them. Each update call advances inertia and
 * the double-tap zoom animation, then draws the 5×5 tile grid around the camera in several passes,
 * followed by selected streets, routes, paths, markers, the GPS arrow, cameras and branches. The
 * touch handlers and the frame code synchronize on RenderSync. SetCity must run first: it fills
 * mSizes and, through SetZoom, sets CurrentZoomRect, and update returns early while that is null.
 */
package ru.quabenia.android.MapRender;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.Controllers.BranchController;
import ru.quabenia.android.Controllers.CameraController;
import ru.quabenia.android.Controllers.MapController;
import ru.quabenia.android.Controllers.TransportController;
import ru.quabenia.android.CustomItems.CameraItem;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.Main;
import ru.quabenia.android.Map;
import ru.quabenia.android.R;
import ru.quabenia.android.TransportView;
import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;

public class GLRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Set by the constructor to the most recently built renderer. updateBranchBuffers reads the
	 * camera's Right and Up vectors through it.
	 */
	public static GLRenderer 	MapViewGL = null;
	
	public Texture2D FontTexture;
	public Texture2D CameraTexture;
	public Texture2D FlagTexture;

	public GUIFont font;

	/**
	 * A column-major 4×4 matrix rebuilt in onSurfaceChanged. It maps pixel coordinates, with the
	 * origin at the top left and y pointing down, to clip space.
	 */
	FloatBuffer Matrix;

	/**
	 * Polylines added by ShowObject for a "route" item. They are drawn in update after
	 * RoadDataArray, and the colour set for index 0 stays current for the rest of the list.
	 */
	public ArrayList<RoadData> 		routes;
	/**
	 * Street geometry loaded by SelectStreet, one RoadData per RoadInfo row. It is drawn first in
	 * the overlay pass, under its own lock.
	 */
	public ArrayList<RoadData> 		RoadDataArray;
	/**
	 * Marker points for paths. The first entry gets a "first" sprite chosen by type, the last gets
	 * endMark, and middle entries of types 0, 1 and 3 get a "start" sprite.
	 */
	public ArrayList<station>  		pathsPoints;
	/**
	 * Polylines built by ShowPath and ShowPublicRoute. They are drawn with a wider line than
	 * routes.
	 */
	public ArrayList<RoadData> 		paths;
	/**
	 * The rectGL of the active zoom layer, taken from mSizes by SetZoom. Its width and height are
	 * in the layer's native units, and ZoomValue converts base coordinates into that layer.
	 */
	public rectGL 					CurrentZoomRect ;
	/**
	 * Set by a double tap. While it is set, update raises CurrentZoomValueForLayer every frame and
	 * all touch handlers return immediately.
	 */
	public boolean 					AnimateZoom; 
	/**
	 * The fractional scale inside the current layer, where 1.0 is the native size. When it passes
	 * 1 + ZoomValueForChangeLayer the next layer is loaded and it falls back to 1.
	 */
	public float 					CurrentZoomValueForLayer; 
	/**
	 * Below zoom 8 it equals CurrentZoomValueForLayer. At zoom 8 it is pinned to 1, and any
	 * further pinch goes into the camera tilt AngleY instead.
	 */
	public float 					ZoomValueForRender;
	/**
	 * SetCity sets this to 1, so a layer change happens when the in-layer scale reaches 2.
	 */
	public float 					ZoomValueForChangeLayer;
	public float 					GpsAnimTime;
	/**
	 * Stays at -1 until SetZoom assigns a layer. It is also part of every tile key.
	 */
	public int 						zoom = -1;
	public boolean 					IsMoving = false;
	public boolean 					IsZooming = false;
	/**
	 * Finger distance in pixels at the start of a pinch, or -1 when no pinch is in progress.
	 */
	public float 					touchesDistance = -1;
	/**
	 * The screen point kept fixed during a zoom. It is the touch or pinch centre, rotated by
	 * AngleX about the screen centre.
	 */
	public PointF 					ZoomPoint = new PointF();
	/**
	 * Seconds since inertia started. Decay only begins after 0.1 s.
	 */
	public float 					MovingTime;
	/**
	 * While dragging, this holds the timestamp of the last move in milliseconds. touchesEnded
	 * turns it into the gap between that move and the finger lift, and update uses that gap to
	 * scale the inertia speed.
	 */
	public long 					LastMoveTime;

	/**
	 * A house id waiting for its tile. SelectHouse sets it when the tile is not loaded yet, and
	 * DrawSegment resolves and clears it once a loaded tile holds that house.
	 */
	public int 						houseId;
	public house					SelectedHouse;
	public boolean					NeedDecelerate;
	/**
	 * The last one-finger drag delta in screen pixels. update keeps shifting the camera along it
	 * and shrinks it until both components are at most 0.3.
	 */
	public PointF 					DecelerationVector = new PointF();
	
	/**
	 * Houses currently highlighted, possibly from several tiles. FreeSomeMemoryPlease never evicts
	 * a current-zoom tile that owns one of them.
	 */
	public ArrayList<house> 		SelectedHouses;
	public ArrayList<SearchItem> 	SelectedBranches;
	/**
	 * One rectGL per MapInfo row, in ZoomNum order. Index zoom − StartZoom gives the layer, so the
	 * rows must be consecutive zooms starting at StartZoom.
	 */
	public ArrayList<rectGL> 		mSizes;
	public HashMap<String, MapSegmentGL> mSegments;
	/**
	 * Tiles in the order they were loaded. FreeSomeMemoryPlease scans it from the oldest entry.
	 */
	public ArrayList<MapSegmentGL> 		 SegmentDeleteQueue;

	public int						StartZoom;
	public 	ByteBuffer 				_camVerts = null;
	public 	ByteBuffer 				_camTextureCoords = null;
	public 	ByteBuffer 				_branchVerts = null;
	public 	ByteBuffer 				_branchTextureCoords = null;
	/**
	 * Bumped on each new house selection. A tile re-applies the group highlight when its
	 * LastCheckedHouseNum differs from this value, so that work runs at most once per tile per
	 * selection.
	 */
	public int						SelectedHouseCounter = 0;
	public boolean 					DrawAnimFlag;
	Context 						context;
	public 	_Camera 				Camera;

	/**
	 * The flag anchor in layer units. update multiplies it by ZoomValueForRender, and SetZoom
	 * rescales it when the layer changes.
	 */
	public	PointF _flagPoint = new PointF();
	/**
	 * The current height of the falling flag. ShowAnimFlag starts it at AnimationFlagHeight and
	 * update lowers it to 0.
	 */
	public 	float _flagOffsetY;

	/**
	 * Surface size in pixels. Both are zero until the first onSurfaceChanged call.
	 */
	public 	float _width,_height;
	public 	PointF p1 = new PointF(), p2 = new PointF();
	
	public int SelectedStation;
	
	/**
	 * Position in base map units. The arrow is drawn only when x is non-zero.
	 */
	public PointF GpsLocation = new PointF(0, 0);
	public PointF lastGpsLocation = new PointF(0, 0);
	public double GpsAngle = 0.0f;
	
	public GL10 glContext;
	
	// тут хранятся все обьекты, которые будут рисоваться
	public ArrayList<MapSegmentGL> drawedSegments = new ArrayList<MapSegmentGL>();
	
	//тут графика для маркеров остановок и маршрутов
	public Texture2D busmark;
	public Texture2D busmarkSelected;
	
	public Texture2D trammark;
	public Texture2D trammarkSelected;
	
	public Texture2D pam;
	public Texture2D myloc;
	
	public Texture2D busFirstMark;
	public Texture2D busStartMark;
	public Texture2D endMark;
	public Texture2D walkFirstMark;
	public Texture2D walkStartMark;
	public Texture2D startMark;
	public Texture2D metroStartMark;
	public Texture2D metroFirstMark;
	
	public Texture2D metromark;
	public Texture2D metromarkSelected;
	
	public Texture2D branchMarker;
	//нужно ли перестраивать буфер для ветки
	public boolean RecreateBranchBuffers; 
	//нужно ли перестраивать буфер для камеры
	public boolean RecreateCameraBuffers;
	//нужно ли обновлять буфер для ветки
	public boolean UpdateBranchBuffers;
	//нужно ли обновлять буфер для камеры
	public boolean UpdateCameraBuffers;
	
	// размер сегмента карты
	int MapSegmentSize = 512;
	/**
	 * The flag falls AnimationFlagHeight units in AnimationFlagTime seconds: 200 / 0.3 ≈ 667 units
	 * per second, or about 22 units per frame at 30 fps.
	 */
	float AnimationFlagTime = 0.3f;
	float AnimationFlagHeight = 200.0f;
	long lasttime = 0;
	
	/**
	 * The last screen position of each pointer, keyed by pointer id. touchesMoved computes drag
	 * deltas from it and then overwrites it.
	 */
	HashMap<Object, PointF> prevTouchcoords	= new HashMap<Object, PointF>();
	
	/**
	 * update, MapClick, touchesMoved, ShowPath and ShowPublicRoute all hold this lock, so camera
	 * and selection changes never interleave with a frame being drawn.
	 */
	public final Object RenderSync = new Object();
	/**
	 * A tap position shifted by the camera offset. The pick ray in CalcPosAndDir uses
	 * OriginalClickPoint, the raw screen position, instead.
	 */
	public PointF clickPoint = new PointF();
	public PointF OriginalClickPoint = new PointF();

	/**
	 * Only CPU-side state is created here. Textures need a GL context and are loaded in
	 * onSurfaceCreated.
	 */
	public GLRenderer(Context context2) 
	{
		context = context2;
		MapViewGL = this;
		font = new GUIFont(context2);
		NeedDecelerate = false;
		mSizes = new ArrayList<rectGL>();
		mSegments = new HashMap<String, MapSegmentGL>();
		SelectedHouses = new ArrayList<house>();
		SelectedBranches = new ArrayList<SearchItem>();
		SegmentDeleteQueue = new ArrayList<MapSegmentGL>();
		routes = new ArrayList<RoadData>();
		RoadDataArray = new ArrayList<RoadData>();
		pathsPoints = new ArrayList<station>();
		paths = new ArrayList<RoadData>();
		CurrentZoomRect = null;
		AnimateZoom = false;
		CurrentZoomValueForLayer = 1.0f;
		GpsAnimTime = 0.0f;
		zoom = -1;
		IsMoving = false;
		IsZooming = false;
		touchesDistance = -1;
		_camVerts = null;
		_camTextureCoords = null;
		_branchVerts = null;
		_branchTextureCoords = null;
		SelectedHouseCounter = 0;
		
		DrawAnimFlag = false;
		
		GpsLocation = new PointF(0, 0);
		lastGpsLocation = new PointF(0, 0);
		
		this.Camera = new _Camera();
	}

	/**
	 * Sets the fixed pipeline state once per surface: vertex arrays on, texture unit 0 enabled
	 * with modulate, unit 1 off, blending on, and depth test off by default. update switches the
	 * depth test on only around specific passes.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		this.glContext = gl;
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_FRONT);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glClientActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glActiveTexture(GL10.GL_TEXTURE1);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
				GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glEnable(GL10.GL_BLEND);
		// A source factor of ONE means colours are expected to be premultiplied by alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glDisable(GL10.GL_FOG);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LINE_SMOOTH);
		gl.glDisable(GL10.GL_POINT_SMOOTH);

		// Each Texture2D is built with this gl and context, so the textures belong to the current
		// surface's context and are reloaded whenever it is created again.
		FontTexture = new Texture2D(gl, context, R.drawable.font);
		CameraTexture = new Texture2D(gl, context, R.drawable.cameras);
		FlagTexture = new Texture2D(gl, context, R.drawable.flag);
		busmark = new Texture2D(gl, context, R.drawable.busstationun);
		busmarkSelected = new Texture2D(gl, context, R.drawable.busstation);
		trammark = new Texture2D(gl, context, R.drawable.tramstationun);
		trammarkSelected = new Texture2D(gl, context, R.drawable.tramstation);
		pam = new Texture2D(gl, context, R.drawable.pam);
		myloc = new Texture2D(gl, context, R.drawable.location);
		busFirstMark = new Texture2D(gl, context, R.drawable.busfirst);
		busStartMark = new Texture2D(gl, context, R.drawable.busstart);
		endMark = new Texture2D(gl, context, R.drawable.endpoint);
		walkFirstMark = new Texture2D(gl, context, R.drawable.firstpeshehod);
		walkStartMark = new Texture2D(gl, context, R.drawable.walkstart);
		startMark = new Texture2D(gl, context, R.drawable.startpoint);
		metroStartMark = new Texture2D(gl, context, R.drawable.metrostart);
		metroFirstMark = new Texture2D(gl, context, R.drawable.firstmetro);
		metromark = new Texture2D(gl, context, R.drawable.metrostationun);
		metromarkSelected = new Texture2D(gl, context, R.drawable.metrostation);
		
		branchMarker = new Texture2D(gl, context , R.drawable.branch_marker);
	} 

	@Override
	public void onDrawFrame(GL10 gl) {
		long timeNow = System.currentTimeMillis();
		// The first frame seeds lasttime, so its dt is 0. update clamps any larger step to 1/30 s.
		if(lasttime == 0)
		{
			lasttime = timeNow;
		}

		float dt = ((float)(timeNow - lasttime) / 1000.0f);

		this.update(gl, dt);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);		

		// Column-major orthographic matrix: x' = 2x/width − 1 and y' = 1 − 2y/height. For a width
		// of 480, x = 0 maps to −1 and x = 480 maps to +1.
		float[] vert = { 
			2.0f/width,0.0f,0.0f,0.0f,
			0.0f,-2.0f/height,0.0f,0.0f,
			0.0f,0.0f,1.0f,0.0f,
			-1.0f,1.0f,0.0f,1.0f};

		// Four bytes per float in native order, which is how GL expects to read the buffer.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vert.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		Matrix = vbb.asFloatBuffer();
		Matrix.put(vert);
		Matrix.position(0);
		
		boolean NeedChangePos = false;
		
		// A zero size means this is the first layout. SetPosition then ran before the size was
		// known, so it could not subtract half a screen.
		if( _width == 0 || _height == 0){
			NeedChangePos = true;
		}
		
		
		this._width = width;
		this._height = height;
		
		if(NeedChangePos){
			// Applies that missing half-screen shift. SetPosition(1000, 800) on a 480×800 surface
			// leaves the camera at (1000, 800), and this moves it to (760, 400).
			this.Camera.PointPosition.x -= width / 2.0f;
			this.Camera.PointPosition.y -= height / 2.0f;
		}
		
		this.Camera.UpdateMatrix(width, height);
	}

	/**
	 * Builds a tile key such as "20-5" for position 20 at zoom 5. mSegments, SelectHouse and
	 * eviction all use this key.
	 */
	String getSegmentKey(int position, int z) {
		return String.format("%d-%d", position, z);
	}

	/**
	 * Runs one frame under RenderSync: inertia, zoom animation, the tile passes, overlays, then
	 * markers. The dt passed in is in seconds.
	 */
	void update(GL10 gl, float dt) {
	
		synchronized (RenderSync)
		{
			if(CurrentZoomRect == null) return;
			
			if(dt > 1.0/30.0) dt = 1.0f/30.0f; // ограничиваем шаг времени (не меньше 30 fps)
			
			float oldZoomValue;
			
			if(NeedDecelerate){
				
				Log.e("123","need" +LastMoveTime );
				// используя скорость и время - смещаемся
				float GlobalSpeed = 0.7f;
				
				// The drag delta is rotated by AngleX into map axes and scaled by 0.7 ×
				// (LastMoveTime in s) / dt. For a delta of (10, 0), AngleX 0, a 50 ms gap and dt
				// 1/30, x falls by 0.7·10·0.05·30 = 10.5 per frame.
				Camera.PointPosition.x -= GlobalSpeed * (DecelerationVector.x * Math.cos(Camera.AngleX)  - DecelerationVector.y * Math.sin(Camera.AngleX)) * LastMoveTime/1000.0f/dt;
				Camera.PointPosition.y -= GlobalSpeed * (DecelerationVector.y * Math.cos(Camera.AngleX) + DecelerationVector.x * Math.sin(Camera.AngleX)) * LastMoveTime/1000.0f/dt;
				
				MovingTime += dt;
								
				// For the first 0.1 s the speed stays constant. After that each component loses
				// 15·dt of itself per frame, which is 50% at 30 fps, and is set to 0 instead if
				// the step would flip its sign.
				if(MovingTime > 0.1f)
				{
					float SpeedChange = 15.0f;
					if( (DecelerationVector.x < 0 && DecelerationVector.x - DecelerationVector.x*SpeedChange * dt > 0) || 
							(DecelerationVector.x > 0 && DecelerationVector.x - DecelerationVector.x*SpeedChange * dt < 0))
						DecelerationVector.x = 0;
						else DecelerationVector.x -= DecelerationVector.x*SpeedChange * dt;
						if( (DecelerationVector.y < 0 && DecelerationVector.y - DecelerationVector.y*SpeedChange * dt > 0) || 
							(DecelerationVector.y > 0 && DecelerationVector.y - DecelerationVector.y*SpeedChange * dt < 0) ) 
						DecelerationVector.y = 0;
						else DecelerationVector.y -= DecelerationVector.y*SpeedChange * dt;
				}
				if(Math.abs(DecelerationVector.x) <= 0.3f && Math.abs(DecelerationVector.y) <= 0.3f) NeedDecelerate = false;
				
				boolean boundX = false;
				boolean boundY = false;

				// Keeps the visible window inside the scaled layer, from [0, width·scale −
				// screen]. Inertia stops only once both axes have hit a bound.
				if(Camera.PointPosition.x + _width > CurrentZoomRect.width * CurrentZoomValueForLayer) 
				{
					Camera.PointPosition.x = CurrentZoomRect.width * CurrentZoomValueForLayer - _width;
					boundX = true;
				}
				else if(Camera.PointPosition.x < 0)
				{
					Camera.PointPosition.x = 0;
					boundX = true;
				}
				if(Camera.PointPosition.y + _height > CurrentZoomRect.height * CurrentZoomValueForLayer)
				{
					Camera.PointPosition.y = CurrentZoomRect.height * CurrentZoomValueForLayer - _height; 
					boundY = true;
				}
				else if(Camera.PointPosition.y < 0)
				{
					Camera.PointPosition.y = 0; 
					boundY = true;
				}
				

				// When the scaled layer is smaller than the screen on an axis, the map is centred
				// on that axis and the axis counts as bound.
				if(CurrentZoomRect.width * CurrentZoomValueForLayer < _width)
				{
					boundX = true; Camera.PointPosition.x = CurrentZoomRect.width * CurrentZoomValueForLayer/2 - _width/2;
				}
				if(CurrentZoomRect.height * CurrentZoomValueForLayer < _height)
				{
					boundY = true; Camera.PointPosition.y = CurrentZoomRect.height * CurrentZoomValueForLayer/2 - _height/2;
				}
				if(boundX && boundY){
					NeedDecelerate = false;
				}
				
			}
			
			
			// Double-tap zoom grows the scale by 6 per second, so going from 1 to 2 takes about
			// 1/6 s, roughly five frames at 30 fps. The marker buffers are flagged for rebuild
			// because their screen positions depend on the scale.
			if(AnimateZoom)
			{
				UpdateCameraBuffers = true;
				UpdateBranchBuffers = true;
				oldZoomValue = CurrentZoomValueForLayer;
				if(CurrentZoomValueForLayer < 1.0f + ZoomValueForChangeLayer) 
				{
					// увеличиваем индекс текущей карты 
					CurrentZoomValueForLayer += dt * 6.0f;
				}
				// если дошли до следующего уровня - создаем его 

				if(CurrentZoomValueForLayer >= 1.0f + ZoomValueForChangeLayer)
				{	
					// The flag is cleared before SetZoom so that touch input resumes as soon as
					// the new layer is active.
					AnimateZoom = false;
					SetZoom(zoom + 1);
				}
				// At zoom 8 the extra scale becomes a tilt of (scale − 1) × 0.9 while rendering
				// stays at 1. At the pinch cap of 2.57 this gives 1.413.
				if(zoom >= 8) 
				{
					ZoomValueForRender = 1.0f; 
					Camera.AngleY = (CurrentZoomValueForLayer - 1.0f) * 0.9f; 
				}
				else
				{	
					Camera.AngleY = 0;
					ZoomValueForRender = CurrentZoomValueForLayer;
				}

				// Keeps the map point under ZoomPoint in place: the camera point divided by the
				// old scale, times the new scale, minus ZoomPoint. With P = 100, Z = 240, old 1
				// and new 1.2, P becomes 340·1.2 − 240 = 168.
				Camera.PointPosition.x = (Camera.PointPosition.x + ZoomPoint.x)/oldZoomValue * CurrentZoomValueForLayer - ZoomPoint.x;
				Camera.PointPosition.y = (Camera.PointPosition.y + ZoomPoint.y)/oldZoomValue * CurrentZoomValueForLayer - ZoomPoint.y;
			}

			// Stores the camera in native layer units, dividing out the fractional scale, so a
			// saved position does not depend on the current zoom animation.
			Main.cApplication.DefaultPositionX = Camera.PointPosition.x/CurrentZoomValueForLayer;
			Main.cApplication.DefaultPositionY = Camera.PointPosition.y/CurrentZoomValueForLayer;

			if(IsZooming || IsMoving)
			{
				MapController.map.DeactivateSearch();
			}

			gl.glClearColor(0.9215f, 0.9019f, 0.8627f, 1.0f);
			
			// очищаем буфер
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
			
			// отключение массива текстурных координат 
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// включение массива цветов
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			// текстурирование выключено
			gl.glDisable(GL10.GL_TEXTURE_2D);
			
			// обновление камеры 
			Camera.Update(gl);

			// The scale is pushed on the GL matrix stack, and the camera matrices are updated for
			// the same value, so tile geometry in layer units lands at the zoomed size.
			gl.glPushMatrix(); // положить матрицу в стек
			{
				// зум для всего (линий и т.д.)
				gl.glScalef(ZoomValueForRender, ZoomValueForRender, 1.f);
				
				// обновляем матрицы проекции и отображения камеры
				Camera.UpdateViewProjectionMatrix(gl, ZoomValueForRender);

				// The camera offset in unscaled layer units. The tile loops below are centred on
				// it.
				int x = (int)(Camera.PointPosition.x / ZoomValueForRender);
				int y = (int)(Camera.PointPosition.y / ZoomValueForRender) ;
				
				// хранилище сегментов, которые нужно нарисовать
				drawedSegments.clear();
				
				// Visits a 5×5 grid of tile origins, from two tiles before to two tiles past the
				// camera on each axis. DrawSegment snaps each point to its tile and skips tiles
				// outside the layer or the frustum.
				for(int xx = x - MapSegmentSize * 2; xx <= MapSegmentSize * 2 + x; xx+=MapSegmentSize)
				{
					for(int yy = y - MapSegmentSize * 2; yy <= MapSegmentSize * 2 + y; yy+=MapSegmentSize)
					{
						// Tiles that DrawSegment loads or draws as pass 0 are collected here. Only
						// these tiles are drawn in the later passes, so the pass order is fixed by
						// the order of the code below.
						MapSegmentGL seg = DrawSegment( gl, xx, yy);
						
						if(seg != null)
							drawedSegments.add(seg);
					}
				}

				// включаем тест глубины
				gl.glEnable(GL10.GL_DEPTH_TEST);
				// рисуем полигоны домов
				for(MapSegmentGL seg : drawedSegments)
					seg.draw(gl, 1);

				// выключаем тест глубины 
				gl.glDisable(GL10.GL_DEPTH_TEST);
			}
			gl.glPopMatrix(); // этой функцией мы берем матрицу со стека и она становится актуальной

			// рисуем линии и растрассировки дорог.  
			gl.glPushMatrix();
			{
				gl.glScalef(ZoomValueForRender, ZoomValueForRender, 1.f);
				for(MapSegmentGL seg : drawedSegments)
					seg.draw(gl, 4);
			}
			gl.glPopMatrix();
			
			gl.glLineWidth(4.0f);
			// The colour array is turned off so that the glColor4f calls below colour the whole
			// line set.
			if(RoadDataArray.size() != 0 || routes.size() != 0 || paths.size() != 0)
			{
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				
				gl.glPushMatrix();
				{
					gl.glColor4f(0.8666667f, 0.33333334f, 0.33333334f, 1.0f);
					// Route and street coordinates are in base units. Dividing by the layer's
					// ZoomValue brings them into layer units, and then the render scale applies.
					// With ZoomValue 4 and a render scale of 1.5, the factor is 0.375.
					gl.glScalef(1 / CurrentZoomRect.ZoomValue * ZoomValueForRender, 1 / CurrentZoomRect.ZoomValue * ZoomValueForRender, 1.f);
					// SelectStreet fills RoadDataArray without RenderSync, so the list is locked
					// on itself while drawing.
					synchronized (RoadDataArray) 
					{
						for(RoadData road : RoadDataArray)
						{
							road.Render(gl);
						}
					}
					for(int i = 0; i < routes.size(); i++)
					{
						// Only index 0 sets the colour, and that colour stays in effect for every
						// later route and path in this pass.
						if(i == 0)
							gl.glColor4f(0.047058824f, 0.3137255f, 0.91764706f, 1.0f);
						routes.get(i).Render(gl);
					}
					gl.glLineWidth(5.0f); 
					for(int i = 0; i < paths.size(); i++)
					{
						if(i == 0)
							gl.glColor4f(0.047058824f, 0.3137255f, 0.91764706f, 1.0f);
						paths.get(i).Render(gl);
					}
					gl.glLineWidth(2.0f); 
					gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				}
				gl.glPopMatrix();
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			}
			
			// рисуем индекс поверх полигонов и трассировок
			gl.glPushMatrix();
			{
				gl.glScalef(ZoomValueForRender, ZoomValueForRender, 1.f);
				for(MapSegmentGL seg : drawedSegments)
					seg.draw(gl, 2);
			}
			gl.glPopMatrix();
			
				// отключаем массив цветов
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				// включаем текстурирование
				gl.glEnable(GL10.GL_TEXTURE_2D);
			
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
				// включаем тест глубины
				gl.glEnable(GL10.GL_DEPTH_TEST);
			
				for(MapSegmentGL seg : drawedSegments)
					seg.draw(gl, 3);
				
				// выключаем тест глубины
				gl.glDisable(GL10.GL_DEPTH_TEST);
			
				// включаем массив текстурных координат
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				// The flag drops linearly. Its offset shrinks by dt / 0.3 × 200, about 22 units
				// per frame at 30 fps, until it reaches 0, and the sprite is then drawn 21.5 units
				// above the anchor.
				if(DrawAnimFlag)
				{
					if(_flagOffsetY > 0)
						_flagOffsetY = Math.max(0, _flagOffsetY - dt/AnimationFlagTime*AnimationFlagHeight);
					
					PointF point = new PointF();
					
					float x = _flagPoint.x * ZoomValueForRender;
					float y= _flagPoint.y * ZoomValueForRender;
					
					point.x = x;
					point.y = y;
					
					FlagTexture.drawAtPointWithOffset(gl, point , 0.7f, true, -(_flagOffsetY + 21.5f));
					
				}
				// Station coordinates in base units become screen-scale positions by dividing by
				// ZoomValue and multiplying by CurrentZoomValueForLayer. Each sprite is raised by
				// a quarter of its height, and the "first" sprites are also moved 10 units to the
				// right.
				if(paths.size() != 0)
				{
					int num = 0;
						for(station st : pathsPoints)
						{
							if(num == 0)
							{
								if(st.type == 0)
								{
									walkFirstMark.drawAtPoint(gl, new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer + 10,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer - walkFirstMark.size.y/4), 0.5f);
								}
								else if(st.type == 1)
								{
									busFirstMark.drawAtPoint(gl, new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer + 10,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer - busFirstMark.size.y/4), 0.5f);
								}
								else if(st.type == 3)
								{
									metroFirstMark.drawAtPoint(gl, new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer + 10,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer- metroFirstMark.size.y/4), 0.5f);
								}
								else if(st.type == 5)
								{
									startMark.drawAtPoint(gl,  new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer - startMark.size.y/4), 0.5f);
								}
							}
							else if(num == pathsPoints.size()-1)
							{
								// Whatever its type, the last point always gets endMark.
								endMark.drawAtPoint(gl, new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer- endMark.size.y/4), 0.5f);
							}
							else
							{
								if(st.type == 0)
								{
									walkStartMark.drawAtPoint(gl,new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer- walkStartMark.size.y/4), 0.5f);
								}
								else if(st.type == 1)
								{
									busStartMark.drawAtPoint(gl,new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer- busStartMark.size.y/4), 0.5f);
								}
								
								else if(st.type == 3)
								{
									metroStartMark.drawAtPoint(gl,new PointF(st.x/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer,st.y/CurrentZoomRect.ZoomValue * CurrentZoomValueForLayer- metroStartMark.size.y/4), 0.5f);
								}
							}
							num++;
						}
				}
				// The arrow is placed by converting base units to layer units and applying the
				// render scale. It is nudged by a quarter of the texture width and 25 units up,
				// and rotated by GpsAngle.
				if(GpsLocation.x != 0)
				{
					myloc.drawAtPoint(gl, new PointF(((GpsLocation.x+myloc.width/4) / CurrentZoomRect.ZoomValue) * ZoomValueForRender,((GpsLocation.y-25.0f) / CurrentZoomRect.ZoomValue) * ZoomValueForRender), 0.5f, false, (float) GpsAngle);

				}
				// The compass is a UI view, so its angle is posted to the UI thread each frame.
				// AngleX in radians becomes degrees, using 3.14 for π, with the sign reversed.
				Map.mapViewer.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Map.mapViewer.Compas.angle = -Camera.AngleX * 180 / 3.14f;
						Map.mapViewer.Compas.invalidate();
					}
				});
			
			//Рисуем камеры
			if(CameraController.cam.CanDrawCameras)
			{
				// Rebuilding runs before updating: createCameraBuffers also refreshes the vertex
				// positions. Both flags are cleared by the methods that act on them.
				if(this.RecreateCameraBuffers) createCameraBuffers();
				if(this.UpdateCameraBuffers) updateCameraBuffers();
				drawCameras(gl);
			}
			
			//рисуем ветки
			if(BranchController.bran.CanDrawBranches)
			{
				if(this.RecreateBranchBuffers) createBranchBuffers();
				if(this.UpdateBranchBuffers) updateBranchBuffers();
				drawBranches(gl);
			}
		}
	}

	/**
	 * Loads the tile containing (pointX, pointY) at the current zoom if it is not cached, applies
	 * any pending highlight, then returns segment.draw(gl, 0). It returns null when there is no
	 * database, when the point lies outside the layer or the camera frustum, or when a query
	 * throws SQLiteException.
	 */
	MapSegmentGL DrawSegment(GL10 gl, int pointX, int pointY)
	{
		SQLiteDatabase db = ApplicationContext.getActiveDatabase();

		// Returning null here just leaves the tile undrawn for this frame.
		if(db == null) return null; // база может быть закрыта или удалена
		try
		{

			// Held for the whole load, so FreeSomeMemoryPlease, which locks the same map, cannot
			// evict or change entries mid-parse.
			synchronized(mSegments)
			{
	
				// Integer division snaps the point down to its tile origin: 1300 becomes 1024.
				// Negative points are rejected just below.
				int SegmentX = (pointX/MapSegmentSize) * MapSegmentSize;
				int SegmentY = (pointY/MapSegmentSize) * MapSegmentSize;
	
				if(pointX < 0 || pointY < 0 || SegmentX > CurrentZoomRect.width || SegmentY > CurrentZoomRect.height)
				{
					return null;
				}
				
				// если не в рамках камеры, то не рисуем
				if( !Camera.IsInFrustrum(SegmentX, 
										 SegmentX + MapSegmentSize, 
										 SegmentY, 
										 SegmentY + MapSegmentSize) )
					return null;
	
				//сегментная позиция (по одной координате)
				int position = (SegmentY / MapSegmentSize) * ((int)Math.ceil(CurrentZoomRect.width / MapSegmentSize)) + 
				(SegmentX / MapSegmentSize);
	
				//уникальный ключ сегмента
				String key = getSegmentKey(position, zoom);
	
				// The tile number is row × columns + column, where columns = ceil(layer width /
				// 512). For a width of 3000 there are 6 columns, so the tile at (1024, 1536) is
				// 3·6 + 2 = 20.
				MapSegmentGL segment = mSegments.get(key);
	
				// Проверяем сегмент в списке уже загруженных
				if(segment == null)
				{
	
					// A tile is cached and queued for eviction once its query runs. A tile with
					// no row stays cached and is never queried again while it remains in
					// mSegments; a failed query caches nothing.
		    		SQLiteCursor ar = db.query("SELECT HouseData, StaticData, RoadData FROM MapTiles WHERE zoom = ? AND pos = ?", zoom, position);
					// The tile is cached and queued before parsing, so a tile with no row is
					// remembered too and is not queried again.
					segment = new MapSegmentGL(this);
					segment.pos = position;
					segment.Zoom = zoom;
					segment.key = key;
					mSegments.put(key, segment);
					SegmentDeleteQueue.add(segment);

		    		if(ar.next())
		    		{
	    				// Only tiles that have a row get their collections. empty stays at its
	    				// default otherwise, and later code tests empty before touching houses.
	    				segment.empty = false;
	    				segment.houses = new HashMap<Object, house>();
	    				segment.GrHouses = new HashMap<Object, ArrayList<house>>();
	    				segment.roads = new ArrayList<road>();
	    				segment.stations = new ArrayList<station>();
	    				
	    				// Each of the three blobs may be null, and each section below is parsed
	    				// only when its blob is present. Native byte order is assumed for every
	    				// multi-byte value.
	    				ByteBuffer HouseData = ar.byteBufferValue("HouseData");
	    				if(HouseData != null){
	    					HouseData.order(ByteOrder.nativeOrder());
	    				}
	    				ByteBuffer StaticData = ar.byteBufferValue("StaticData");
	    				if(StaticData != null){
	    					StaticData.order(ByteOrder.nativeOrder());
	    				}
	    				ByteBuffer RoadData = ar.byteBufferValue("RoadData");
	    				if(RoadData != null){
	    					RoadData.order(ByteOrder.nativeOrder());
	    				}
	    				ar.dispose();
	    				
	    				// загружаем красные линии
	    				if(RoadData != null)
	    				{
	    					// Road block: an int byte length, then records made of an int RoadId,
	    					// a flag byte, an int group id if the flag is set, and shorts
	    					// LineOffset and LineCount. That is 9 or 13 bytes per record. The loop
	    					// reads until BytesRead equals the length exactly.
	    					int Len = RoadData.getInt();
	    					int BytesRead = 0;
	    					while(Len != BytesRead)
	    					{
	    						road NewRoad = new road();
	    						NewRoad.RoadId = RoadData.getInt();
	    						byte countExist = RoadData.get();
	    						BytesRead += 5;
	    						if(countExist != 0)
	    						{
	    							NewRoad.RoadGroupId = RoadData.getInt();
	    							BytesRead += 4;
	    						}
	     						NewRoad.LineOffset = RoadData.getShort();
			    				NewRoad.LineCount = RoadData.getShort();
			    				
			    				segment.roads.add(NewRoad);
			    				BytesRead += 4;
	    					}
	    					// Station block: an int byte length, then fixed 13-byte records
	    					// holding a type byte, an int guid and float x, y in base units.
	    					Len = RoadData.getInt();
	    					
	    					BytesRead = 0;
	    					while(Len != BytesRead)
	    					{
	    						station st = new station();
	    						st.type = RoadData.get();
	    						st.guid = RoadData.getInt();
	    						st.x = RoadData.getFloat();
	    						st.y = RoadData.getFloat();
	    						
	    						segment.stations.add(st);
	    						BytesRead += 13;
	    					}
	    				}
	    				
	    				// загружаем абстрактные тексты
	    				if(StaticData != null)
	    				{
		    				// Static text block: an int count, then per text float x, y, a short
		    				// length and that many UTF-8 bytes. A short angle follows only when
		    				// the length is non-zero.
		    				int TextStringsCount = StaticData.getInt();
		    				
		    				if(TextStringsCount != 0)
		    				{
			    				HashMap<Object, house> StaticText = new HashMap<Object, house>();
			    				
			    				for(int t = 0; t < TextStringsCount; t++)
			    				{
			    					house NewText = new house();
			    					NewText.Center.x = StaticData.getFloat();
			    					NewText.Center.y = StaticData.getFloat();
			    					short TextLen = StaticData.getShort();
			    					
			    					if(TextLen != 0)
			    					{
			    						byte[] TextBytes = new byte[TextLen];
			    						StaticData.get(TextBytes);
			    						
			    						try {
											NewText.Text = new String(TextBytes, "UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
			    						
			    						NewText.angle = StaticData.getShort();
			    						
			    						// The count is taken in chars, matching BuildTextBuffer,
			    						// which emits one quad per char.
			    						segment.StaticLetterCount += NewText.Text.length(); 
			    						
			    						StaticText.put(t, NewText);
			    					}
			    				}
			    				
			    				// Per letter there are 4 vertices of 20 bytes (x, y, z, u, v as
			    				// floats) and 6 short indices of 2 bytes each.
			    				segment.StaticText = ByteBuffer.allocateDirect(segment.StaticLetterCount * 4 * 20);
			    				segment.StaticText.order(ByteOrder.nativeOrder());
			    				
			    				segment.StaticTextIndices = ByteBuffer.allocateDirect(segment.StaticLetterCount * 6 * 2);
			    				segment.StaticTextIndices.order(ByteOrder.nativeOrder());
			    				
			    				BuildTextBuffer(StaticText, segment.StaticLetterCount, segment.StaticText, segment.StaticTextIndices);
		    				}
		    				
		    				// After the texts comes a byte layer count. The byte loop variable
		    				// matches the width of the count.
		    				byte LayerCount = StaticData.get();
		    			
		    				for(byte i = 0; i < LayerCount; i++)
		    				{
		    					MapLayer NewLayer = new MapLayer();
		    					
		    					NewLayer.type = StaticData.get();
		    					
		    					// A type 0 layer is a vertex blob followed by an index blob. Each
		    					// blob has an int byte length and is copied by slicing StaticData,
		    					// limiting the slice, and then moving StaticData past the copied
		    					// bytes by hand.
		    					if(NewLayer.type == 0)
		    					{
			    					int VertexLenght =  StaticData.getInt();
			    					NewLayer.StaticVerts = ByteBuffer.allocateDirect(VertexLenght);
			    					NewLayer.StaticVerts.order(ByteOrder.nativeOrder());
			    					ByteBuffer buff  = StaticData.slice();
			    					buff.limit( VertexLenght );
			    					NewLayer.StaticVerts.put(buff);
			    					NewLayer.StaticVerts.position(0);
			    					StaticData.position( StaticData.position() + VertexLenght);
			    					
			    					VertexLenght =  StaticData.getInt();
			    					// Both StaticCount and LineCount hold the number of short
			    					// indices, which is the byte length / 2.
			    					NewLayer.StaticCount = VertexLenght / 2;
			    					NewLayer.StaticIndices = ByteBuffer.allocateDirect(VertexLenght);
			    					NewLayer.StaticIndices.order(ByteOrder.nativeOrder());
			    					buff  = StaticData.slice();
			    					buff.limit( VertexLenght );
			    					NewLayer.StaticIndices.put(buff);
			    					NewLayer.StaticIndices.position(0);
			    					StaticData.position( StaticData.position() + VertexLenght);
		    					}
		    					else if(NewLayer.type == 1)
		    					{
		    						// A type 1 layer is a line layer with a LayerType byte.
		    						// LayerType 2 becomes the tile's RoadLayer, which MapClick
		    						// hit-tests against the roads list.
		    						NewLayer.LayerType = StaticData.get();
		    				
				    				
			    					int VertexLenght =  StaticData.getInt();
			    
			    					if(NewLayer.LayerType == 2)
			    						segment.RoadLayer = NewLayer;
			    					
			    					NewLayer.LineVerts = ByteBuffer.allocateDirect(VertexLenght);
			    					NewLayer.LineVerts.order(ByteOrder.nativeOrder());
			    					ByteBuffer buff  = StaticData.slice();
			    					buff.limit( VertexLenght );
			    					NewLayer.LineVerts.put(buff);
			    					NewLayer.LineVerts.position(0);
			    					StaticData.position( StaticData.position() + VertexLenght);
			    
			    					VertexLenght =  StaticData.getInt();
			    					NewLayer.LineCount = VertexLenght / 2;
			    					NewLayer.LineIndices = ByteBuffer.allocateDirect(VertexLenght);
			    					NewLayer.LineIndices.order(ByteOrder.nativeOrder());
			    					buff  = StaticData.slice();
			    					buff.limit( VertexLenght );
			    					NewLayer.LineIndices.put(buff);
			    					NewLayer.LineIndices.position(0);
			    					StaticData.position( StaticData.position() + VertexLenght);
			    
			    					// LayerType 1 lines are cut into alternating 5-unit dashes,
			    					// and only the non-black ones are kept in TrainPoints. A dash
			    					// cut off at a segment end carries its remaining length in
			    					// LenForPrev into the next segment if that segment starts
			    					// where the last one ended; otherwise the remainder is
			    					// dropped.
			    					if(NewLayer.LayerType == 1)
			    					{
			    						ArrayList<PointF> TrainPoints = new ArrayList<PointF>();
			    						
			    						boolean CurrentBlack = false;
			    						
			    						float LenForPrev = 0;
			    						int c = 0;
			    						
			    						short LastEnd = -1;
			    						
			    						for(c = 0; c < NewLayer.LineCount/2; c++)
			    						{
			    							// Line indices are short pairs, 4 bytes per segment.
			    							// Line vertices have a 12-byte stride, with x at
			    							// offset 0 and y at offset 4.
			    							short idx1 = NewLayer.LineIndices.getShort(c * 4);
			    							short idx2 = NewLayer.LineIndices.getShort(c * 4 + 2);
			    							
			    							PointF vStart = new PointF(NewLayer.LineVerts.getFloat(idx1 * 12), NewLayer.LineVerts.getFloat(idx1 * 12 + 4));
			    							PointF vEnd = new PointF(NewLayer.LineVerts.getFloat(idx2 * 12), NewLayer.LineVerts.getFloat(idx2 * 12 + 4));
			    							
			    							if(LastEnd != -1 && LastEnd != idx1)
			    								LenForPrev = 0;
			    								
			    							LastEnd = idx2;
			    							
			    							PointF diff = new PointF(vEnd.x - vStart.x, vEnd.y - vStart.y);
			    							float len = (float)Math.sqrt(diff.x * diff.x + diff.y * diff.y);
			    							diff.x /= len;
			    							diff.y /= len;
			    							
			    							boolean SkipLine = false;
			    							
			    							// This finishes the dash that was cut off at the
			    							// previous segment's end. If that remainder is longer
			    							// than this whole segment, the segment is consumed
			    							// (SkipLine) and the rest is carried on again.
			    							if(Math.abs(LenForPrev) > 0.01f)
			    							{
			    								PointF Start = new PointF(vStart.x,vStart.y);
			    								PointF End = new PointF(vStart.x + diff.x * LenForPrev ,vStart.y + diff.y * LenForPrev);
			    								
			    								if(LenForPrev > len) {
			    									End =  new PointF(vEnd.x ,vEnd.y);
			    									LenForPrev = LenForPrev - len;
			    									SkipLine = true;
			    								}
			    								if(!CurrentBlack)
			    								{
			    									TrainPoints.add(new PointF(Start.x, Start.y));
			    									TrainPoints.add(new PointF(End.x, End.y));
			    								}
			    								if(!SkipLine){
			    									len -= LenForPrev;
			    									
			    									vStart.x += diff.x * LenForPrev;
			    									vStart.y += diff.y * LenForPrev;
			    									
			    									if(CurrentBlack) CurrentBlack = false;
			    									else CurrentBlack = true;
			    									LenForPrev = 0;
			    								}
			    							}
			    							
			    							// режем линию на штрихи по 5 единиц
			    							if(!SkipLine)
			    								for(float q = 0; q < (float)Math.ceil(len/5.0f); q++)
			    								{
			    									// Example on a new 12-unit segment: q=0 keeps [0, 5]
			    									// and switches to black; q=1 drops [5, 10] and
			    									// switches back; q=2 reaches 15 > 12, so the dash
			    									// ends at the vertex, 3 units carry over still in
			    									// the kept state, and the loop breaks.
			    									PointF Start = new PointF(vStart.x + diff.x * q * 5.0f,vStart.y + diff.y * q * 5.0f);
			    									PointF End = new PointF(vStart.x + diff.x * (1.0f + q) * 5.0f ,vStart.y + diff.y * (1.0f + q) * 5.0f);
			    									
			    									float  len2 = (float)Math.sqrt((End.x - vStart.x) * (End.x - vStart.x) + (End.y - vStart.y) * (End.y - vStart.y)); 
			    									
			    									if(len2 > len)  {
			    										End = new PointF(vEnd.x ,vEnd.y);
			    										LenForPrev = len2 - len;
			    									}
			    									
			    									if(!CurrentBlack)
				    								{
			    										TrainPoints.add(new PointF(Start.x, Start.y));
			    										TrainPoints.add(new PointF(End.x, End.y));
			    									}
			    									
			    									if(Math.abs(LenForPrev) > 0.01f){
				    									break;
				    								}
												     
			    									if(CurrentBlack) CurrentBlack = false;
			    									else CurrentBlack = true;
			    								}
			    						}
			    							
			    						// Twelve bytes per point: float x and y plus four colour
			    						// bytes of 0xFF. TrainCount counts points, two per dash.
			    						NewLayer.TrainVerts = ByteBuffer.allocateDirect(TrainPoints.size() * 12);
				    					NewLayer.TrainVerts.order(ByteOrder.nativeOrder());

				    					NewLayer.TrainCount = TrainPoints.size();
				    					
				    					NewLayer.TrainVerts.position(0);
				    					
				    					for(int d = 0; d < NewLayer.TrainCount/2; d++)
				    					{
				    						NewLayer.TrainVerts.putFloat(TrainPoints.get(d*2).x);
				    						NewLayer.TrainVerts.putFloat(TrainPoints.get(d*2).y);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    						NewLayer.TrainVerts.put((byte)0xFF);

				    						NewLayer.TrainVerts.putFloat(TrainPoints.get(d*2+1).x);
				    						NewLayer.TrainVerts.putFloat(TrainPoints.get(d*2+1).y);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    						NewLayer.TrainVerts.put((byte)0xFF);
				    					}
			    					}
		    					}
		    					
		    					if(segment.StaticData == null)
		    						segment.StaticData = new ArrayList<MapLayer>();
		    					
		    					segment.StaticData.add(NewLayer);
		    				}
	    				}
	    				
	    				// House block: an int vertex byte length, then the vertices, then an int
	    				// index byte length and the indices, then a short house count and the
	    				// house records.
	    				if(HouseData != null)
	    				{
	    					segment.pointCount = 0;
		    				
		    				int buflen = HouseData.getInt();

	    					// Below zoom 8 the vertices are 2D, 8 bytes per point, and the colour
	    					// buffer gets 4 bytes per point (length / 2). From zoom 8 up they are
	    					// 3D, 12 bytes per point.
	    					if(segment.Zoom < 8)
	    					{
			    				segment.HouseVerts = ByteBuffer.allocateDirect(buflen);
			    				segment.HouseVerts.order(ByteOrder.nativeOrder());
			    				ByteBuffer buff  = HouseData.slice();
			    				buff.limit( buflen );
			    				segment.HouseVerts.put(buff);
			    				segment.HouseVerts.position(0);
			    				HouseData.position( HouseData.position() + buflen);
								segment.HouseColor = ByteBuffer.allocateDirect(buflen / 2);
								segment.HouseColor.order(ByteOrder.nativeOrder());
	    					}
	    					else
	    					{
	    						// In 3D the vertex buffer is allocated twice as large as the file
	    						// data. The upper half receives the ground copies, and the colour
	    						// buffer gets 8 bytes per point, covering tops and bases.
	    						segment.pointCount = buflen / 12;
	    						
	    						segment.HouseVerts3D = ByteBuffer.allocateDirect(segment.pointCount * 2 * 12);
	    						segment.HouseVerts3D.order(ByteOrder.nativeOrder());
	    						
	    						ByteBuffer buff  = HouseData.slice();
	    						buff.limit( buflen );
	    						segment.HouseVerts3D.put(buff);
	    						segment.HouseVerts3D.position(0);
			    				HouseData.position( HouseData.position() + buflen);
								segment.HouseColor = ByteBuffer.allocateDirect(segment.pointCount * 8);
								segment.HouseColor.order(ByteOrder.nativeOrder());
								
								// копируем точки в конец массива с нулевой высотой (основания стенок)
								segment.HouseLineIdx = ByteBuffer.allocateDirect(segment.pointCount * 6 * 2);
								// The line index buffer holds three regions of pointCount × 2
								// shorts: top edges at offset 0, vertical edges at pointCount × 2,
								// and base edges at pointCount × 4.
								segment.HouseLineIdx.order(ByteOrder.nativeOrder());
								
								for(int seg = 0; seg < segment.pointCount; seg++)
								{
									segment.HouseVerts3D.putFloat((segment.pointCount + seg) * 12,   segment.HouseVerts3D.getFloat(seg * 12));
									segment.HouseVerts3D.putFloat((segment.pointCount + seg) * 12+4, segment.HouseVerts3D.getFloat(seg * 12+4));
									segment.HouseVerts3D.putFloat((segment.pointCount + seg) * 12+8, 0.f);
								}
	    					}

	    					// загружаем индексный буфер
							buflen = HouseData.getInt();
		    				// The index count is the file's triangle indices plus, in 3D, 6 wall
		    				// indices per point appended after them. With 300 file indices and 100
		    				// points, that makes 900 indices.
		    				int indexCount = buflen / 2;
		    				
		    				segment.HouseIndexCount = ((segment.HouseVerts3D != null)?(segment.pointCount * 6):0) + indexCount; 
		    				
		    				segment.indices = ByteBuffer.allocateDirect(segment.HouseIndexCount * 2);
		    				segment.indices.order(ByteOrder.nativeOrder());
		    				ByteBuffer buff  = HouseData.slice();
		    				buff.limit( buflen );
		    				segment.indices.put(buff);
		    				segment.indices.position(0);
		    				HouseData.position( HouseData.position() +  buflen);
	
		    				// Each house record holds an int PolyOffset, an int PolyCount, 3
		    				// colour bytes and a text flag byte. If the flag is set it is followed
		    				// by an int houseId, a group flag byte with an optional int group id,
		    				// a short text length, and if that length is non-zero the UTF-8 text
		    				// and float x, y for the centre.
		    				short count = HouseData.getShort();
	
		    				int posp = 0;
	
		    				for(int h = 0; h < count; h++)
		    				{
		    					house NewHouse = new house();
		    					NewHouse.PolyOffset = HouseData.getInt();
		    					NewHouse.PolyCount = HouseData.getInt();
		    					NewHouse.HouseColor[0] = HouseData.get();
		    					NewHouse.HouseColor[1] = HouseData.get();
		    					NewHouse.HouseColor[2] = HouseData.get();
	
		    					byte TextExist = HouseData.get();
	
		    					NewHouse.ParentSegment = segment;
	
		    					if(TextExist != 0)
		    					{
		    						NewHouse.houseId = HouseData.getInt();

			    					byte countExist = HouseData.get();
		    						if(countExist != 0)
		    						{
		    							NewHouse.houseGroupId = HouseData.getInt();
			    						ArrayList<house> grArr = segment.GrHouses.get(NewHouse.houseGroupId);
			    						if(grArr == null)
			    						{
			    							grArr = new ArrayList<house>();
			    							segment.GrHouses.put(NewHouse.houseGroupId, grArr);
			    						}
			    						grArr.add(NewHouse);
		    						}
			    					short TextLen = HouseData.getShort();
	
			    					if(TextLen != 0)
			    					{
								    	byte[] TextBytes = new byte[TextLen];
								    	HouseData.get(TextBytes);
								    	try {
											NewHouse.Text = new String(TextBytes, "UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
								    	segment.LetterCount += NewHouse.Text.length(); 
								    
								    	NewHouse.Center.x = HouseData.getFloat();
								    	NewHouse.Center.y = HouseData.getFloat();
			    					}
		    					}
	
		    					// Houses with id 0 stay out of the houses map, so they can never
		    					// be selected or found by MapClick.
		    					if(NewHouse.houseId != 0)
		    						segment.houses.put(NewHouse.houseId, NewHouse);
	
		    					// Every point of the house outline gets the house colour in RGBA,
		    					// with alpha fixed at 0xFF. In 3D the matching base point,
		    					// pointCount entries later, gets the same colour.
		    					for(int i = NewHouse.PolyOffset; i < NewHouse.PolyOffset + NewHouse.PolyCount; i++)
		    					{
		    						// выставляем цвет основе дома (верхушке)
									segment.HouseColor.put(i * 4,	   NewHouse.HouseColor[0]);
									segment.HouseColor.put(i * 4 + 1,  NewHouse.HouseColor[1]);
									segment.HouseColor.put(i * 4 + 2,  NewHouse.HouseColor[2]);
									segment.HouseColor.put(i * 4 + 3,  (byte)0xFF);
									
									if(segment.HouseVerts3D != null)
									{
										// выставляем цвет основанию стенок
										segment.HouseColor.put(segment.pointCount * 4 + i * 4,	  NewHouse.HouseColor[0]);
										segment.HouseColor.put(segment.pointCount * 4 + i * 4 + 1,NewHouse.HouseColor[1]);
										segment.HouseColor.put(segment.pointCount * 4 + i * 4 + 2,NewHouse.HouseColor[2]);
										segment.HouseColor.put(segment.pointCount * 4 + i * 4 + 3,(byte)0xFF);
				
										// строим полигоны для стенок
										if(i != NewHouse.PolyOffset + NewHouse.PolyCount - 1)
										{
											// Вставляем индексы стен
											segment.indices.putShort((posp * 6 + indexCount + 0) * 2, (short)(i));
											// Two wall triangles per outline edge: (i, i+1, base
											// i) and (base i, base i+1, i+1). With pointCount 100
											// and edge 10–11 these are (10, 11, 110) and (110,
											// 111, 11).
											segment.indices.putShort((posp * 6 + indexCount + 1) * 2, (short)(i+1));
											segment.indices.putShort((posp * 6 + indexCount + 2) * 2, (short)(segment.pointCount + i));
											
											segment.indices.putShort((posp * 6 + indexCount + 3) * 2, (short)(segment.pointCount + i));
											segment.indices.putShort((posp * 6 + indexCount + 4) * 2, (short)(i + 1 + segment.pointCount));
											segment.indices.putShort((posp * 6 + indexCount + 5) * 2, (short)(i + 1));
											
											// Вставляем индексы линии
											
											segment.HouseLineIdx.putShort((posp*2+0) * 2, (short)(i));
											segment.HouseLineIdx.putShort((posp*2+1) * 2, (short)(i+1));
											
											segment.HouseLineIdx.putShort((segment.pointCount * 4 + posp*2+0) * 2, (short)(segment.pointCount + i));
											segment.HouseLineIdx.putShort((segment.pointCount * 4 + posp*2+1) * 2, (short)(i + 1 + segment.pointCount));
										}
										else
										{
										
											// Вставляем индексы стен
											segment.indices.putShort((posp * 6 + indexCount + 0) * 2, (short)(i));
											// The last edge of the outline closes back to
											// PolyOffset, so a house with points 10..13 also gets
											// a wall 13–10.
											segment.indices.putShort((posp * 6 + indexCount + 1) * 2, (short)(NewHouse.PolyOffset));
											segment.indices.putShort((posp * 6 + indexCount + 2) * 2, (short)(segment.pointCount + i));
											
											segment.indices.putShort((posp * 6 + indexCount + 3) * 2, (short)(segment.pointCount + i));
											segment.indices.putShort((posp * 6 + indexCount + 4) * 2, (short)(NewHouse.PolyOffset + segment.pointCount));
											segment.indices.putShort((posp * 6 + indexCount + 5) * 2, (short)(NewHouse.PolyOffset));
											
											segment.HouseLineIdx.putShort((posp*2+0) * 2, (short)(i));
											segment.HouseLineIdx.putShort((posp*2+1) * 2, (short)(NewHouse.PolyOffset));
											
											segment.HouseLineIdx.putShort((segment.pointCount * 4 + posp*2+0) * 2, (short)(segment.pointCount + i));
											segment.HouseLineIdx.putShort((segment.pointCount * 4 + posp*2+1) * 2, (short)(NewHouse.PolyOffset + segment.pointCount));
										}
										
										segment.HouseLineIdx.putShort((segment.pointCount * 2 + posp*2+0) * 2, (short)(i));
										segment.HouseLineIdx.putShort((segment.pointCount * 2 + posp*2+1) * 2, (short)(segment.pointCount + i));
										
										// posp counts walls across every house in the tile, so the
										// walls are laid out after the file indices in house
										// order.
										posp++;
									}
		    					}
		    				}
	
		    				// инициализируем буферы для текста
		    				if(segment.LetterCount != 0)
		    				{
			    				// Text buffers are allocated only when some house has a label, so
			    				// TextVerts stays null for tiles without labels.
			    				segment.TextVerts = ByteBuffer.allocateDirect(segment.LetterCount * 4 * 20);
			    				segment.TextVerts.order(ByteOrder.nativeOrder());
			    				segment.TextIndices = ByteBuffer.allocateDirect(segment.LetterCount * 6 * 2 ); // 6 индексов по 2 байта на букву
			    				segment.TextIndices.order(ByteOrder.nativeOrder());
			    				BuildTextBuffer(segment.houses, segment.LetterCount, segment.TextVerts, segment.TextIndices);
		    				}
	    				}
		    		}
		    		else
		    			ar.dispose();
		    		
				} // if segment == null

				// Resolves a selection deferred by SelectHouse once a loaded tile contains the
				// house. Clearing houseId stops the other tiles from looking it up.
				if(houseId != 0 && segment.houses!=null)
				{
		    		SelectedHouse = segment.houses.get(houseId);
		    		
		    		if(SelectedHouse != null) houseId  = 0;
				}

				// Highlights the selected house and its group members in this tile. The contains
				// checks prevent duplicates, and LastCheckedHouseNum makes this run once per tile
				// per selection.
				if(SelectedHouse != null && segment != null && segment.empty == false && segment.houses.size() != 0 && segment.LastCheckedHouseNum != SelectedHouseCounter)
				{
					house h = segment.houses.get(SelectedHouse.houseId);
					if(h != null && !SelectedHouses.contains(h))
					{
	    		    	ApplyColorToHouse(h, true);
	    		    	SelectedHouses.add(h);
					}
					if(SelectedHouse.houseGroupId != 0)
					{
		    		    ArrayList<house> grArr = segment.GrHouses.get(SelectedHouse.houseGroupId);
		    		    if(grArr != null){
			    		    for(house ho : grArr)
			    		    {
			    		    	if(!SelectedHouses.contains(ho))
			    		    	{
			    		    		ApplyColorToHouse(ho, true);
			    		    		SelectedHouses.add(ho);
			    		    	}
			    		    }
		    		    }
					}
					
	    		    segment.LastCheckedHouseNum = SelectedHouseCounter;
				}
				
				// The tile is drawn as pass 0 here, and what draw returns is what update collects
				// for the later passes.
				return segment.draw(gl, 0);
			}
			
		}
		catch(SQLiteException e) 
		{
			return null;
		}
	}

	/**
	 * Writes one textured quad per character, with 4 vertices of x, y, z, u and v and 6 short
	 * indices, then shifts each label so its computed centre lands on the house Center. The vertex
	 * and index buffers must start at position 0, because the shifting step reads back by absolute
	 * offset.
	 */
	void BuildTextBuffer(HashMap<Object, house> houses, int LetterCount, ByteBuffer vertex, ByteBuffer index)
	{
		int LetterNum = 0;
		// Glyph sizes from the font are scaled to a 12-unit text height. A FontSize of 24 gives a
		// factor of 0.5.
		float SizeFactor = 12.0f/font.FontSize;

		for(house ho : houses.values())
		{
			if(ho == null || ho.Text == null || ho.Text.length() == 0) continue;
			float heightHouse = 0;
			int StartLetterNum = LetterNum;
			// In 3D tiles the label sits just below the roof height of the house's first outline
			// point. For other houses it stays at z = 0.
			if(ho.ParentSegment != null && ho.ParentSegment.HouseVerts3D != null)
				heightHouse = ho.ParentSegment.HouseVerts3D.getFloat(ho.PolyOffset * 12 + 8) - 1.f;

			float width = 0.0f;
			float height = 0.0f;
			float XPos = 0.0f;
			float YPos = 0.0f;
			PointF[] Corners = new PointF[4];
			
			for(int a = 0; a < ho.Text.length(); a++)
			{
				// The rectangle from GetLetter is used as an atlas position in left/top and a
				// glyph size in right/bottom, so the quad is x..x+w by y..y+h in texture space.
				RectF LetterNew = font.GetLetter(ho.Text.charAt(a));
				RectF Letter = new RectF(LetterNew.left,LetterNew.top,LetterNew.right,LetterNew.bottom);

				// Texture coordinates are normalized by 512 and 256, the atlas size these
				// divisions assume.
				float x = Letter.left / 512.0f;
				float y = Letter.top / 256.0f;
				float w = Letter.right / 512.0f;
				float h = Letter.bottom / 256.0f;

				Letter.left = Letter.left * SizeFactor;
				Letter.top = Letter.top * SizeFactor;
				Letter.right = Letter.right * SizeFactor;
				Letter.bottom = Letter.bottom * SizeFactor;

				if(ho.angle != 0)
		        {
					// The corners are rotated about the label's origin by angle degrees, using
					// 3.14 for π, which lets street labels follow the street direction.
					float rad =  ((float)ho.angle) * (3.14f / 180.0f);

		            float x1 = (float) (XPos * Math.cos(rad) - YPos * Math.sin(rad));
		            float y1 = (float) (YPos * Math.cos(rad) + XPos * Math.sin(rad));

		            float x2 = (float) (XPos * Math.cos(rad) - (Letter.bottom + YPos) * Math.sin(rad));
		            float y2 = (float) ((Letter.bottom + YPos) * Math.cos(rad) + XPos * Math.sin(rad));

		            float x3 = (float) ((Letter.right + XPos) * Math.cos(rad) - YPos * Math.sin(rad));
		            float y3 = (float) (YPos * Math.cos(rad) + (Letter.right + XPos) * Math.sin(rad));

		            float x4 = (float) ((Letter.right + XPos) * Math.cos(rad) - (Letter.bottom + YPos) * Math.sin(rad));
		            float y4 = (float) ((Letter.bottom + YPos) * Math.cos(rad) + (Letter.right + XPos) * Math.sin(rad));

		            vertex.putFloat(x1);
            		vertex.putFloat(y1);
            		vertex.putFloat(heightHouse);
            		vertex.putFloat(x);
            		vertex.putFloat(y);

            		vertex.putFloat(x2);
            		vertex.putFloat(y2);
            		vertex.putFloat(heightHouse);
            		vertex.putFloat(x);
            		vertex.putFloat(y +h);

            		vertex.putFloat(x3);
            		vertex.putFloat(y3);
            		vertex.putFloat(heightHouse);
            		vertex.putFloat(x + w);
            		vertex.putFloat(y);

            		vertex.putFloat(x4);
            		vertex.putFloat(y4);
            		vertex.putFloat(heightHouse);
            		vertex.putFloat(x + w);
            		vertex.putFloat(y + h);
            		
            		// For rotated text the centre is the average of the outer four corners: the
            		// left corners of the first letter and the right corners of the last.
            		if(a == 0)
            		{
            			Corners[0] = new PointF(x1, y1);
            			Corners[1] = new PointF(x2, y2);
            		}
            		else if(a == ho.Text.length() - 1)
            		{
            			Corners[2] = new PointF(x3, y3);
            			Corners[3] = new PointF(x4, y4);
            			
            			width =  (Corners[0].x + Corners[1].x + Corners[2].x + Corners[3].x) / 4.0f;
            			height =  (Corners[0].y + Corners[1].y + Corners[2].y + Corners[3].y) / 4.0f;
            		}
		       	}
				else
				{
					
					vertex.putFloat(XPos);
					vertex.putFloat(YPos);
					vertex.putFloat(heightHouse);
					vertex.putFloat(x);
					vertex.putFloat(y);
	
					vertex.putFloat(XPos);
					vertex.putFloat((Letter.bottom) + YPos);
					vertex.putFloat(heightHouse);
					vertex.putFloat(x);
					vertex.putFloat(y + h);
	
					vertex.putFloat((Letter.right) + XPos);
					vertex.putFloat(YPos);
					vertex.putFloat(heightHouse);
					vertex.putFloat(x + w);
					vertex.putFloat(y);
	
					vertex.putFloat((Letter.right) + XPos);
					vertex.putFloat((Letter.bottom) + YPos);
					vertex.putFloat(heightHouse);
					vertex.putFloat(x + w);
					vertex.putFloat(y + h);
					
					// For straight text the centre offset is half the total advance. Advances of
					// 10 and 8 give 9. The vertical offset is fixed at 6, half of the 12-unit
					// height.
					width += Letter.right / 2;
					
					height = 6;
				}

				// Two triangles per quad, (0, 2, 1) and (1, 2, 3), over the four vertices written
				// above.
				index.putShort(( (short)(LetterNum * 4 + 0) ));
				index.putShort(( (short)(LetterNum * 4 + 2) ));
				index.putShort(( (short)(LetterNum * 4 + 1) ));

				index.putShort(( (short)(LetterNum * 4 + 1) ));
				index.putShort(( (short)(LetterNum * 4 + 2) ));
				index.putShort(( (short)(LetterNum * 4 + 3) ));

				LetterNum++;
				// The advance uses the scaled glyph width, so letters follow each other with no
				// extra spacing.
				XPos += Letter.right;
			}
			
			// тут нам нужно каждый текст сдвинуть чтобы центр совпал с центром дома
			for(int a = StartLetterNum; a < LetterNum; a++)
			{
				for(int b = 0; b < 4; b++)
				{
					// Letter numbers run across all houses, so this addresses only the current
					// label's quads at (letter × 4 + corner) × 20 bytes.
					float newX = vertex.getFloat((a * 4 + b) * 20) + (ho.Center.x - width);
					float newY = vertex.getFloat((a * 4 + b) * 20 + 4) + (ho.Center.y - height);
					vertex.putFloat((a * 4 + b) * 20, newX);
					vertex.putFloat((a * 4 + b) * 20 + 4, newY);
				}
			}
		}
	}

	/**
	 * With mark set, writes a fixed highlight RGB into the owning tile's colour buffer. Without
	 * it, restores the colour read from the tile. Alpha is left alone, and in 3D the base half is
	 * updated too.
	 */
	public void ApplyColorToHouse(house h, boolean mark)
	{
		for(int i = h.PolyOffset; i < h.PolyOffset + h.PolyCount; i++)
		{
			if(mark)
			{
				h.ParentSegment.HouseColor.put(i * 4,	  (byte)0xdd);
				h.ParentSegment.HouseColor.put(i * 4 + 1, (byte)0x55);
				h.ParentSegment.HouseColor.put(i * 4 + 2, (byte)0x55);
				if(h.ParentSegment.HouseVerts3D != null)
				{
					h.ParentSegment.HouseColor.put(h.ParentSegment.pointCount * 4 + i * 4	  ,(byte)0xdd);
					h.ParentSegment.HouseColor.put(h.ParentSegment.pointCount * 4 + i * 4 + 1,(byte)0x55);
					h.ParentSegment.HouseColor.put(h.ParentSegment.pointCount * 4 + i * 4 + 2,(byte)0x55);
				}
			}
			else
			{
				h.ParentSegment.HouseColor.put(i * 4,	   h.HouseColor[0]);
				h.ParentSegment.HouseColor.put(i * 4 + 1,  h.HouseColor[1]);
				h.ParentSegment.HouseColor.put(i * 4 + 2,  h.HouseColor[2]);
				if(h.ParentSegment.HouseVerts3D != null)
				{
					h.ParentSegment.HouseColor.put(h.ParentSegment.pointCount * 4 + i * 4, 	 h.HouseColor[0]);
					h.ParentSegment.HouseColor.put(h.ParentSegment.pointCount * 4 + i * 4 + 1,h.HouseColor[1]);
					h.ParentSegment.HouseColor.put(h.ParentSegment.pointCount * 4 + i * 4 + 2,h.HouseColor[2]);
				}
			}
		}
	}

	/**
	 * Clamps value to [StartZoom, 8], resets the in-layer scale to 1, switches CurrentZoomRect,
	 * and moves the camera so that ZoomPoint stays over the same map point. It then rebuilds any
	 * camera and branch marker buffers.
	 */
	public void SetZoom(int value)
	{
		if(value < StartZoom)
			value = StartZoom;
		else if(value > 8)
			value = 8;

		// Tilt exists only at zoom 8, so any other layer flattens the camera.
		if(value != 8)
			Camera.AngleY = 0;


		if(zoom == 8)
			CurrentZoomValueForLayer = 1.0f;

		zoom = value;
		
		rectGL oldZoomRec = CurrentZoomRect;
		
		// A fractional scale between 1 and 2 is first divided out around ZoomPoint. With P = 500,
		// Z = 240 and scale 1.5, P becomes 740 / 1.5 − 240 ≈ 253.3.
		if(CurrentZoomValueForLayer < 2.0f && CurrentZoomValueForLayer > 1.0f)
		{
			Camera.PointPosition.x = (Camera.PointPosition.x + ZoomPoint.x)/CurrentZoomValueForLayer - ZoomPoint.x;
			Camera.PointPosition.y = (Camera.PointPosition.y + ZoomPoint.y)/CurrentZoomValueForLayer - ZoomPoint.y;
		}
		CurrentZoomValueForLayer = 1.0f;
		ZoomValueForRender = CurrentZoomValueForLayer;

		Main.cApplication.DefaultZoom = zoom;

		// This relies on mSizes holding consecutive zooms from StartZoom. SetCity reads them
		// ordered by ZoomNum.
		CurrentZoomRect = mSizes.get(zoom - StartZoom);
		
		// Расположение камеры на новой сетке
		if(oldZoomRec != null)
		{
			// The camera is moved to the new grid using the ratio of layer widths about ZoomPoint.
			// If the new layer is twice as wide, P = 253.3 becomes (493.3)·2 − 240 ≈ 746.7.
			Camera.PointPosition.x = (Camera.PointPosition.x + ZoomPoint.x)* (CurrentZoomRect.width/oldZoomRec.width) - ZoomPoint.x;
			Camera.PointPosition.y = (Camera.PointPosition.y + ZoomPoint.y)* (CurrentZoomRect.height/oldZoomRec.height) - ZoomPoint.y;
			if(DrawAnimFlag)
			{
				_flagPoint.x = _flagPoint.x* (CurrentZoomRect.width/oldZoomRec.width);
				_flagPoint.y = _flagPoint.y* (CurrentZoomRect.height/oldZoomRec.height);
			}
		}
		
		// Marker positions are divided by the layer's ZoomValue, so both marker buffer sets are
		// rebuilt after every layer change.
		if(CameraController.cam.CanDrawCameras)
		{
			createCameraBuffers();
			updateCameraBuffers();
		}
		if(BranchController.bran.CanDrawBranches){
			BranchController.bran.SetDrawBranches(true);
			createBranchBuffers();
			updateBranchBuffers();
		}
	}

	/**
	 * Resets the renderer for a new city. It clears the caches, reads every MapInfo row into
	 * mSizes, takes StartZoom from the first row, and then sets the zoom and the centre point.
	 * Without a database it returns with CurrentZoomRect null, so frames draw nothing.
	 */
	public void SetCity(City valueCity, int defaultZoom, float defaultX, float defaultY)
	{
		CurrentZoomRect = null;
		zoom = 1;
		SQLiteDatabase db = ApplicationContext.getActiveDatabase();
		
		if(db == null)
			return;
		
		SQLiteCursor ar = null;
		
		try
		{
			CleanUp();
			
		    ar = db.query("SELECT * FROM MapInfo ORDER BY ZoomNum");
	
		    int i = 0;
		    while(ar.next())
		    {
		    	rectGL rc = new rectGL();
		    	rc.SetRect((float)ar.doubleValue("x"),
		    					(float)ar.doubleValue("y"),
		    					(float)ar.doubleValue("width"),
		    					(float)ar.doubleValue("height"),
		    					         ar.intValue("ZoomNum"),
		    					(float)ar.doubleValue("ZoomValue"));
		
			    mSizes.add(rc);
			    if(i == 0)
			    StartZoom = rc.z;
			    i++;
		    }
	
		    // A default zoom outside [StartZoom, 9] falls back to StartZoom. SetZoom then caps it
		    // at 8.
		    if(defaultZoom < StartZoom || defaultZoom > 9)
		    	defaultZoom= StartZoom;
	
		    ZoomValueForChangeLayer = 1;
		    SetZoom(defaultZoom);
	
		    // A negative default coordinate centres the layer. Otherwise the saved position is
		    // used as given, in layer units.
		    if(defaultX < 0 || defaultY < 0)
		    {
		    	float w = CurrentZoomRect.width/2;
		        float h = CurrentZoomRect.height/2;
		    	SetPosition(new PointF(w, h));
		    }
		    else
		    	SetPosition(new PointF(defaultX, defaultY));
		  
   		}
	   	catch(SQLiteException e)
	   	{
	   		Log.e("quabenia", e.getMessage(), e);
	   	}
	   	finally
	   	{
	   		if(ar != null)
	   			ar.dispose();
	   	}
	}

	/**
	 * Treats position as the map point to show at the screen centre. It subtracts half the screen,
	 * then clamps the window to the scaled layer. With a 480-pixel width and a 3000-unit layer,
	 * 2900 becomes 2660 and is clamped to 2520.
	 */
	public void SetPosition(PointF position)
	{
	 	Camera.PointPosition = new Point3F(position.x, position.y, 0);

	 	Camera.PointPosition.x -= _width/2;
	 	Camera.PointPosition.y -= _height/2;

		if(Camera.PointPosition.x + _width > CurrentZoomRect.width * CurrentZoomValueForLayer) 
			Camera.PointPosition.x = CurrentZoomRect.width * CurrentZoomValueForLayer - _width;
		else if(Camera.PointPosition.x < 0)
			Camera.PointPosition.x = 0;

		if(Camera.PointPosition.y + _height > CurrentZoomRect.height * CurrentZoomValueForLayer)
			Camera.PointPosition.y = CurrentZoomRect.height * CurrentZoomValueForLayer - _height; 
		else if(Camera.PointPosition.y < 0)
			Camera.PointPosition.y = 0; 
		
		if(CurrentZoomRect.width * CurrentZoomValueForLayer < _width)
			Camera.PointPosition.x = CurrentZoomRect.width * CurrentZoomValueForLayer/2 - _width/2;
		
		if(CurrentZoomRect.height * CurrentZoomValueForLayer < _height)
			Camera.PointPosition.y = CurrentZoomRect.height * CurrentZoomValueForLayer/2 - _height/2;
		
		// Saved in native layer units so SetCity can restore the view later.
		Main.cApplication.DefaultPositionX = Camera.PointPosition.x/CurrentZoomValueForLayer;
		Main.cApplication.DefaultPositionY = Camera.PointPosition.y/CurrentZoomValueForLayer;

	}
	// отвечает за то что мы нажали
	public void touchesBegan(MotionEvent event, int tapcount) 
	{
		// Touches are ignored during the zoom animation and while no city is loaded.
		if(AnimateZoom) return;
		if(Main.cApplication.CurrentCity == null) return;
		// собираем все айдишники прикосновения
		for(int a =0; a < event.getPointerCount(); a++)
		{
			// Every pointer's starting position is recorded so touchesMoved can compute its first
			// delta.
			prevTouchcoords.put(event.getPointerId(a), new PointF(event.getX(a), event.getY(a)));
		}

		// если количество айдишников прикосновения 1
		if(event.getPointerCount() == 1)
		{
			// A double tap starts the animated zoom around the tapped point. At zoom 8 there is no
			// finer layer, so it does nothing.
			if(tapcount == 2) // если нажатие 2 раза 
			{
				if (zoom == 8) 
					return;
				PointF tmp = new PointF(event.getX(0), event.getY(0));
				tmp.x -=  _width/2;
				tmp.y -=  _height/2;

				// The tap offset from the screen centre is rotated by AngleX and put back around
				// the centre, so ZoomPoint is in the same frame as Camera.PointPosition. With
				// AngleX 0 it is just the tap point.
				ZoomPoint.x = (float) (tmp.x * Math.cos(Camera.AngleX) - tmp.y * Math.sin(Camera.AngleX) + _width/2);
				ZoomPoint.y = (float) (tmp.y * Math.cos(Camera.AngleX) + tmp.x * Math.sin(Camera.AngleX) + _height/2);

				AnimateZoom = true;
										
				// Zooming by hand ends the GPS state 1, as panning does.
				if(MapController.map.GpsState == 1)
					MapController.map.SetGpsState(0);
			}
			else if(tapcount == 1 && !IsMoving && !IsZooming)
			{
				// A single tap counts as a click only when no drag or pinch is in progress.
				clickPoint = new PointF(event.getX(0), event.getY(0));
								
				OriginalClickPoint = new PointF(event.getX(0), event.getY(0));

				clickPoint.x += Camera.PointPosition.x;
				clickPoint.y += Camera.PointPosition.y;

				MapClick();
			}
		}
		// если 2 точки то значит события перетаскивания или увеличения
		else if(event.getPointerCount() == 2)
		{
			// Two pointers record their spacing, which the pinch logic in touchesMoved compares
			// against.
			p1 = new PointF(event.getX(0), event.getY(0));
			p2 = new PointF(event.getX(1), event.getY(1));

			// вычисляем расстояние между точками
			touchesDistance = (float)Math.sqrt( Math.pow(p1.x-p2.x,2) + Math.pow(p1.y-p2.y,2) );
		}
	}
	
	/**
	 * Builds the pick ray for the original screen point. The screen point goes to normalized
	 * coordinates and is divided by the projection scale. It is then moved into map space by the
	 * inverse of the view. The ray origin is the translation row of that inverse.
	 */
	public void CalcPosAndDir( Point3F pos, Point3F dir)
	{
		// Only the inverse of the view matrix and the projection diagonal feed the ray. The scaled
		// product computed below is not used in it.
		Point3F v = new Point3F();
		 
		MATRIX m = new MATRIX();
		
		MATRIX projection = Camera.ProjectionMatrix;
		MATRIX modelview  = Camera.ViewMatrix;
		
		MATRIX scl = new MATRIX();
		MATRIX result = new MATRIX();
		
		MATRIX.MatrixScaling(scl, ZoomValueForRender, ZoomValueForRender, 1.0f);
		MATRIX.MatrixMultiply(result, scl, modelview);
		
    	// Compute the vector of the pick ray in screen space
		MATRIX.MatrixInverse(m, modelview);
	
    	v.x =-( ( ( 2.0f * OriginalClickPoint.x     ) / _width  ) - 1 ) / projection.f[ MATRIX._11 ];
    	v.y =   ( ( ( 2.0f * OriginalClickPoint.y ) / _height  ) - 1 ) / projection.f[ MATRIX._22 ];
    	v.z = 1.0f; 
    	// Transform the screen space pick ray into 3D space
    	pos.x  = m.f[ MATRIX._41 ]; 
    	pos.y  = m.f[ MATRIX._42 ]; 
    	pos.z  = m.f[ MATRIX._43 ]; 
    	
    	// The direction is the camera-space vector times the inverse view's upper 3×3 and is not
    	// normalized. Intersection t values are in units of this vector, so MapClick uses origin +
    	// dir·t directly.
    	dir.x  = v.x*m.f[ MATRIX._11 ] + v.y*m.f[ MATRIX._21 ] + v.z*m.f[ MATRIX._31 ]; 
    	dir.y  = v.x*m.f[ MATRIX._12 ] + v.y*m.f[ MATRIX._22 ] + v.z*m.f[ MATRIX._32 ]; 
    	dir.z  = v.x*m.f[ MATRIX._13 ] + v.y*m.f[ MATRIX._23 ] + v.z*m.f[ MATRIX._33 ]; 
	}
	
    /**
     * Ray–triangle test that ignores winding. It outputs barycentric u, v and the ray parameter t,
     * and rejects only rays nearly parallel to the triangle plane.
     */
    public boolean rtIntersectRayTriangle_NonCull( Point3F dir,  Point3F origin,  Point3F v0,  Point3F v1,  Point3F v2, AtomicReference<Float> t, AtomicReference<Float> u,AtomicReference<Float> v)
    {
    	// Find vectors for two edges sharing vert0
    	Point3F edge1 = v1.minus(v0);
    	Point3F edge2 = v2.minus(v0);
    	
    	// Begin calculating determinant - also used to calculate U parameter
    	Point3F pvec = dir.cross(edge2);
    	
    	// If determinant is near zero, ray lies in plane of triangle
    	float det = edge1.dot(pvec); 
 
        // If the determinant is positive, the ray is possibly inside the triangle.
        // If the determinant is negative, the ray is possibly inside the triangle
        // from the other side because the triangle isn't culled here (non-culling intersection)
        if( det > -0.000001f && det < 0.000001f)
            return false; 
 
        float inv_det = 1.0f / det;

        // Calculate distance from vert0 to ray origin
        Point3F tvec = origin.minus(v0);

        // Calculate U parameter and test bound
        u.set( tvec.dot(pvec) * inv_det );
        // The bounds are widened by 0.0001, so a point on an edge shared by two triangles hits
        // both of them.
        if( u.get().floatValue() < -0.0001f || u.get().floatValue() > 1.0001f)
            return false;
 
        // prepare to test V parameter
        Point3F qvec = tvec.cross(edge1);
 
        // Calculate V parameter and test bound
        v.set( dir.dot(qvec) * inv_det );
        if( v.get() < -0.0001f || (u.get() + v.get() > 1.0001f))
            return false;
 
        t.set( edge2.dot(qvec) * inv_det );
 
        return true;
    }
	
	/**
	 * These 2D helpers support PointToSegmentDist, which MapClick uses for road hits.
	 */
	float dot_(PointF u, PointF  v) 
	{ 
		return (u.x * v.x + u.y * v.y);
	}
	 
	 
	public float norm_(PointF v) 
	{ 
		return (float) Math.sqrt(dot_(v,v)); 
	}
	 
	public float dist_(PointF u, PointF v) 
	{
		return norm_(new PointF(u.x - v.x, u.y - v.y));
	}

	 
	/**
	 * Distance from p to the segment: the projection parameter picks the start, the end or the
	 * foot of the perpendicular. For p = (5, 3) on (0, 0)–(10, 0): c1 = 50, c2 = 100, b = 0.5, Pb
	 * = (5, 0), distance 3.
	 */
	public float PointToSegmentDist(PointF p, PointF start ,PointF  end) 
	{
		float c1, c2, b;
		PointF w, v, Pb;
		
		v = new PointF(end.x - start.x, end.y - start.y);
		w = new PointF(p.x - start.x, p.y - start.y);

		c1 = dot_(w, v);
		
	    float distance=0;
	    if ( c1 <= 0 )
	    	distance = dist_(p, start);
	    else
	    {
	    	c2 = dot_(v,v);
	    	if ( c2 <= c1 )
	    		distance = dist_(p, end);
	    	else
	    	{
	    		b = c1 / c2;
	    		Pb = new PointF(start.x + b * v.x, start.y + b * v.y);
	    		distance = dist_(p, Pb);
	    	}
	    }
	    
	    return distance;
	}
	/**
	 * x and y are layer units, which is how ShowObject passes them. If the tile at the current
	 * zoom is cached, the house is highlighted immediately; otherwise its id is parked in houseId
	 * for DrawSegment.
	 */
	public void SelectHouse(int hId, float x, float y)
	{
		// находим сегмент

		if(houseId != 0) houseId = 0;
		
	    int TileX = (int)(x / MapSegmentSize);
	    int TileY = (int)(y / MapSegmentSize);
	    
	   // Same tile numbering as DrawSegment: row × ceil(width / 512) + column.
	   String key = getSegmentKey((int)Math.ceil(CurrentZoomRect.width/MapSegmentSize) * TileY + TileX, zoom); 

	    MapSegmentGL NewSegment = mSegments.get(key);
	    
	    if(NewSegment != null)
	    {
		    house h = NewSegment.houses.get(hId);

		    if(h != null)
		    {
			    // The counter is bumped first, so every cached tile re-runs its group highlight
			    // check for this selection.
			    SelectedHouseCounter++;
			    ApplyColorToHouse(h, true);
			    SelectedHouses.add(h);
			    SelectedHouse = h;
		    }
	    }
	    else
	    {
	    	houseId = hId;
	    }
	}

	/**
	 * Restores the stored colours of every highlighted house before clearing the list, so tiles
	 * hold no stale highlight.
	 */
	public void UnselectHouse()
	{
		SelectedHouse = null;

		for(house h : SelectedHouses)
		{
			ApplyColorToHouse(h, false);
		}
		SelectedHouses.clear();
	}
	/**
	 * Resolves a tap. It intersects the pick ray with the ground quad of each drawn tile to get
	 * the tapped map point, gives camera and branch markers first claim, then tests houses,
	 * stations within a 16-unit box, and roads within 7 units, in that order.
	 */
	public void MapClick()
	{
		
		synchronized(RenderSync)
		{
			Map.mapViewer.FirmInfo.setVisibility(View.INVISIBLE);


			MapSegmentGL ClickedSegment = null;
			float nonScaledX = 0;
			float nonScaledY = 0;
			Point3F po1, po2, po3, po4;
			Point3F dir = new Point3F();
			Point3F origin = new Point3F();
			// Built from OriginalClickPoint, which touchesBegan sets just before calling this.
			CalcPosAndDir(origin, dir);
			house HouseClicked = null;
			boolean StationClicked = false;
			// The t of the current 3D house hit. A later hit replaces it only with a larger t.
			float oldLen = 0;
		
			//находим куда нажали
			for(MapSegmentGL seg : drawedSegments)
			{
				AtomicReference<Float> u = new AtomicReference<Float>(0f);
				AtomicReference<Float> v = new AtomicReference<Float>(0f);
				AtomicReference<Float> t = new AtomicReference<Float>(0f);
				
				// The tile's column and row are recovered from its position number using the same
				// column count as the key.
				int x = seg.pos % (int)Math.ceil(CurrentZoomRect.width/MapSegmentSize);
				int y = seg.pos / (int)Math.ceil(CurrentZoomRect.width/MapSegmentSize);
				
				// The tile's corners at z = 0 are scaled by the render scale to match the drawn
				// geometry. They are split into two triangles below.
				po1 = (new Point3F(MapSegmentSize * x				 , MapSegmentSize * y				   , 0)).mul(ZoomValueForRender);
				po2 = (new Point3F(MapSegmentSize * x + MapSegmentSize, MapSegmentSize * y				   , 0)).mul(ZoomValueForRender);
				po3 = (new Point3F(MapSegmentSize * x 				 , MapSegmentSize * y + MapSegmentSize, 0)).mul(ZoomValueForRender);
				po4 = (new Point3F(MapSegmentSize * x + MapSegmentSize, MapSegmentSize * y + MapSegmentSize, 0)).mul(ZoomValueForRender);
				
		    	// Test intersection with the 2 triangles of the quad.
		    	if( rtIntersectRayTriangle_NonCull( dir, origin, po1, po2, po3, t, u, v ) )
		    	{
		    		ClickedSegment = seg;
		    		// The hit point divided by the render scale gives layer units, the units of
		    		// house and station data.
		    		nonScaledX = (origin.x +dir.mul(t.get()).x) / ZoomValueForRender;
		    		nonScaledY = (origin.y +dir.mul(t.get()).y) / ZoomValueForRender;
		    		
		    		// A marker hit ends the click, so nothing beneath the marker is selected.
		    		if(CameraController.cam.CanDrawCameras)
		    			if(CameraController.cam.showCamera(new PointF(nonScaledX * ZoomValueForRender, nonScaledY * ZoomValueForRender))==true) return;
		    		if(BranchController.bran.CanDrawBranches)
		    			if(BranchController.bran.showBranches(new PointF(nonScaledX * ZoomValueForRender, nonScaledY * ZoomValueForRender))==true) return;
		    	}
		    	else
		    		if( rtIntersectRayTriangle_NonCull( dir, origin, po3, po2, po4, t, u, v ) )
		    		{
		    			ClickedSegment = seg;
		    			nonScaledX = (origin.x + dir.mul(t.get()).x) / ZoomValueForRender;
		    			nonScaledY = (origin.y + dir.mul(t.get()).y) / ZoomValueForRender;
		    			
		    			if(CameraController.cam.CanDrawCameras)
			    			if(CameraController.cam.showCamera(new PointF(nonScaledX * ZoomValueForRender, nonScaledY * ZoomValueForRender))==true) return;
			    		if(BranchController.bran.CanDrawBranches)
			    			if(BranchController.bran.showBranches(new PointF(nonScaledX * ZoomValueForRender, nonScaledY * ZoomValueForRender))==true) return;
		    		}
		    
		    	// Tiles that are empty, or have no houses and no roads, cannot be hit by anything
		    	// below.
		    	if(seg == null || seg.empty == true || (seg.houses.size() == 0 && seg.roads.size() == 0)) continue;
		    	
		    	if(seg.HouseVerts != null) 
		    	{
		    		for(house h : seg.houses.values())
					{
		    			if(h.houseId == 0) continue;

				 		// проверка на нажатие в полигоне
				 		boolean inside = false;
					
				 		// Even-odd crossing test over the house outline. j trails i and starts at
				 		// the last point, so the closing edge is included. 2D vertices have an
				 		// 8-byte stride.
				 		for (int i = h.PolyOffset, j = h.PolyOffset + h.PolyCount-1; i < h.PolyOffset + h.PolyCount; j = i++) 
				 		{
					 		float xi = seg.HouseVerts.getFloat(i * 8);
					 		float yi = seg.HouseVerts.getFloat(i * 8 + 4);
					 		float xj = seg.HouseVerts.getFloat(j * 8);
					 		float yj = seg.HouseVerts.getFloat(j * 8 + 4);

					 		if ((yi>nonScaledY) != (yj>nonScaledY))
						 		if (nonScaledX < (xj-xi) * (nonScaledY-yi) / (yj-yi) + xi) 
						 		{
						 			if(inside == true) inside = false; else inside = true;
						 		}
				 		}

				 		if(inside)
				 		{
				 			HouseClicked = h;	
					 		break;
				 		}
					}
				}
		    	else if(seg.HouseVerts3D != null) // использовал для города с множеством полигонов на которые не хватает ускорения для опроса
		    	{
			 		// ищем трегольник по которому тыкнули находим точку закрашиваем этот цвет и вешаем на него событие
			 		Point3F poi1, poi2, poi3;
			 		// 3D tiles are tested triangle by triangle over all HouseIndexCount indices, walls
			 		// included. A hit replaces the current house only when its t is larger than
			 		// the stored one.
			 		for(int i = 0; i < seg.HouseIndexCount; i+=3)
			 		{
				 		// Each index is a short read at i × 2 bytes, and each vertex is x, y, z at
				 		// a 12-byte stride. That includes the wall triangles appended after the
				 		// file indices.
				 		poi1 = new Point3F(seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2    ) * 12),
						 		   		   seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2    ) * 12 + 4),
						 		   		   seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2    ) * 12 + 8));
				 		
				 		poi2 = new Point3F(seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2 + 2) * 12),
						 		   		   seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2 + 2) * 12 + 4),
						 		   		   seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2 + 2) * 12 + 8));
				 		
				 		poi3 = new Point3F(seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2 + 4) * 12),
						 		   		   seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2 + 4) * 12 + 4),
						 		   		   seg.HouseVerts3D.getFloat(seg.indices.getShort(i * 2 + 4) * 12 + 8));
				 		
			 		    // Test intersection with triangles
			 		    if( rtIntersectRayTriangle_NonCull( dir, origin, poi1, poi2, poi3, t, u, v ) )
			 		    {
			 		    	if(HouseClicked == null || (HouseClicked != null && oldLen < t.get()))
			 		    	{
			 		    		for(house h : seg.houses.values())
			 		    		{
			 		    			if(h.Text == null || h.Text.length() == 0) continue;
			 		    			// Maps the triangle to its house by the vertex index range,
			 		    			// either the top range or the base range shifted by
			 		    			// pointCount. Houses without a label are skipped.
			 		    			if((h.PolyOffset <= seg.indices.getShort(i * 2) && h.PolyOffset + h.PolyCount > seg.indices.getShort((i + 1) *2)) || 
			 		    				(h.PolyOffset + seg.pointCount <= seg.indices.getShort(i * 2) && h.PolyOffset + h.PolyCount + seg.pointCount > seg.indices.getShort((i + 1) *2)))
			 		    			{
			 		    				oldLen = t.get();
							 			HouseClicked = h;
							 			break;
			 		    			}
			 		    		}
			 		    	}
			 		    }
			 		}
		    	}
			}

			// A house hit clears every highlight and looks up the address by id and group. A found
			// item is shown with the flag dropped on the house centre.
			if(HouseClicked != null)
			{
				UnselectHouse(); // снимаем выделение со всех домов

		    	SearchClass sc = ApplicationContext.getSearchClass();
		    	
		    	try{
		    		SearchItem item = sc.getAdressDescription(HouseClicked.houseId, HouseClicked.houseGroupId, false);
		    		
		    		if (item != null) {
		    			MapController.map.AddressFromInfo = false;
		    			MapController.map.ShowAddress(item, false, true);
		    			ShowAnimFlag(new PointF(HouseClicked.Center.x, HouseClicked.Center.y));
		    		}
		    		else
		    		{
						MapController.map.HideAddress();
	    			    // With no address the counter still moves, so tiles recheck the highlight
	    			    // state.
	    			    SelectedHouseCounter++;
		    	
		    		}
					
		    	}
				catch(SQLiteException e)
				{
					
				}
		    	
		    	if(houseId != 0) houseId = 0;
			}

			if(ClickedSegment != null)
			{
				if(HouseClicked == null)
				{
					// Stations are checked only when no house was hit. The first station within
					// ±16 units, other than type 2, wins, and the loop stops there even if the
					// lookup finds nothing.
					for(int a = 0; a < ClickedSegment.stations.size(); a++)
					{
						station st = ClickedSegment.stations.get(a);
						if(st.type == 2 || st.x < nonScaledX - 16 || st.x > nonScaledX + 16 || st.y < nonScaledY - 16 || st.y > nonScaledY + 16)
							continue;
						
			    		StationClicked = true;
			    		
				    	SearchClass sc = ApplicationContext.getSearchClass();
				    	
				    	try{
					    	SearchItem item = sc.getBusstopInfoByGuid(st.guid);
					    	
				    		if (item != null) {
				    			MapController.map.ShowAddress(item, false, TransportView.transportViewer.CurrentWindowState == 0);
				    			SelectedStation = st.guid;
				        		ShowAnimFlag(new PointF(st.x, st.y));
				    		}
				    		break;
				    	}
				    	catch(SQLiteException e){}
					}
				}
				
				// Road hits need the tile's RoadLayer, because road records only hold offsets into
				// its line indices.
				if(HouseClicked == null && !StationClicked && ClickedSegment.RoadLayer != null)
				{
					for(road r : ClickedSegment.roads)
					{
						if(r.RoadId != 0)
						{
					 		boolean inside = false;
					 		
					 		// Starting at LineOffset, a road spans LineCount index pairs; i counts
					 		// shorts, so the byte offset is i × 2.
					 		for (short i = r.LineOffset; i < r.LineOffset + r.LineCount * 2; i+=2) 
					 		{
					 			int idx1 = ClickedSegment.RoadLayer.LineIndices.getShort(i*2);
					 			int idx2 = ClickedSegment.RoadLayer.LineIndices.getShort(i*2+2);
					 	
					 			PointF start = new PointF(ClickedSegment.RoadLayer.LineVerts.getFloat(idx1 * 12), ClickedSegment.RoadLayer.LineVerts.getFloat(idx1 * 12 + 4));
					 			PointF end = new PointF(ClickedSegment.RoadLayer.LineVerts.getFloat(idx2 * 12), ClickedSegment.RoadLayer.LineVerts.getFloat(idx2 * 12 + 4));
					 			
					 			PointF p = new PointF(nonScaledX, nonScaledY);
					 			
					 			// A tap within 7 layer units of any segment selects the road and
					 			// stops the search.
					 			if(PointToSegmentDist(p,start,end) < 7)
					 			{
					 				SearchClass sc = ApplicationContext.getSearchClass();
					    	    	
						    		try{
		                				SearchItem item = sc.getAdressDescription(r.RoadId, r.RoadGroupId, true);
		                				if(item != null)
		                					MapController.map.ShowAddress(item, false, true);
						    		}
						    		catch(SQLiteException e){}
						    		
					        		inside = true;
					 				break;
					 			}
					 		}

					 		if(inside == true)
					 			break;
						}
					}
				}
			}
		}
	}

	// при отпускании одного пальца запускаем движение по инерции
	public void touchesEnded(MotionEvent event) 
	{
		// Same guards as touchesBegan.
		if(AnimateZoom) return;
		if(Main.cApplication.CurrentCity == null) return;
		
		// один палец 
		if(event.getPointerCount() == 1)
		{
			long LastTime = System.currentTimeMillis();
			// Inertia starts only when the finger lifts within 0.1 s of the last drag step and that
			// step moved more than 0.5 px on an axis.
			// LastMoveTime is turned from a timestamp into a duration here.
			if(LastTime - LastMoveTime < 100 && (Math.abs(DecelerationVector.x) > 0.5f || Math.abs(DecelerationVector.y) > 0.5f))
			{
				// Example: a lift 40 ms after the last move with a 12-pixel delta starts inertia,
				// with LastMoveTime becoming 40.
				LastMoveTime = LastTime - LastMoveTime;
				NeedDecelerate = true;
				MovingTime = 0;
			}
			
			IsMoving = false;
		}
		// Any lift ends the pinch state, so the next two-finger gesture measures a fresh distance.
		touchesDistance = -1;
		
		IsZooming = false;
	}

	/**
	 * One pointer pans the camera. Two pointers pinch-zoom around their midpoint. Either way every
	 * pointer's stored position is refreshed at the end.
	 */
	public void touchesMoved(MotionEvent event) 
	{
		if(AnimateZoom) return;
		
		if(Main.cApplication.CurrentCity == null) return;
		// если работаем с потоками для отрисовки, то не давать двигать, когда поток работает - иначе всякие конфликты
		synchronized(RenderSync)
		{
			// если 1 то двигаем 
			if(event.getPointerCount() == 1)
			{
				// The previous position comes from touchesBegan or from the previous call to this
				// method.
				PointF prev = prevTouchcoords.get(event.getPointerId(0));
				
				// A new drag cancels running inertia, so the map follows the finger.
				NeedDecelerate = false; // убираем флаг плавного замедления, если только что залипли, то не нужно двигаться по инерции
	
				PointF prevpoint = new PointF(prev.x, prev.y);
				PointF newpoint = new PointF(event.getX(0),event.getY(0));
	
				DecelerationVector.x = newpoint.x - prevpoint.x;
				DecelerationVector.y = newpoint.y - prevpoint.y;
				
				// The screen delta is rotated by AngleX into map axes and subtracted, so the map
				// moves with the finger even when rotated.
				Camera.PointPosition.x -= DecelerationVector.x * Math.cos(Camera.AngleX) - DecelerationVector.y * Math.sin(Camera.AngleX); 
				Camera.PointPosition.y -= DecelerationVector.y * Math.cos(Camera.AngleX) + DecelerationVector.x * Math.sin(Camera.AngleX);
				
				// The same clamp as update and SetPosition keeps the window inside the scaled
				// layer.
				if(Camera.PointPosition.x + _width > CurrentZoomRect.width * CurrentZoomValueForLayer) 
					Camera.PointPosition.x = CurrentZoomRect.width * CurrentZoomValueForLayer - _width;
				else if(Camera.PointPosition.x < 0)
					Camera.PointPosition.x = 0;

				if(Camera.PointPosition.y + _height > CurrentZoomRect.height * CurrentZoomValueForLayer)
					Camera.PointPosition.y = CurrentZoomRect.height * CurrentZoomValueForLayer - _height; 
				else if(Camera.PointPosition.y < 0)
					Camera.PointPosition.y = 0; 

				if(CurrentZoomRect.width * CurrentZoomValueForLayer < _width)
					Camera.PointPosition.x = CurrentZoomRect.width * CurrentZoomValueForLayer/2 - _width/2;
				if(CurrentZoomRect.height * CurrentZoomValueForLayer < _height)
					Camera.PointPosition.y = CurrentZoomRect.height * CurrentZoomValueForLayer/2 - _height/2;

				// touchesEnded checks this timestamp to decide whether the lift is recent enough
				// for inertia.
				LastMoveTime = System.currentTimeMillis();
				
				IsMoving = true;
		
				if(MapController.map.GpsState == 1)
					MapController.map.SetGpsState(0);
			}

			// если 2 то зумим 
			else if(event.getPointerCount() == 2)
			{
				// получаем координаты для 2 точек
				PointF p3 = new PointF(event.getX(0),event.getY(0));
				PointF p4 = new PointF(event.getX(1),event.getY(1));

				// вычисляем расстояние между точками
				float distance = (float) Math.sqrt((p3.x - p4.x)*(p3.x - p4.x) + (p3.y - p4.y) * (p3.y - p4.y));
				// если расстояние ок 200 и больше то запускаем зум
				if(!(touchesDistance < 200 && 
				   distance < touchesDistance + 80 && 
				   !IsZooming))
				{
					// On the first zoom step the baseline is reset to the current spacing, so that
					// step adds no scale.
					if(!IsZooming)
						touchesDistance = distance;

					PointF tmp = new PointF((p3.x + p4.x)/2,(p3.y + p4.y)/2);
					tmp.x -=  _width/2;
					tmp.y -=  _height/2;

					ZoomPoint.x = (float) (tmp.x * Math.cos(Camera.AngleX) - tmp.y * Math.sin(Camera.AngleX) + _width/2);
					ZoomPoint.y = (float) (tmp.y * Math.cos(Camera.AngleX) + tmp.x * Math.sin(Camera.AngleX) + _height/2);

					// текущий сдвиг
					float diff = (distance - touchesDistance)/100;

					// Captured before the scale changes so the recentring below can divide out the
					// old scale.
					float oldZoomValue = ZoomValueForRender;
					
					// Each 100 pixels of spread change the scale by ZoomValueForChangeLayer, which
					// is 1 after SetCity. Spreading by 50 pixels adds 0.5.
					CurrentZoomValueForLayer += ZoomValueForChangeLayer * diff; 
					
					// The coarsest layer cannot go below its native size. Zoom 8 stops at 2.57,
					// which is the tilt limit.
					if(CurrentZoomValueForLayer < 1.0f && zoom == StartZoom)
						CurrentZoomValueForLayer = 1.0f;
					
					if(CurrentZoomValueForLayer > 2.57f && zoom == 8)
						CurrentZoomValueForLayer = 2.57f;
					
					// Passing 1 + ZoomValueForChangeLayer moves to the finer layer. Going under 1
					// moves to the coarser one, where SetZoom resets the scale to 1 and it then
					// becomes 2, so 0.9 continues as 2.0 one layer down.
					if(zoom != 8 && CurrentZoomValueForLayer > 1.0f + ZoomValueForChangeLayer)
					{
						SetZoom(zoom + 1);
					}
					else if(CurrentZoomValueForLayer < 1.0f)
					{
						SetZoom(zoom - 1);
						CurrentZoomValueForLayer = CurrentZoomValueForLayer + ZoomValueForChangeLayer;
					}
					
					if(zoom >= 8) 
					{
						ZoomValueForRender = 1.0f; 
						Camera.AngleY = (CurrentZoomValueForLayer - 1.0f) * 0.9f; 
					}
					else
					{	
						Camera.AngleY = 0;
						ZoomValueForRender = CurrentZoomValueForLayer;
					}

					// Recentres around ZoomPoint using render scales, which stay at 1 at zoom 8
					// while only the tilt changes.
					Camera.PointPosition.x = (Camera.PointPosition.x + ZoomPoint.x)/oldZoomValue * ZoomValueForRender - ZoomPoint.x;
					Camera.PointPosition.y = (Camera.PointPosition.y + ZoomPoint.y)/oldZoomValue * ZoomValueForRender - ZoomPoint.y;
									
					if(Camera.PointPosition.x + _width > CurrentZoomRect.width * ZoomValueForRender) 
						Camera.PointPosition.x = CurrentZoomRect.width * ZoomValueForRender - _width;
					else if(Camera.PointPosition.x < 0)
						Camera.PointPosition.x = 0;

					if(Camera.PointPosition.y + _height > CurrentZoomRect.height * ZoomValueForRender)
						Camera.PointPosition.y = CurrentZoomRect.height * ZoomValueForRender - _height; 
					else if(Camera.PointPosition.y < 0)
						Camera.PointPosition.y = 0; 

					if(CurrentZoomRect.width * ZoomValueForRender < _width)
						Camera.PointPosition.x = CurrentZoomRect.width * ZoomValueForRender/2 - _width/2;
					if(CurrentZoomRect.height * ZoomValueForRender < _height)
						Camera.PointPosition.y = CurrentZoomRect.height * ZoomValueForRender/2 - _height/2;
					
					// The baseline follows the fingers, so each step applies only the change since
					// the last event.
					touchesDistance = distance;
					
					// Only positions are refreshed here. The texture coordinates do not depend on
					// zoom.
					if(CameraController.cam.CanDrawCameras) updateCameraBuffers();
					if(BranchController.bran.CanDrawBranches) updateBranchBuffers();
					
					IsZooming = true;
				}
			}
			
			// Pointers that appear mid-gesture are added. Known pointers are updated in place.
			for(int a =0; a < event.getPointerCount(); a++)
			{
				PointF prev = prevTouchcoords.get(event.getPointerId(a));
				
				if(prev == null)
				{
					prevTouchcoords.put(event.getPointerId(a), new PointF(event.getX(a), event.getY(a)));
				}
				else
				{
					prev.x = event.getX(a);
					prev.y = event.getY(a);
				}
			}
			
		}
	}

	/**
	 * Replaces the shown path with a polyline through the given base-unit points and marks its
	 * ends. It then picks the finest layer that fits the path's bounds on screen and centres the
	 * view on it. Fewer than three points leave the path empty.
	 */
	public void ShowPath(ArrayList<PointF> points)
	{
		synchronized (RenderSync) 
		{
			paths.clear();
			pathsPoints.clear();
			RoadData path;   	
			// The bounds start at 0, which is treated as unset, so the first point initializes
			// them.
			float 	maxX = 0, maxY = 0;
				float minX = 0, minY = 0;
				
		   		if(points.size() < 3)
		   			return;
		   		else
		   		{
		   			path = new RoadData();
		   			path.SelectedStreetVerts = ByteBuffer.allocateDirect((points.size() - 1)  * 8);
		   			path.SelectedStreetVerts.order(ByteOrder.nativeOrder());
		   			path.SelectedStreetLineCount = (points.size() - 1) * 2 - 1;
		   			path.SelectedStreetIndices = ByteBuffer.allocateDirect((points.size() - 1)  * 2 * 2);
		   			path.SelectedStreetIndices.order(ByteOrder.nativeOrder());
		   		}
		   		
			// Only the points before the last one are written into the polyline.
			for(int j= 0; j < points.size() - 1; j++)
			{
				if(minX == 0 || minX > points.get(j).x){
					minX = points.get(j).x;
				}
				if(maxX == 0 || maxX < points.get(j).x){
					maxX = points.get(j).x;
				}
				if(minY == 0 || minY > points.get(j).y ){
					minY = points.get(j).y;
				}
				if(maxY == 0 || maxY < points.get(j).y){
					maxY = points.get(j).y;
				}
		   		
					// Start and end get type 5 stations. In update the last entry in pathsPoints
					// is drawn with endMark, and the first with startMark.
					if(j == 0 || j == points.size() - 2)
					{
						station st = new station();
						st.x = points.get(j).x;
						st.y = points.get(j).y;
						st.type = 5;
						pathsPoints.add(st);
					}
					path.SelectedStreetVerts.putFloat(points.get(j).x);
					path.SelectedStreetVerts.putFloat(points.get(j).y);
					
					path.SelectedStreetIndices.putShort((short)j);
					path.SelectedStreetIndices.putShort((short)(j+1));
		   		}
			
	   		float x = minX + (maxX - minX)/2.f;
			float y = minY + (maxY - minY)/2.f;
			
			float lenX = Math.abs(maxX - minX);
			float lenY = Math.abs(maxY - minY);
			
			rectGL rc;
			
			// Starts from the coarsest layer, so a path too big for any layer still shows there.
			int znum = StartZoom;
			
			// Choose the finest layer whose scale still fits the path bounds within the screen.
			// The loop stops at the first layer that does not fit.
			for(int a = 0; a < mSizes.size(); a++){
				// With ZoomValues 8, 4, 2 and a 2000-unit span on a 480-pixel screen: 250 fits,
				// 500 does not, so the first layer is chosen.
				rc = mSizes.get(a);
				if(lenX/rc.ZoomValue < _width && lenY/rc.ZoomValue < _height)
				{
					znum = rc.z;
				}
				else
					break;
			}

			SetZoom(znum);
			
			// The centre is converted into the chosen layer's units before SetPosition.
			x /= CurrentZoomRect.ZoomValue;
		    y /= CurrentZoomRect.ZoomValue;
		    SetPosition(new PointF(x, y));
	   		
	   		paths.add(path);	
	   		}
	}
	
	public void UnselectPath()
	{
		paths.clear();
		pathsPoints.clear();
	}
	public void UnSelectRoute()
	{
		routes.clear();
	}
	
	/**
	 * Shows option num of the computed route. Entries with transfer 0 start an option; the entries
	 * after it with a non-zero transfer are its legs. For each leg it adds a start marker, an end
	 * marker on the final leg, and a polyline, and it re-fits the view after each leg using bounds
	 * accumulated so far.
	 */
	public void ShowPublicRoute(int num)
	{
		synchronized (RenderSync) 
		{
			paths.clear();
			pathsPoints.clear();
			RoadData path;   	
			float 	maxX = 0, maxY = 0;
			float minX = 0, minY = 0;
				
	   		TransportController trans = TransportController.trans;
	   		int start = 0;
	   		int n = 0;
	   		// If no option with that number exists, start stays 0 and the first option is shown.
	   		for(int b = 0; b < trans.pathFinding.path_count; b++)
	   		{
	   			if(trans.pathFinding.path[b].transfer == 0)
	   			{
	   				if(n == num)
	   				{
	   					start = b;
	   					break;
	   				}
	   				else
	   					n++;
	   			}
	   		}
	   		// The starting entry is always included. The loop stops at the next entry whose
	   		// transfer is 0.
	   		for(int a = start; a < trans.pathFinding.path_count && (a == start || trans.pathFinding.path[a].transfer != 0); a++)
	   		{
	   			if(trans.pathFinding.path[a].points.size() == 0)
	   				continue;

    			station st = new station();
    			st.x = trans.pathFinding.path[a].points.get(0).x;
    			st.y = trans.pathFinding.path[a].points.get(0).y;

    			// A leg with no transport ids gets type 0, drawn with the walk sprites. Otherwise
    			// the type comes from the stop's record.
    			if(trans.pathFinding.path[a].trans_id.size() == 0){
    				st.type = 0;
    			}
    			else{
    				SearchClass sc = ApplicationContext.getSearchClass();
    				
    				try{
    					SearchItem arr = sc.getBusstopInfo(trans.pathFinding.path[a].id_ss);
    					if(arr != null)
        				if(arr.goid == 29) st.type = 1; //bus
        				else if(arr.goid == 30) st.type = 2; // tram 
        				else if(arr.goid == 31) st.type = 3; // metro
    				}
    				catch(SQLiteException e){
    					e.printStackTrace();
    				}
    			}
       			
    			pathsPoints.add(st);
    			
    			// The final leg also gets a type 4 station at its last point. Only the last
    			// station in the list is drawn with endMark, so that is where it shows.
    			if(a == trans.pathFinding.path_count - 1 || trans.pathFinding.path[a+1].transfer == 0)
    			{
    				station st2 = new station();
        			st2.x = trans.pathFinding.path[a].points.get(trans.pathFinding.path[a].points.size()-1).x;
        			st2.y = trans.pathFinding.path[a].points.get(trans.pathFinding.path[a].points.size()-1).y;
        			st2.type = 4;
        			pathsPoints.add(st2);
    			}
    			path = new RoadData();
    			path.SelectedStreetVerts = ByteBuffer.allocateDirect((trans.pathFinding.path[a].points.size())  * 8);
    			path.SelectedStreetVerts.order(ByteOrder.nativeOrder());
    			// Each leg becomes its own RoadData. Only index 0 of paths triggers the colour
    			// change in update.
    			path.SelectedStreetLineCount = (trans.pathFinding.path[a].points.size()) * 2 - 1;
    			path.SelectedStreetIndices = ByteBuffer.allocateDirect((trans.pathFinding.path[a].points.size())  * 4);
    			path.SelectedStreetIndices.order(ByteOrder.nativeOrder());
    			
				for(int j= 0; j < trans.pathFinding.path[a].points.size(); j++)
				{
					if(minX == 0 || minX > trans.pathFinding.path[a].points.get(j).x){
						minX = trans.pathFinding.path[a].points.get(j).x;
					}
					if(maxX == 0 || maxX < trans.pathFinding.path[a].points.get(j).x){
						maxX = trans.pathFinding.path[a].points.get(j).x;
					}
					if(minY == 0 || minY > trans.pathFinding.path[a].points.get(j).y ){
						minY = trans.pathFinding.path[a].points.get(j).y;
					}
					if(maxY == 0 || maxY < trans.pathFinding.path[a].points.get(j).y){
						maxY = trans.pathFinding.path[a].points.get(j).y;
					}
			   		path.SelectedStreetVerts.putFloat(trans.pathFinding.path[a].points.get(j).x);
					path.SelectedStreetVerts.putFloat(trans.pathFinding.path[a].points.get(j).y);
					
					path.SelectedStreetIndices.putShort((short)j);
					path.SelectedStreetIndices.putShort((short)(j+1));
				}
				paths.add(path);
				
				float x = minX + (maxX - minX)/2.f;
				float y = minY + (maxY - minY)/2.f;
				float lenX = Math.abs(maxX - minX);
				float lenY = Math.abs(maxY - minY);
				
				rectGL rc;
				int znum = StartZoom;
				
				for(int q = 0; q < mSizes.size(); q++){
					rc = mSizes.get(q);
					if(lenX/rc.ZoomValue < _width && lenY/rc.ZoomValue < _height){
						znum = rc.z;
					}
					else
						break;
				}
				SetZoom(znum);
				
				x /= CurrentZoomRect.ZoomValue;
			    y /= CurrentZoomRect.ZoomValue;
			    SetPosition(new PointF(x, y));
	   		}
	   	}
	}

    /**
     * Fills 48 bytes per camera: 6 vertices × 2 floats, two triangles per icon. Positions go from
     * base units to screen scale with × ZoomValueForRender / ZoomValue, so they must be refreshed
     * after any zoom change.
     */
    public void updateCameraBuffers()
    {
    	//перестраиваем данные буфера
		ArrayList<CameraItem> array = CameraController.cam.CameraArray;
		// The buffer is sized only on first use, from the camera count at that moment.
		if(_camVerts == null){
			_camVerts  = ByteBuffer.allocateDirect(array.size() * 48);
			_camVerts.order(ByteOrder.nativeOrder());
		}
			
		for(int a = 0; a < array.size(); a++)
		{
			CameraItem ci = array.get(a);
			float x = ci.posX;
			float y = ci.posY;
			
			//преобразование координат по формуле
			x *= ZoomValueForRender;
			y *= ZoomValueForRender;

			x /= CurrentZoomRect.ZoomValue;
			y /= CurrentZoomRect.ZoomValue;

    		// надо сместить позицию камеры на половину размера текстуры иконки
			// и на её высоту. Таким образом, что позиция камеры выше центра "иконки"
			// на её половину размера и на всю высоту.
    		x -= CameraItem.CameraSizeX/2.0f;
    		// The icon's rectangle is stored on the item so that other code can hit-test it at the
    		// same place it is drawn.
    		y -= CameraItem.CameraSizeY;

    		ci.rectX = x;
    		ci.rectY = y;
    		
    		// The vertex order is (x, y), (x, y+h), (x+w, y), (x+w, y), (x, y+h), (x+w, y+h),
    		// which createCameraBuffers mirrors in texture space.
    		_camVerts.putFloat(a * 48 + 0, x);
    		_camVerts.putFloat(a * 48 + 4, y);
    		_camVerts.putFloat(a * 48 + 8, x);
    		_camVerts.putFloat(a * 48 + 12, CameraItem.CameraSizeY + y);
    		_camVerts.putFloat(a * 48 + 16, CameraItem.CameraSizeX + x);
    		_camVerts.putFloat(a * 48 + 20, y);
    		_camVerts.putFloat(a * 48 + 24, CameraItem.CameraSizeX + x);
    		_camVerts.putFloat(a * 48 + 28, y);
    		_camVerts.putFloat(a * 48 + 32, x);
    		_camVerts.putFloat(a * 48 + 36, CameraItem.CameraSizeY + y);
    		_camVerts.putFloat(a * 48 + 40, CameraItem.CameraSizeX + x);
    		_camVerts.putFloat(a * 48 + 44, CameraItem.CameraSizeY + y);
		}
		// Clearing the flag stops update from redoing this work until zoom animation or SetZoom
		// sets it again.
		this.UpdateCameraBuffers = false;
    }
	
    
    /**
     * Refreshes the vertices, then rebuilds the texture coordinates from each camera's direction.
     * It relies on updateCameraBuffers allocating _camVerts when it is null.
     */
    public void createCameraBuffers()
    {
		ArrayList<CameraItem> array = CameraController.cam.CameraArray;
		this.updateCameraBuffers();
		
		_camVerts.order(ByteOrder.nativeOrder());

		_camTextureCoords  = ByteBuffer.allocateDirect(array.size() * 48);
		_camTextureCoords.order(ByteOrder.nativeOrder());
		
		for(int a = 0; a < array.size(); a++)
		{
			// getTexCoords returns the left edge top and bottom followed by the right edge top and
			// bottom. They are repeated into six vertices that match the quad layout.
			float[] points = new float[8];
			getTexCoords(points, array.get(a).direction);
			
			_camTextureCoords.putFloat(a * 48 + 0, points[0]);
			_camTextureCoords.putFloat(a * 48 + 4, points[1]);
			_camTextureCoords.putFloat(a * 48 + 8, points[2]);
			_camTextureCoords.putFloat(a * 48 + 12, points[3]);
			_camTextureCoords.putFloat(a * 48 + 16, points[4]);
			_camTextureCoords.putFloat(a * 48 + 20, points[5]);
			_camTextureCoords.putFloat(a * 48 + 24, points[4]);
			_camTextureCoords.putFloat(a * 48 + 28, points[5]);
			_camTextureCoords.putFloat(a * 48 + 32, points[2]);
			_camTextureCoords.putFloat(a * 48 + 36, points[3]);
			_camTextureCoords.putFloat(a * 48 + 40, points[6]);
			_camTextureCoords.putFloat(a * 48 + 44, points[7]);
		}

		this.RecreateCameraBuffers = false;
	}
    
    /**
     * Direction selects one of 8 equal columns in the atlas, and only 246 of 256 pixels of width
     * are used. Direction 2 spans u ≈ 0.2402 to 0.3604.
     */
    private void getTexCoords(float[] points, int direction)
    {
        // в текстуре 8 направлений камеры по горизонтали, используемая ширина 246 из 256
        //левая граница кадра
        points[0] = (direction * 0.125f) * 246.0f / 256.0f;
        points[1] = 0f;
        points[2] = (direction * 0.125f) * 246.0f / 256.0f;
        points[3] = 1f;
        
        //правая граница кадра
        points[4] = (direction + 1) * 0.125f * 246.0f / 256.0f;
        points[5] = 0f;
        points[6] = (direction + 1) * 0.125f * 246.0f / 256.0f;
        points[7] = 1f;
	}
    
    public void drawCameras(GL10 gl)
    {
    	// Nothing is drawn until both buffers and the texture exist.
    	if(_camVerts == null || _camTextureCoords == null || CameraTexture == null) return;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, CameraTexture.name);
        
		_camVerts.order(ByteOrder.nativeOrder());
		
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _camTextureCoords.position(0));
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _camVerts.position(0));

		// Six vertices per camera in the current list. The count comes from that list, not from
		// the buffer size.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, CameraController.cam.CameraArray.size() * 6);
	}
    
    /**
     * Fills 72 bytes per branch: 6 vertices × x, y, z. Each marker is a quad spanned by the
     * camera's RightVector and UpVector and centred on the branch's screen-scale position. Items
     * with groupID −1 are skipped, and their slots keep whatever was written before.
     */
    public void updateBranchBuffers()
    {
    	//перестраиваем данные буфера
		ArrayList<SearchItem> array = SelectedBranches;
		// The buffer is allocated only when null. ClearBranches sets it to null so that the next
		// selection gets a buffer of the right size.
		if(_branchVerts == null){
			_branchVerts  = ByteBuffer.allocateDirect(array.size() * 72);
			_branchVerts.order(ByteOrder.nativeOrder());
		}
			
		for(int a = 0; a < array.size(); a++)
		{
			if(array.get(a).groupID != -1)
			{
				SearchItem ci = array.get(a);
				float x = ci.posX;
				float y = ci.posY;
				
				//преобразование координат по формуле
				x *= ZoomValueForRender;
				y *= ZoomValueForRender;

				x /= CurrentZoomRect.ZoomValue;
				y /= CurrentZoomRect.ZoomValue;

	    		// прямоугольник маркера: на половину ширины левее и на всю высоту выше точки
	    		ci.rectX = x - SearchItem.MarkerSizeX / 2.0f;
	    		// The stored rectangle sits half a marker to the left and a full marker above the
	    		// point, while the quad itself is centred on the point.
	    		ci.rectY = y - SearchItem.MarkerSizeY ;
	    		
	    		// The quad corners are qv2 and qv1 on the upper edge and qv3 and qv0 on the lower
	    		// edge, written as triangles (qv2, qv1, qv3) and (qv3, qv1, qv0).
	    		Point3F qv2 = MapViewGL.Camera.RightVector.mul(-SearchItem.MarkerSizeX / 2.0f).add(MapViewGL.Camera.UpVector.mul(SearchItem.MarkerSizeY/2.0f));
				Point3F qv1 = MapViewGL.Camera.RightVector.mul(SearchItem.MarkerSizeX / 2.0f).add(MapViewGL.Camera.UpVector.mul(SearchItem.MarkerSizeY/2.0f));
				Point3F qv0 = MapViewGL.Camera.RightVector.mul(SearchItem.MarkerSizeX / 2.0f).add(MapViewGL.Camera.UpVector.mul(-SearchItem.MarkerSizeY/2.0f));
				Point3F qv3 = MapViewGL.Camera.RightVector.mul(-SearchItem.MarkerSizeX / 2.0f).add(MapViewGL.Camera.UpVector.mul(-SearchItem.MarkerSizeY/2.0f));
				
				_branchVerts.putFloat(a * 72 + 0, qv2.x + x);
				_branchVerts.putFloat(a * 72 + 4, qv2.y + y);
				_branchVerts.putFloat(a * 72 + 8, qv2.z);
				_branchVerts.putFloat(a * 72 + 12,qv1.x + x);
				_branchVerts.putFloat(a * 72 + 16,qv1.y + y);
				_branchVerts.putFloat(a * 72 + 20,qv1.z);
				_branchVerts.putFloat(a * 72 + 24,qv3.x + x);
				_branchVerts.putFloat(a * 72 + 28,qv3.y + y);
				_branchVerts.putFloat(a * 72 + 32,qv3.z);
				_branchVerts.putFloat(a * 72 + 36,qv3.x + x);
				_branchVerts.putFloat(a * 72 + 40,qv3.y + y);
				_branchVerts.putFloat(a * 72 + 44,qv3.z);
				_branchVerts.putFloat(a * 72 + 48,qv1.x + x);
				_branchVerts.putFloat(a * 72 + 52,qv1.y + y);
				_branchVerts.putFloat(a * 72 + 56,qv1.z);
				_branchVerts.putFloat(a * 72 + 60,qv0.x + x);
				_branchVerts.putFloat(a * 72 + 64,qv0.y + y);
				_branchVerts.putFloat(a * 72 + 68,qv0.z);
				
			}
		}
		this.UpdateBranchBuffers = false;
    }
    
    /**
     * Refreshes the positions, then writes texture coordinates (0,0), (1,0), (0,1), (0,1), (1,0),
     * (1,1) per marker, matching the corner order used by updateBranchBuffers.
     */
    public void createBranchBuffers()
    {
		ArrayList<SearchItem> array = SelectedBranches;
		this.updateBranchBuffers();
		
		_branchVerts.order(ByteOrder.nativeOrder());

		// Two floats per vertex, six vertices per marker, with the same count as the vertex
		// buffer.
		_branchTextureCoords  = ByteBuffer.allocateDirect(array.size() * 48);
		_branchTextureCoords.order(ByteOrder.nativeOrder());
		
		for(int a = 0; a < array.size(); a++)
		{
			if(array.get(a).groupID != -1)
			{
				_branchTextureCoords.putFloat(a * 48 + 0, 0.f);
				_branchTextureCoords.putFloat(a * 48 + 4, 0.f);
				_branchTextureCoords.putFloat(a * 48 + 8, 1.f);
				_branchTextureCoords.putFloat(a * 48 + 12, 0.f);
				_branchTextureCoords.putFloat(a * 48 + 16,0.f);
				_branchTextureCoords.putFloat(a * 48 + 20, 1.f);
				_branchTextureCoords.putFloat(a * 48 + 24, 0.f);
				_branchTextureCoords.putFloat(a * 48 + 28,1.f);
				_branchTextureCoords.putFloat(a * 48 + 32, 1.f);
				_branchTextureCoords.putFloat(a * 48 + 36,0.f);
				_branchTextureCoords.putFloat(a * 48 + 40, 1.f);
				_branchTextureCoords.putFloat(a * 48 + 44,1.f);
			}
		}

		this.RecreateBranchBuffers = false;
    }
    
    public void drawBranches(GL10 gl)
    {
    	// The marker texture is drawn with 3D positions, because the quads carry a z from the
    	// camera vectors.
    	if(_branchVerts == null || _branchTextureCoords == null || branchMarker == null) return;

    	gl.glBindTexture(GL10.GL_TEXTURE_2D, branchMarker.name);
        
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _branchTextureCoords.position(0));
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, _branchVerts.position(0));
		
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, SelectedBranches.size() * 6);
	}
    

    /**
     * Copies the point so later changes by the caller do not move the flag. The flag starts
     * AnimationFlagHeight above the point and falls during update.
     */
    public void ShowAnimFlag(PointF p)
    {
    	_flagPoint = new PointF(p.x, p.y);
    	_flagOffsetY = AnimationFlagHeight;
    	
    	DrawAnimFlag = true;
    }
    
    
	public void HideAnimFlag()
	{
		DrawAnimFlag = false;
	}
	
	/**
	 * Evicts up to 60 cached tiles, oldest first. It keeps tiles of the current zoom that lie near
	 * the camera or own a highlighted house, and those kept tiles do not use up the budget.
	 */
	public void FreeSomeMemoryPlease()
	{
		synchronized(mSegments)
		{
			// count − a is the remaining budget. A kept tile raises both count and a, and an
			// eviction lowers count while a stays put.
			int count = 60;
			
			for(int a = 0; a < count && SegmentDeleteQueue.size() > a; a++)
			{
				MapSegmentGL segment = SegmentDeleteQueue.get(a);
				
				if(segment.Zoom == zoom)
				{
					rectGL rc = mSizes.get(zoom - StartZoom);
					int segX = segment.pos % (int)Math.ceil(rc.width / MapSegmentSize);
					int segY = segment.pos / (int)Math.ceil(rc.width / MapSegmentSize);
					
					// позиция на которой находится камера
					
					int posX = (int)((Camera.PointPosition.x / CurrentZoomValueForLayer) / MapSegmentSize);
					// The camera tile in native layer units. A tile is kept when its column and
					// row are each 0 to 2 less than the camera's, so with posX 5 the columns 3, 4
					// and 5 stay.
					int posY = (int)((Camera.PointPosition.y / CurrentZoomValueForLayer) / MapSegmentSize);
					
					if(posX >= segX && posX <= segX + 2 && posY >= segY && posY <= segY + 2 )
					{
						count++;
						continue;
					}
					
					boolean exist = false;
					
					// Evicting a tile that owns a highlighted house would leave SelectedHouses
					// pointing into a dropped tile, so such tiles are kept.
					for(house h : SelectedHouses)
						if(h.ParentSegment == segment) exist = true;
					
					
					if(exist) 
					{
						count++;
						continue;
					}
						
				}
				
				// The tile is removed from both the cache and the queue. The a-- makes the next
				// pass look at the entry that shifted into this slot.
				mSegments.remove(segment.key);
	    		SegmentDeleteQueue.remove(segment);
	    		count--;
	    		a--;
			}
		}
	}	

	/**
	 * Centres on a search result. Codes 2 and 3 keep the existing selection; codes 0 and 3 keep
	 * the zoom; code 3 stops after the lookup; code 0 does not move the camera; code 2 skips the
	 * flag and the house or street highlight.
	 */
	public void ShowObject(SearchItem item, int code)
	{
		float x = -1, y = -1;

		if(code != 2 && code != 3)
		{
			UnSelectRoute();
			UnselectHouse();
			UnSelectStreet();
			HideAnimFlag();
			SelectedStation = 0;
		}
		
		// Bus stops carry their own coordinates and set SelectedStation so the marker can be drawn
		// as selected.
		if (item.Type.compareTo("bus") == 0)
		{
			x = item.x;
			y = item.y;
			SelectedStation = item.uuid;
			
			if(!(code == 0 || code == 3))
			SetZoom(8);
		}
		else if (item.Type.compareTo("route") == 0)
		{
			SearchClass sc = ApplicationContext.getSearchClass();
			SQLiteCursor ar = null; 
			try
			{
				ar = sc.getRoutePoints(item.Name);
				float 	maxX = 0, maxY = 0;
				float minX = 0, minY = 0;
				
				// Each returned row is one polyline. The "points" column holds "x y" pairs
				// separated by commas, in base units.
				while(ar.next())
		    	{
					RoadData rGL = new RoadData();
					
					String[] points = ar.stringValue("points").split(",");
			   		rGL.SelectedStreetVerts = ByteBuffer.allocateDirect(points.length * 8);
			   		rGL.SelectedStreetVerts.order(ByteOrder.nativeOrder());
			   		rGL.SelectedStreetLineCount = points.length * 2 - 1;
			   		rGL.SelectedStreetIndices = ByteBuffer.allocateDirect(points.length * 2 * 2);
			   		rGL.SelectedStreetIndices.order(ByteOrder.nativeOrder());
				    
			   		for(int j= 0; j < points.length; j++)
			   		{
			   			String[] xy = points[j].split(" ");
			   			float px = Float.parseFloat(xy[0]);
			   			float py = Float.parseFloat(xy[1]);
			   			
			   			if(minX == 0 || minX > px){
							minX = px;
						}
						if(maxX == 0 || maxX < px){
							maxX = px;
						}
						if(minY == 0 || minY > py ){
							minY = py;
						}
						if(maxY == 0 || maxY < py){
							maxY = py;
						}
			   		rGL.SelectedStreetVerts.putFloat(px);
					rGL.SelectedStreetVerts.putFloat(py);
					
					rGL.SelectedStreetIndices.putShort((short)j);
					rGL.SelectedStreetIndices.putShort((short)(j+1));
			   		}
		    		routes.add(rGL);
		    	}
				
		   		// The view centres on the bounding box of every route row and switches to the
		   		// layer after the coarsest one.
		   		x = minX + (maxX - minX)/2.f;
				y = minY+ (maxY - minY)/2.f;
			    
		   		if(!(code == 0 || code == 3))
				SetZoom(StartZoom + 1);
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(ar != null)
					ar.dispose();
			}
		}
		else
		{
			SQLiteDatabase db = ApplicationContext.getActiveDatabase();
			SQLiteCursor ar = null;

			try
			{
				String s = "SELECT x, y FROM HouseInfo WHERE id = ? OR id = ?";

				// The item's goid is used as the alternative id when non-zero; otherwise the
				// second placeholder gets null.
				ar = db.query(s, item.uuid, item.goid != 0 ? item.goid : null);

				if(ar.next())
				{
					x = (float)ar.doubleValue(0);
					y = (float)ar.doubleValue(1);
				}
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(ar != null)
					ar.dispose();
			}
			
			if(!(code == 0 || code == 3))
			SetZoom(8);
		}
		
		// No coordinates were found, so the camera stays where it is.
		if(x == -1 || y == -1) return;
		
		if(code == 3) return;
		
		 // Base units become units of the layer that SetZoom chose above.
		 x /= CurrentZoomRect.ZoomValue;
		 y /= CurrentZoomRect.ZoomValue;
		 
		 item.Type.compareTo("branch");

		 if(code != 0)
		 {
			// Route items centre the view but get no flag.
			SetPosition(new PointF(x, y));
			if(code != 2 && !(item.Type.compareTo("route") == 0))
				ShowAnimFlag(new PointF(x, y));
		 }

		 if(code != 2){
			 // Items of type "f" or "house" are highlighted as houses, possibly deferred until
			 // their tile loads. Streets are loaded through SelectStreet.
			 if(((item.Type.compareTo("f") == 0) || (item.Type.compareTo("house") == 0) )){
				 SelectHouse(item.uuid, x, y);
			 }
			 else if(item.Type.compareTo("street") == 0){
				 SelectStreet(item.uuid, item.goid);
			 }
		 }

	}
	
	/**
	 * Looks up each branch's base-unit position in HouseInfo, using goid as the alternative id
	 * when it is set. It then enables branch drawing and rebuilds the marker buffers from
	 * SelectedBranches.
	 */
	public void SetBranches(ArrayList<SearchItem> branches)
	{
		// находим все координаты для веток
		SQLiteDatabase db = ApplicationContext.getActiveDatabase();
		SQLiteCursor ar = null; 
		
		String s = "SELECT x, y FROM HouseInfo WHERE id = ? OR id = ?";
		
		// A failed lookup is printed and that branch keeps its previous position.
		for(int i = 0; i < branches.size(); i++)
		{
			try
			{
				ar = db.query(s, branches.get(i).uuid, branches.get(i).goid != 0 ? branches.get(i).goid : null);

				if(ar.next())
				{
					branches.get(i).posX = (float)ar.doubleValue(0);
					branches.get(i).posY = (float)ar.doubleValue(1);
				}
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(ar != null)
					ar.dispose();
			}
		}
		
		BranchController.bran.SetDrawBranches(true);
		
		// Builds the texture coordinates and refreshes the positions in one step.
		createBranchBuffers();
	}
	
	public void ClearBranches()
	{
		//удаляем все данные о ветках
		SelectedBranches.clear();
		BranchController.bran.Clear();
		// Setting the buffers to null makes drawBranches skip, and makes the next update allocate
		// buffers for the new count.
		this._branchVerts = null;
		this._branchTextureCoords = null;
	}
	
	/**
	 * Drops every cached tile, the layer list and the current path. SetCity calls it before
	 * loading the new city's layers.
	 */
	public void CleanUp()
	{
		SegmentDeleteQueue.clear();
		mSegments.clear();
		mSizes.clear();
		UnselectPath();
	}
	public void UnSelectStreet()
	{
		RoadDataArray.clear();
	}
	
	/**
	 * Replaces the highlighted street with the RoadInfo geometry matched by id, or by group id
	 * when goId is non-zero, and clears any house highlight first.
	 */
	public void SelectStreet(int sId, int goId)
	{
		UnSelectStreet();
		
		
		UnselectHouse();
		
		SQLiteDatabase db = ApplicationContext.getActiveDatabase();
		SQLiteCursor ar = null; 
		
		try
		{
			if(goId == 0)
				ar = db.query("SELECT RoadData FROM RoadInfo WHERE id = ?", sId);
			else
				ar = db.query("SELECT RoadData FROM RoadInfo WHERE goid = ?", goId);
    		
    		while(ar.next())
    		{
    			// Each row's blob holds an int byte length with that many bytes of floats, then an
    			// int byte length with that many bytes of shorts, all in native order.
    			ByteBuffer StreetData = ar.byteBufferValue(0);
    			
    			if(StreetData != null)
				{
					StreetData.order(ByteOrder.nativeOrder());
					
					RoadData NewData = new RoadData();
					
	    			int len = StreetData.getInt();

					NewData.SelectedStreetVerts = ByteBuffer.allocateDirect(len);
					NewData.SelectedStreetVerts.order(ByteOrder.nativeOrder());
					NewData.SelectedStreetVerts.position(0);

					// Copies exactly len bytes, four per float, so the length must be a multiple
					// of 4.
					while(len != 0)
						{
							NewData.SelectedStreetVerts.putFloat(StreetData.getFloat());
							len -= 4;
						}

						len = StreetData.getInt();

						// SelectedStreetLineCount is the number of short indices, which is the
						// byte length / 2.
						NewData.SelectedStreetLineCount = len / 2;

						NewData.SelectedStreetIndices = ByteBuffer.allocateDirect(len);
						NewData.SelectedStreetIndices.order(ByteOrder.nativeOrder());

						while(len != 0)
						{
						NewData.SelectedStreetIndices.putShort(StreetData.getShort());
						len -= 2;
				        }

						// The street is visible from the next frame on, drawn in the overlay pass
						// under RoadDataArray's own lock.
						RoadDataArray.add(NewData);
	    			}
    		}
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
    		if(ar != null)
    			ar.dispose();
		}
	}
}
