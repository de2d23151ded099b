package ru.quabenia.android.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.quabenia.android.Main;

public class SearchLogHelper {
	
	/**
	 * Returns true if a row with exactly this city, what and where text already exists.
	 */
	static boolean alreadyContains(SQLiteDatabase db, String cityid, String where, String what) {
		final Cursor c = db.rawQuery("select rowid from search_log where cityid = ? and whatStr = ? and whereStr = ?",
				new String[]{cityid, what, where});
		try {
			if (c.moveToFirst()) {
				return true;
			}			
		}
		finally {
			c.close();
		}
		return false;
	}
	
	public void logSearchQuery(SQLiteDatabase db, String where, String what) {
		final String currentCityID = String.valueOf(Main.cApplication.CurrentCity.idnum);
		// Skips the insert when the same query was already logged for the current city, so no
		// duplicate rows are added.
		if (!alreadyContains(db, currentCityID, where, what)) {
			final ContentValues values = new ContentValues();
			values.put("cityid", currentCityID);
			values.put("whatStr", what);
			values.put("whereStr", where);
			db.insert("search_log", null, values);
		}
	}
	
	/**
	 * The words of the text, lower-cased, as full-text tokens in double quotes, the last one a
	 * prefix: "Cafe Mir" gives "cafe" "mir*". Quotes typed are dropped, so no character of the
	 * text acts as a MATCH operator.
	 */
	static String matchTokens(String text) {
		final StringBuilder buf = new StringBuilder();
		for (String w : text.toLowerCase().replace('"', ' ').trim().split("\\s+")) {
			buf.append(buf.length() > 0 ? " \"" : "\"").append(w).append('"');
		}
		return buf.insert(buf.length() - 1, '*').toString();
	}

	public Cursor logSearch(SQLiteDatabase db, String what, String where) {
		final String cityid = String.valueOf(Main.cApplication.CurrentCity.idnum);

		Cursor cr = null;
		// Builds full-text prefix matches; for example what "Cafe" and where "Lenina" give the
		// pattern "cafe*" "lenina*" over the whole table.
		if (what != null && what.length() > 0) {
			what = matchTokens(what);
			if ( null != where && where.length() > 0 ) {
				where = String.format("%s %s", what, matchTokens(where));
				final String query = "SELECT rowid as _id, whatStr, whereStr from search_log where cityid = ? and search_log match ?";
				cr = db.rawQuery(query, new String[] {cityid, where});
			}
			else {
				cr = db.rawQuery("SELECT rowid as _id, whatStr, whereStr FROM search_log WHERE cityid = ? AND whatStr MATCH ?", new String[]{cityid, what});
			}
		}
		else {
			if (where != null && where.length() > 0) {
				cr = db.rawQuery("SELECT rowid as _id, whatStr, whereStr FROM search_log WHERE cityid = ? AND whereStr MATCH ?", new String[]{cityid, matchTokens(where)});
			}
			else {
				// With both terms empty, every logged query for the current city is returned.
				cr = db.rawQuery("SELECT rowid as _id, whatStr, whereStr FROM search_log WHERE cityid = ?", new String[]{cityid});
			}
		}
		return cr;
	}
}
