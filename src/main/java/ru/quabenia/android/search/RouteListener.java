/*
 * Appends each x, y pair it receives as a PointF to the caller's list; CarPathFinding passes it to
 * the native search.
 */
package ru.quabenia.android.search;

import android.graphics.PointF;

import java.util.ArrayList;

public class RouteListener {
	ArrayList<PointF> mResultArray;

	public RouteListener(ArrayList<PointF> resultArray) {
		mResultArray = resultArray;
	}
	@SuppressWarnings("unused")
	public void addPoint(float x, float y) {
		mResultArray.add(new PointF(x, y));
	}
}
