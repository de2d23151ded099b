/*
 * Text field that turns a finger lift over its left or right compound padding area into calls on
 * an optional listener. Any other touch, or any touch when no listener is set, goes to the normal
 * EditText handling.
 */
package ru.quabenia.android.stuff;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditText2 extends EditText {
	/**
	 * Both callbacks return false by default, so a subclass overrides only the side it needs; the
	 * value returned becomes onTouchEvent's result.
	 */
	public abstract static class OnBordersClickListener {
		public boolean onRightClick() {
			return false;
		}
		public boolean onLeftClick() {
			return false;
		}
	}
	
	public EditText2(Context context) {
		super(context);
	}
	public EditText2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EditText2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	OnBordersClickListener mBorderClickListener;
	public void setOnBorderClickListener(OnBordersClickListener listener) {
		mBorderClickListener = listener;
	}
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if(mBorderClickListener != null) {
			// Only ACTION_UP is checked, so down and move events still reach the normal handler.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				int mWidth = getWidth();
				int mRight = getCompoundPaddingRight();
				int mLeft = getCompoundPaddingLeft();
				float x = event.getX();
				// Example: width 300 and right compound padding 40 give a right click for x above
				// 260; x=250 falls through.
				if(x > mWidth - mRight)
					return mBorderClickListener.onRightClick();
				if(x < mLeft)
					return mBorderClickListener.onLeftClick();
			}
		}
		return super.onTouchEvent(event);
	}
}
