package ru.quabenia.android.MapRender;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The map's GLSurfaceView (layout map, id MapView01). It draws with the one GLRenderer made by
 * initGL and hands its touches to it on the UI thread.
 */
public class MapView extends GLSurfaceView
{
	// time of the last single tap, -1 when the next tap cannot make a double tap
	long LastTapTime = -1;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// initGL must have run before this view is inflated; the renderer in MapViewGL at that
		// moment is the one this view draws with.
		setRenderer(GLRenderer.MapViewGL);
	}

	/**
	 * Makes the renderer; its constructor publishes it as GLRenderer.MapViewGL. Main calls this
	 * on each create, and the map view made after it draws with the new one.
	 */
	public static void initGL(Context context)
	{
		new GLRenderer(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// ACTION_MASK strips the pointer index, so the events of a second finger match these
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// A second press within the double-tap time counts as a double tap.
			int tapcount = 1;
			if (LastTapTime != -1 && event.getEventTime() - LastTapTime <= ViewConfiguration.getDoubleTapTimeout())
				tapcount = 2;
			// After a double tap the time is reset, so a third quick tap starts a new single tap.
			LastTapTime = (tapcount == 1) ? event.getEventTime() : -1;
			GLRenderer.MapViewGL.touchesBegan(event, tapcount);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			GLRenderer.MapViewGL.touchesBegan(event, 1);
			break;
		case MotionEvent.ACTION_MOVE:
			GLRenderer.MapViewGL.touchesMoved(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			GLRenderer.MapViewGL.touchesEnded(event);
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
