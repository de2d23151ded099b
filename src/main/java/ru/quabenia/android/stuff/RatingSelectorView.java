/*
 * Image view that shows a rating picture and sets the rating from where a touch lands along its
 * width.
 */
package ru.quabenia.android.stuff;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RatingSelectorView extends ImageView {
	public RatingSelectorView(Context context) {
		super(context);
		updateDrawable();
	}

	public RatingSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateDrawable();
	}

	/**
	 * Starts at 0, so the constructors show the rating_0 image.
	 */
	int mRating = 0;

	public int getRating() {
		return mRating;
	}

	void updateDrawable() {
		setImageResource(RatingImageSelector.select(mRating));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float width = getWidth();
		float percent = x / width;
		// Every touch event, including moves, sets the rating by rounding up the fraction of the
		// width times five. Example: on a 200-pixel view, x=50 gives 0.25*5=1.25, so the rating is
		// 2; x=0 gives 0.
		mRating = (int) FloatMath.ceil(percent * 5);
		updateDrawable();
		return super.onTouchEvent(event);
	}
}
