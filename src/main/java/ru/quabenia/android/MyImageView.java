/*
 * Draws its image rotated by angle degrees around its centre and turns one-finger touches into map
 * camera rotation. The touch point, taken relative to (25, 25), is compared with the upward
 * direction. The negated signed angle goes to _Camera.Camera.AngleX, and then the renderer's
 * branch buffers are updated.
 */
package ru.quabenia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.MapRender._Camera;

public class MyImageView extends ImageView {
	public float angle = 0;

	public MyImageView(Context context) {
		super(context);
	}
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onDraw(Canvas canvas) {
			canvas.save();
			
			// Canvas.rotate takes degrees; save and restore keep the rotation from affecting other
			// drawing.
			canvas.rotate(angle,getWidth()/2,getHeight()/2);
			super.onDraw(canvas);
			canvas.restore();
		
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch(action){
		// There is no break, so a first touch is handled like a move.
		case MotionEvent.ACTION_DOWN:    
			
			case MotionEvent.ACTION_MOVE:    
				
				if ( event.getPointerCount() == 1 ) {
			    	PointF tmp = new PointF(event.getX(0), event.getY(0));
			    	//rotate the camera by the touch angle around the view center
			    	_Camera.Camera.AngleX=-getAngle(0,-1,tmp.x-25,tmp.y-25);
			    	GLRenderer.MapViewGL.updateBranchBuffers();
				}
				
				break;
				
				case MotionEvent.ACTION_UP:

		}

		// Returning true for every action keeps this view receiving the rest of the gesture.
		return true; // indicate event was handled
		
	}
	
	
	

	//signed angle in radians between two vectors
	private float getAngle(float x1, float y1, float x2, float y2) {
		PointF A=new PointF(x1,y1);
		PointF B=new PointF(x2,y2);
		// After both vectors are normalized, the dot product is the cosine. It is clamped to [-1,
		// 1] because rounding can push it past those bounds, and acos would then return NaN.
		float a=A.length();
		A.x/=a;
		A.y/=a;
		a=B.length();
		B.x/=a;
		B.y/=a;
		
		a=A.x*B.x+A.y*B.y;
		a=a>1?1:(a<-1?-1:a);
		a= (float) Math.acos(a);
		
		// The sign of the cross product makes the angle negative when B lies clockwise of A.
		if (A.x*B.y - A.y*B.x < 0) a=-a;

		return a;
	}
}
