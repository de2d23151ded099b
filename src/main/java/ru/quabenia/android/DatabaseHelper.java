/*
 * Defines the local SQLite schema through Android's SQLiteOpenHelper. onCreate builds the config,
 * cities, bookmarks and parameters tables plus a full-text search_log table, and seeds config with
 * one default row; onUpgrade drops every table and rebuilds it.
 */
package ru.quabenia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	static final String DATABASE_NAME  = "database.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
	 * here drops all tables.
	 */
	static final int    DATABASE_VERSION = 9;

 public DatabaseHelper(Context context) {
     super(context, DATABASE_NAME, null, DATABASE_VERSION);
 }

 @Override
 public synchronized void close() {
     super.close();
 }
 
 @Override
 public void onCreate(SQLiteDatabase db) {
	 	String sql;
		sql = "CREATE TABLE IF NOT EXISTS config("+
									"City int, "+
									"Zoom int, "+
									"PosX float, "+
									"PosY float, "+
									"APILogin char(-1), "+
		 							"APIPass char(-1), "+
		 							"APIId integer null, "+
		 							"RSAKey   char(-1), "+
		 							"DeviceLogin  char(-1) "+
									")";
	  db.execSQL(sql);
	  // Seeds the single config row; APIId and DeviceLogin are omitted and stay NULL, while Zoom,
	  // PosX and PosY start at -1.
	  db.execSQL("INSERT INTO config (City, Zoom, PosX, PosY, APILogin, APIPass, RSAKey)" +
	  			"VALUES (0, -1, -1, -1, NULL, NULL, NULL)");
	  sql = "CREATE TABLE IF NOT EXISTS cities("+
						"idnum int PRIMARY KEY, "+
						"name char(-1), "+
						"DBName char(-1), "+
						"sizeDownloaded int, "+
						"version char(-1), "+
						"gpsZone char(-1), "+
						"DownloadLink char(-1)"+
						")"; 
	  db.execSQL(sql);
	   sql = "CREATE TABLE IF NOT EXISTS bookmarks("+
						"Version int, "+
						"Type int, "+
						"Idx int, "+
						"Name char(-1), "+
						"Key char(-1), "+
						"CityId int "+
						")"; 
	   db.execSQL(sql);
	   sql = "CREATE TABLE IF NOT EXISTS parameters("+
						"id char(-1), "+
						"idnum int, "+
						"Name char(-1), "+
						"Type char(-1), "+
						"UUID int, "+
						"GOID int, "+
						"X int, "+
						"Y int "+
						")";
	   db.execSQL(sql);
	   // FTS3 virtual tables allow untyped columns, and their text can be queried with MATCH.
	   sql = "CREATE VIRTUAL TABLE search_log USING FTS3" +
	   		"(cityid int, " +
	   		"whatStr, " +
	   		"whereStr);";
	   db.execSQL(sql);
 }

 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
     // Every table is dropped whatever oldVersion is, so all rows are lost and onCreate restores
     // only the default config row.
     db.execSQL("DROP TABLE IF EXISTS config");
     db.execSQL("DROP TABLE IF EXISTS cities");
     db.execSQL("DROP TABLE IF EXISTS search_log");
     db.execSQL("DROP TABLE IF EXISTS bookmarks");
     db.execSQL("DROP TABLE IF EXISTS parameters");
     onCreate(db);
 }
}
