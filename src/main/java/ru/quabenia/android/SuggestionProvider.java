/*
 * Answers search suggestion queries for the app's data. query matches the suggestion URIs, runs a
 * whatWhere search with the typed text, and copies up to the URI's limit rows into an OrgCursor.
 * OrgCursor is an in-memory Cursor exposing the suggestion column names the search UI reads. Rows
 * whose obj_type is "branch" carry a view action, a data URI and their id, while other rows leave
 * those columns null. Insert, update and delete are not supported.
 */
package ru.quabenia.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;

public class SuggestionProvider extends ContentProvider {
	
	
    /**
     * Returned as the suggest_intent_action value for branch entries.
     */
    public static String VIEW_BRANCH_ACTION = "ru.quabenia.android.VIEW_BRANCH";
    
	/**
	 * Returned as suggest_intent_data for branch entries. The search framework appends the
	 * suggest_intent_data_id value to it.
	 */
	public static final String BRANCH_CONTENT_URI = "content://ru.quabenia.android/branches";
	
	public static final String BRANCH_MIME_TYPE = "vnd.android.cursor.item/quabenia.branch";

	public static String AUTHORITY = "ru.quabenia.android.SuggestionProvider";

	/**
	 * Both suggestion URI forms registered in the constructor map to code 0, the only case query
	 * handles.
	 */
	UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * Read-only cursor whose rows are all loaded in the constructor. Only the members the
	 * suggestion list uses are implemented, and the rest throw RuntimeException.
	 */
	static class OrgCursor implements Cursor {
		/**
		 * Plain entry whose intent methods return null, leaving the intent columns empty.
		 */
		static class OrgEntry {
			public final int objID;
			public final String name;

			public OrgEntry(int inObjID, String inName) {
				objID = inObjID;
				name = inName;				
			}
			
			public String intentAction() {
				return null;
			}

			public String intentDataType() {
				return null;
			}

			public String intentDataId() {
				return null;
			}
		}
		
		static class BranchOrgEntry extends OrgEntry {
			public BranchOrgEntry(int inObjID, String inName) {
				super(inObjID, inName);
			}

			@Override
			public String intentAction() {
				return VIEW_BRANCH_ACTION;
			}

			@Override
			public String intentDataType() {
				return BRANCH_CONTENT_URI;
			}

			@Override
			public String intentDataId() {
				return String.valueOf(objID);
			}
		}

		/**
		 * Index numbering is private to this cursor. getColumnIndex maps names onto these numbers,
		 * and getInt and getString switch on them, with 0 unused.
		 */
		public static final int ID_COLUMN = 1;
		public static final int NAME_COLUMN = 2;		
		public static final int QUERY_COLUMN = 3;
		public static final int INTENT_ACTION_COLUMN = 4;
		public static final int INTENT_DATA_COLUMN = 5;
		public static final int INTENT_DATA_ID_COLUMN = 6;
		
		/**
		 * Starts at -1, before the first row, so the first moveToNext lands on 0.
		 */
		int position = -1;
		List<OrgEntry> foundList;
		
		/**
		 * Reads the idf, name and obj_type columns of the current row. Only an obj_type equal to
		 * "branch" yields a BranchOrgEntry.
		 */
		static OrgEntry entryFactory(SQLiteCursor cur) throws SQLiteException {
			int objID = cur.intValue("idf");
			String objName = cur.stringValue("name");
			String objType = cur.stringValue("obj_type");

			final boolean isBranch = "branch".compareTo(objType) == 0;
			
			return  isBranch ? new BranchOrgEntry(objID, objName) : new OrgEntry(objID, objName);
		}

		/**
		 * cur.next() is evaluated before the limit test. With limit 2 and five rows, two entries
		 * are kept, and with limit 0 the list stays empty. The source cursor is disposed in
		 * finally, which is why close has nothing left to do.
		 */
		public OrgCursor(SQLiteCursor cur, int limit) throws SQLiteException {
			foundList = new ArrayList<OrgEntry>(limit);					
			try {
				int totalSearched = 0;
				while (cur.next() && (totalSearched < limit)) {
					++totalSearched;
					
					OrgEntry e = entryFactory(cur);
					foundList.add(e);
				}
			} finally {
				cur.dispose();
			}
		}

		public void close() {
			//Ничего не делаем, все уже сделано раньше.			
		}

		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			throw new RuntimeException();
		}

		public void deactivate() {
			throw new RuntimeException();
		}

		public byte[] getBlob(int columnIndex) {
			throw new RuntimeException();
		}

		public int getColumnCount() {
			return 6;
		}

		/**
		 * Maps the SearchManager suggestion column names to this cursor's indexes. Any other name
		 * gives -1.
		 */
		public int getColumnIndex(String columnName) {
			if ("_id".compareTo(columnName) == 0) {
				return ID_COLUMN; 
			} else if ("suggest_text_1".compareTo(columnName) == 0) {
				return NAME_COLUMN;
			} else if ("suggest_intent_query".compareTo(columnName) == 0) {
				return QUERY_COLUMN;
			} else if ("suggest_intent_action".compareTo(columnName) == 0) {
				return INTENT_ACTION_COLUMN;
			} else if ("suggest_intent_data".compareTo(columnName) == 0) {
				return INTENT_DATA_COLUMN;
			} else if ("suggest_intent_data_id".compareTo(columnName) == 0) {
				return INTENT_DATA_ID_COLUMN;
			} else {
				return -1;
			}
		}

		public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
			int result = getColumnIndex(columnName);
			if (result == -1) {
				throw new IllegalArgumentException();
			} else {
				return result;
			}						
		}

		public String getColumnName(int columnIndex) {
			throw new RuntimeException();
		}

		public String[] getColumnNames() {
			throw new RuntimeException();
		}

		public int getCount() {
			return foundList.size();
		}

		public double getDouble(int columnIndex) {
			throw new RuntimeException();
		}

		public Bundle getExtras() {
			return Bundle.EMPTY;
		}

		public float getFloat(int columnIndex) {
			throw new RuntimeException();
		}

		/**
		 * The id is the only numeric column, and getLong delegates here, so _id can be read as int
		 * or long.
		 */
		public int getInt(int columnIndex) {
			if (columnIndex != ID_COLUMN) {
				throw new RuntimeException();
			}
			return foundList.get(position).objID;
		}

		public long getLong(int columnIndex) {
			return getInt(columnIndex);
		}

		public int getPosition() {
			return position;
		}

		public short getShort(int columnIndex) {
			throw new RuntimeException();
		}

		public int getType(int columnIndex) {
			throw new RuntimeException();
		}

		/**
		 * The name fills both the displayed text and the query column. The intent columns come
		 * from the entry type, so they are null for non-branch entries.
		 */
		public String getString(int columnIndex) {
			OrgEntry e = foundList.get(position);
			switch (columnIndex) {
			case NAME_COLUMN:
				return e.name;
			case QUERY_COLUMN:
				return e.name;
			case INTENT_ACTION_COLUMN:
				return e.intentAction();
			case INTENT_DATA_COLUMN:
				return e.intentDataType();
			case INTENT_DATA_ID_COLUMN:
				return e.intentDataId();
			default:
				throw new RuntimeException();
			}
		}

		public boolean getWantsAllOnMoveCalls() {
			throw new RuntimeException();
		}

		public boolean isAfterLast() {
			throw new RuntimeException();
		}

		public boolean isBeforeFirst() {
			throw new RuntimeException();
		}

		public boolean isClosed() {
			throw new RuntimeException();
		}

		public boolean isFirst() {
			return position == 0;
		}

		public boolean isLast() {
			return position == (foundList.size() - 1);
		}

		public boolean isNull(int columnIndex) {
			throw new RuntimeException();
		}

		/**
		 * The position changes even when the move goes out of range. The return value reports
		 * whether it is still inside the list.
		 */
		public boolean move(int offset) {
			position += offset;
			return (position >= 0) && (position < foundList.size());
		}

		public boolean moveToFirst() {
			position = 0;
			return foundList.size() > 0;
		}

		public boolean moveToLast() {
			position = foundList.size()-1;
			return foundList.size() > 0;
		}

		public boolean moveToNext() {
			return ++position < foundList.size();
		}

		public boolean moveToPosition(int position) {
			if ((position < 0) || (position >= foundList.size())) {
				return false;
			} else {
				this.position = position;
				return true;
			}			
		}

		public boolean moveToPrevious() {
			return --position >= 0;
		}

		/**
		 * The data is fixed after construction, so observers and notification URIs are ignored.
		 */
		public void registerContentObserver(ContentObserver observer) {
		}

		public void registerDataSetObserver(
				DataSetObserver observer) {
		}

		public boolean requery() {
			return false;
		}

		public Bundle respond(Bundle extras) {
			return null;
		}

		public void setNotificationUri(ContentResolver cr, Uri uri) {
		}

		public void unregisterContentObserver(ContentObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}		
	}

	public SuggestionProvider() {
		super();
		
		// Registers both the bare suggestion path and the path followed by the typed text.
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
		uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		// Returning true reports that the provider was successfully loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String query, String[] selectionArgs,
			String sort) {
		
		Cursor result = null;
		// With no active database, query returns null.
		SQLiteDatabase db = ApplicationContext.getActiveDatabase();
		
		if (db != null) {
			try {
				switch (uriMatcher.match(uri)) {
				case 0:
					{
						// The typed text is taken from selectionArgs[0], not from the URI path.
						// Empty text also gives a null result.
						final String q = selectionArgs[0];		
						if (q.length() > 0) {
							SQLiteCursor cur = ApplicationContext.getSearchClass().whatWhere("", q);
							// The row cap comes from the URI's limit query parameter.
							final int limit = Integer.parseInt(uri.getQueryParameter("limit"));
							
							result = new OrgCursor(cur, limit);
						}
					}
					break;
				
				}
			} catch (SQLiteException ex) {
				//Глушим ошибочку. В этом случае мы просто не сможем показать ничего.				
			}
		}
		
		return result;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
