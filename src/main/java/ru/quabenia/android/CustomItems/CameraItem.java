/*
 * Holds one camera's name, number, direction and positions, and hit-tests a tap against a fixed
 * square anchored at rectX, rectY; toString gives the name.
 */
package ru.quabenia.android.CustomItems;

import android.graphics.PointF;

public class CameraItem {
	public String name; // имя
    public static float CameraSizeX = 30;
	public static float CameraSizeY = 30;
    public int idnum;
	public int direction = 0;
	public float posX = 0;
	public float posY = 0;
	public float rectX = 0;
	public float rectY = 0;

	public boolean IsIntersect(PointF clickPoint) {
		float diff_x = clickPoint.x - rectX;
		float diff_y = clickPoint.y - rectY;

		// The test is half-open: with rectX 10, a tap at x 39 hits and a tap at x 40 misses.
		if (diff_x >= 0 && diff_x < CameraSizeX)
			if (diff_y >= 0 && diff_y < CameraSizeY)
				return true;
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
