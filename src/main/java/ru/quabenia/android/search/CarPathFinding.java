/*
 * Loads routing data once through native code from a database handle and runs native route
 * searches. Loading and searching share one lock, so a search never overlaps a load or another
 * search.
 */
package ru.quabenia.android.search;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.quabenia.android.sqlite.SQLiteDatabase;

public class CarPathFinding {
	public static float lastRouteLen;

	final static Lock lock = new ReentrantLock();

	static volatile boolean dataLoaded = false;
	
	public static void clear() {
		dataLoaded = false;
	}
	
	public static boolean needLoading() {
		return !dataLoaded;
	}
	
	static public void loadData(SQLiteDatabase db) {
		// tryLock returns at once if the lock is held, so this call may return before any data is
		// loaded.
		if (lock.tryLock()) {	// Lock not loaded yet ... so other threads can
								// not do it too
			try {
				if (!dataLoaded) {
					loadEdges(db.getSQLiteHandle());
					dataLoaded = true;
				}
			} finally {
				lock.unlock();
			}
		}
	}
	
	public static boolean searchRoute(ArrayList<PointF> routePoints, PointF src, PointF dst) {
		boolean success = false;
		lock.lock();
		try {
			final float routeLen = trySearch(new RouteListener(routePoints), src.x, src.y, dst.x, dst.y);
			// Only a positive length counts as success and updates lastRouteLen; otherwise no
			// length point is added.
			if (routeLen > 0) {
				success = true;
				lastRouteLen = routeLen;
				// Route length is appended as the last point
				routePoints.add(new PointF(lastRouteLen, 0));
			}
		} finally {
			lock.unlock();
		}
		return success;
	}
	
	static native int loadEdges(int dbHandle);
	
	static native float trySearch(RouteListener li, float fromLon, float fromLat, float toLon, float toLat);
}
