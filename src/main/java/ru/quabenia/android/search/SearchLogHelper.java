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
	
	public Cursor logSearch(SQLiteDatabase db, String what, String where) {
		final String cityid = String.valueOf(Main.cApplication.CurrentCity.idnum);

		Cursor cr = null;
		// Builds full-text prefix matches; for example what "Cafe" and where "Lenina" give the
		// pattern "cafe* lenina*" over the whole table.
		if (what != null && what.length() > 0) {
			what = String.format("%s*", what.toLowerCase());
			if ( null != where && where.length() > 0 ) {
				where = String.format("%s %s*", what, where.toLowerCase());
				final String query = "SELECT rowid as _id, whatStr, whereStr from search_log where cityid = ? and search_log match ?";
				cr = db.rawQuery(query, new String[] {cityid, where});
			}
			else {
				cr = db.rawQuery("SELECT rowid as _id, whatStr, whereStr FROM search_log WHERE cityid = ? AND whatStr MATCH ?", new String[]{cityid, what});
			}
		}
		else {
			if (where != null && where.length() > 0) {
				cr = db.rawQuery("SELECT rowid as _id, whatStr, whereStr FROM search_log WHERE cityid = ? AND whereStr MATCH ?", new String[]{cityid, String.format("%s*", where.toLowerCase())});
			}
			else {
				// With both terms empty, every logged query for the current city is returned.
				cr = db.rawQuery("SELECT rowid as _id, whatStr, whereStr FROM search_log WHERE cityid = ?", new String[]{cityid});
			}
		}
		return cr;
	}
}
