/*
 * Keeps the comma-separated stop ids of a route for each direction. On request, it turns either
 * list into bus-stop search items, fetched through the given SearchClass and returned in the
 * list's own order.
 */
package ru.quabenia.android.CustomItems;

import java.util.Arrays;
import java.util.List;

import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteException;

public class RouteItem {
	final String mForwardStops;
	final String mBackwardStops;
	final SearchClass mSearchClass;

	public RouteItem(SearchClass searchClass, String forwardStops) {
		this(searchClass, forwardStops, null);
	}

	public RouteItem(SearchClass searchClass, String forwardStops, String backwardStops) {
		mSearchClass=searchClass;
		mForwardStops = forwardStops;
		mBackwardStops = backwardStops;
	}

	/**
	 * The result has one slot per key, and ids with no matching row leave their slot null.
	 */
	Iterable<SearchItem> listOfbusstop(String stopIds) throws SQLiteException {
		List<String> keys = Arrays.asList(stopIds.split(","));
		SearchItem[] list = new SearchItem[keys.size()];
		String f = "SELECT st.id, st.name, st.x, st.y, st.uuoid as uuid FROM dv_stops st WHERE st.id in (%s)";

		f = String.format(f, stopIds);

		SQLiteCursor res = mSearchClass.getBusstopInfoForList(stopIds);
		try {
			while (res.next()) {
				SearchItem item = new SearchItem();
				item.idnum = res.intValue("id");
				item.Name = res.stringValue("name");
				item.x = (float) res.doubleValue("x");
				item.y = (float) res.doubleValue("y");
				item.uuid = res.intValue("uuid");
				item.Type = "bus";

				String nstr = Integer.toString(item.idnum);
				int i = 0;
				// Each row is placed at every position whose key text equals its id, so "12,7,12"
				// yields item 12, item 7, item 12; a key with spaces never matches.
				for (String key : keys) {
					if (key.equals(nstr)) {
						list[i] = item;
					}
					i++;
				}
			}
		} finally {
			res.dispose();
		}
		
		return Arrays.asList(list);
	}

	public Iterable<SearchItem> forward() throws SQLiteException {
		return listOfbusstop(mForwardStops);
	}

	/**
	 * This needs the three-argument constructor with a non-null backward list, since the string is
	 * split.
	 */
	public Iterable<SearchItem> backward() throws SQLiteException {
		return listOfbusstop(mBackwardStops);
	}
}
