/*
 * Packs a cached search's what, where and id into a three-string list and back; decode reads
 * positions 0, 1 and 2, the order encode writes.
 */
package ru.quabenia.android.CustomItems;

import java.util.ArrayList;

public class SearchCacheItem {

	public String what = null;
	public String where = null;
	public String idnum = null;

	public SearchCacheItem() {

	}

	public void decode(ArrayList<String> list) {
		what = list.get(0);
		where = list.get(1);
		idnum = list.get(2);
	}

	public ArrayList<String> encode() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(what);
		list.add(where);
		list.add(idnum);
		return list;
	}
}
