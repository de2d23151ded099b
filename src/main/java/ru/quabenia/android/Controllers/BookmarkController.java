/*
 * Keeps two in-memory bookmark maps, favorites keyed by item name and recent searches keyed by
 * type and request text, stores them in the SQLite tables bookmarks and parameters, and fills
 * mList with the entries the current Page shows for the current city. LoadConfig reads each stored
 * key, and each Bookmark then loads its own row and parameter row. SaveConfig empties both tables
 * and rewrites every in-memory entry, so it must see the complete state. AddFavorite and
 * AddLastSearch change the maps and then call the application-wide SaveConfig. UpdatePage must run
 * after Page is set, and TryOpenBookmark opens a screen chosen by the bookmark's Type.
 */
package ru.quabenia.android.Controllers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import ru.quabenia.android.BranchInfoActivity;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.Main;
import ru.quabenia.android.Map;
import ru.quabenia.android.SearchOptionsActivity;

public class BookmarkController
{
	public static BookmarkController bookmarks=new BookmarkController();
	/**
	 * Selects what UpdatePage lists: 0 lists favorites, 1 lists recent searches, and any other
	 * value, including the initial -1, leaves mList empty.
	 */
	public int Page=-1;
	public Bookmark mLastBookmark=null;
	static final boolean ShowBookmarksFromEnd=true;
	private static final int MaxLastPages=50;


	/**
	 * The displayed subset, rebuilt by UpdatePage from one of the two maps.
	 */
	public ArrayList<Bookmark> mList;
	public HashMap<String, Bookmark> mFavorites;
	public HashMap<String, Bookmark> mLast;

	public BookmarkController()
	{
		mList=new ArrayList<Bookmark>();
		mFavorites=new HashMap<String, Bookmark>();
		mLast=new HashMap<String, Bookmark>();
	}

	public void SortList()
	{
		// Sorts by descending Index, so Index values 0, 1, 2 display as 2, 1, 0, with the highest
		// index first.
		Collections.sort(mList, new Comparator<Bookmark>()
		{ 
			public int compare(Bookmark object1, Bookmark object2)
			{ 
				return object2.Index-object1.Index; 
			} 
		});
	}



	public void LoadConfig()
	{
		String value;
		SQLiteDatabase db=Main.cApplication.DBHelper.getReadableDatabase();

		Cursor c=db.rawQuery("SELECT Key FROM bookmarks", null);

		try
		{
			while(c.moveToNext())
			{
				value=c.getString(0);

				Bookmark b=new Bookmark();
				b.Load(value);

				// Type 0 marks a favorite, and every other type is treated as a recent search.
				if(b.Type==0)
					mFavorites.put(b.Key, b);
				else
					mLast.put(b.Key, b);
			}
		}
		finally
		{
			c.close();
		}
	}

	public void SaveConfig(SQLiteDatabase db)
	{
		// Both tables are cleared before the rewrite, so any bookmark removed from the maps is
		// also gone from storage after this call.
		db.execSQL("DELETE FROM bookmarks");
		db.execSQL("DELETE FROM parameters");

		{
			Bookmark b;
			for(String key:mFavorites.keySet())
			{
				b=mFavorites.get(key);

				b.Save(db);
			}
		}

		{
			Bookmark b;
			for(String key:mLast.keySet())
			{
				b=mLast.get(key);
				b.Save(db);
			}
		}
	}

	public boolean AddFavorite(SearchItem item)
	{
		boolean createNew;
		// Favorites are keyed by the item name alone, so a second item with the same name replaces
		// the first one's parameters.
		Bookmark obj=mFavorites.get(item.Name);

		if(obj!=null)
		{
			obj.Parameters.clear();
			createNew=false;
		}
		else
		{
			obj=new Bookmark();
			obj.Type=0;
			obj.Key=item.Name;
			obj.Name=item.Name;
			// A new favorite gets the map size before insertion as its Index, so with 3 favorites
			// already stored the new one gets Index 3.
			obj.Index=mFavorites.size();
			obj.CityId=Main.cApplication.CurrentCity.idnum;
			obj.Parameters=new ArrayList<Object>();
			mFavorites.put(obj.Key, obj);

			createNew=true;
		}



		// The parameter order (idnum, name, type, uuid, goid) matches the order getSearchItem and
		// saveParameters read back. An existing entry keeps its Index and CityId.
		obj.Parameters.clear();
		obj.Parameters.add(Integer.valueOf(item.idnum));
		obj.Parameters.add(item.Name);
		obj.Parameters.add(item.Type);
		obj.Parameters.add(Integer.valueOf(item.uuid));
		obj.Parameters.add(Integer.valueOf(item.goid));

		Main.cApplication.SaveConfig();
		// Returns true only when a new favorite was created.
		return createNew;
	}

	/**
	 * Runs only once the recent list holds 50 or more entries. It walks the keys in HashMap order
	 * and decrements each Index until it reaches one below 1, then removes that entry, so at most
	 * one entry is dropped per call.
	 */
	public void CheckLastArray()
	{
		if(mLast.size()<MaxLastPages)
			return;

		Bookmark b;
		String needRemoveKey=null;
		for(String key:mLast.keySet())
		{
			b=mLast.get(key);
			if(b.Index<1)
			{
				needRemoveKey=key;
				break;
			}

			b.Index--;
		}

		if(needRemoveKey!=null)
			mLast.remove(needRemoveKey);
	}

	public Bookmark AddLastSearch(String request, int type, ArrayList<Object> params)
	{
		assert(params != null);
		Bookmark b;

		if(request.length()==0)
			return null;

		// Builds the key from the type and the request, so type 1 with request "cafe" gives
		// "1_cafe", and the same text under another type is kept separately.
		String reqKey=String.format("%d_%s", type, request);
		Bookmark obj=mLast.get(reqKey);

		if(obj!=null)
		{
			// A repeated search moves to the top index, size-1, and entries above its old slot
			// shift down by one. With 4 entries and an old index of 1, it becomes 3 and indexes 2
			// and 3 become 1 and 2.
			int k=obj.Index;
			obj.Index=mLast.size()-1;

			for(String key:mLast.keySet())
			{
				b=mLast.get(key);
				if(b==obj)
					continue;

				if(b.Index>k)
					b.Index--;
			}
		}
		else
		{
			// Makes room first, so the new entry's Index is the size after any removal.
			CheckLastArray();

			b=new Bookmark();
			b.Type=type;
			b.Key=reqKey;
			b.Name=request;
			b.Index=mLast.size();
			b.CityId=Main.cApplication.CurrentCity.idnum;
			b.Parameters=params;
			mLast.put(b.Key, b);

			Main.cApplication.SaveConfig();
			return b;
		}

		// Repeated searches return null and do not trigger a save. Only a newly created entry is
		// returned.
		return null;
	}

	public void UpdatePage()
	{
		mList.clear();

		// Only bookmarks for the current city are listed, and the result is then sorted by Index.
		if(Page==0)
		{
			Bookmark bookmark;

			for(String key:mFavorites.keySet())
			{
				bookmark=mFavorites.get(key);

				if(IsValidBookmark(bookmark))
					mList.add(bookmark);
			}

			SortList();
		}
		else if(Page==1)
		{
			Bookmark bookmark;

			for(String key:mLast.keySet())
			{
				bookmark=mLast.get(key);

				if(IsValidBookmark(bookmark))
					mList.add(bookmark);
			}

			SortList();
		}
	}

	public void ClearLastSearch()
	{
		mList.clear();
		mLast.clear();
	}

	
	void ShowSearchWhatWhere(String what,String where,Context c) {
        Intent searchIntent=new Intent(c, SearchOptionsActivity.class);
        searchIntent.putExtra("what_query", what);
        searchIntent.putExtra("where_query", where);
        c.startActivity(searchIntent);
        }

	public void TryOpenBookmark(Bookmark b,Context c)
	{
		try
		{
			// Remembered before dispatch, so it is set even if opening fails.
			mLastBookmark=b;

			if(b.Type==0)
			{
				c.startActivity(new Intent(c, Map.class));
				MapController.map.ShowAddress(b.getSearchItem());
			}
			else if(b.Type==1)
			{
				ShowSearchWhatWhere(b.Name, "", c);
			}
			else if(b.Type==2)
			{
				ShowSearchWhatWhere("", b.Name, c);
			}
			else if(b.Type==6)
			{
				// Type 6 stores both queries joined by "!!!". Nothing opens unless the split
				// yields exactly two parts.
				String[] parts=b.Name.split("!!!");
				if(parts.length==2)
				{
					ShowSearchWhatWhere(parts[0], parts[1], c);
				}
			}
			else if(b.Type==3)
			{
				c.startActivity(new Intent(c, Map.class));
				// Types 3 and 4 both open the map and differ only in the second argument passed to
				// ShowSearchBusStop, 1 or 0.
				TransportController.trans.ShowSearchBusStop(b.Name, 1);
			}
			else if(b.Type==4)
			{
				c.startActivity(new Intent(c, Map.class));
				TransportController.trans.ShowSearchBusStop(b.Name, 0);
			}
			else if(b.Type==5)
			{
				// nothing to open for this type
			}
			else if(b.Type==7) // Branch
			{
				Intent intent=new Intent(c, BranchInfoActivity.class);
				intent.putExtra(BranchInfoActivity.BRANCH_ID, b.getSearchItem().idnum);
				c.startActivity(intent);
			}
			else if(b.Type==8 || b.Type==9)
			{
				Intent intent=new Intent(c, Map.class);
				intent.putExtra("search_item_extra", b.getSearchItem());
				c.startActivity(intent);
			}
		}
		catch(Exception e)
		{
			// Any failure while opening is logged and not rethrown.
			Log.e("quabenia", e.getMessage(), e);
		}
	}

	public boolean IsValidBookmark(Bookmark b)
	{
		return b.CityId==Main.cApplication.CurrentCity.idnum;
	}




	public static class Bookmark
	{
		/**
		 * 0 means favorite. Other values select the action in TryOpenBookmark.
		 */
		public int Type;
		/**
		 * Sort order within its list. Higher values are shown first.
		 */
		public int Index;
		public String Name;
		public String Key;
		public int CityId;
		public ArrayList<Object> Parameters=new ArrayList<Object>();


		/**
		 * Reads the row whose Key matches. If there is none, the fields keep their defaults and
		 * Parameters keeps its empty list.
		 */
		void Load(String key)
		{
			SQLiteDatabase db=Main.cApplication.DBHelper.getReadableDatabase();
			String[] columns={ "Version", "Type", "Idx", "Name", "Key", "CityId" };
			String whereClause="Key = ?";
			String[] whereSelectionArgs={ key };
			Cursor c=db.query("bookmarks", columns, whereClause, whereSelectionArgs, null, null, null);

			try
			{
				if(c.moveToFirst())
				{
					Type=c.getInt(1);
					Index=c.getInt(2);
					Name=c.getString(3);
					Key=c.getString(4);
					CityId=c.getInt(5);

					Parameters=getParameters();
				}
			}
			finally
			{
				c.close();
			}
		}

		/**
		 * Loads the parameters row whose id equals this bookmark's Key, in the order idnum, name,
		 * type, uuid, goid, x, y. Returns an empty list when no row exists.
		 */
		ArrayList<Object> getParameters()
		{
			SQLiteDatabase db=Main.cApplication.DBHelper.getReadableDatabase();

			ArrayList<Object> result=new ArrayList<Object>();
			String[] columns={ "id", "idnum", "Name", "Type", "UUID", "GOID", "X", "Y" };
			String whereClause="id = ?";
			String[] whereSelectionArgs={ Key };
			Cursor c=db.query("parameters", columns, whereClause, whereSelectionArgs, null, null, null);

			try
			{
				if(c.moveToFirst())
				{
					result.add(Integer.valueOf(c.getInt(1)));
					result.add(c.getString(2));
					result.add(c.getString(3));
					result.add(Integer.valueOf(c.getInt(4)));
					result.add(Integer.valueOf(c.getInt(5)));
					result.add(Integer.valueOf(c.getInt(6)));
					result.add(Integer.valueOf(c.getInt(7)));
				}
			}
			finally
			{
				c.close();
			}

			return result;
		}
		
		void saveParameters(SQLiteDatabase db)
		{
			// Bookmarks without parameters write no parameters row. Otherwise at least five
			// entries are needed, because indexes 0 to 4 are read unconditionally.
			if(Parameters==null || Parameters.size()==0)
				return;

			ContentValues values=new ContentValues();
			String type=(String) Parameters.get(2);
			// A missing type is stored as an empty string, and missing coordinates are stored as
			// 0.
			if(type==null)
				type="";

			int x=0;
			int y=0;

			if(Parameters.size()>5)
				x=((Integer) Parameters.get(5)).intValue();

			if(Parameters.size()>6)
				y=((Integer) Parameters.get(6)).intValue();

			values.put("id", Key);
			values.put("idnum", (Integer) Parameters.get(0));
			values.put("Name", (String) Parameters.get(1));
			values.put("Type", type);
			values.put("UUID", (Integer) Parameters.get(3));
			values.put("GOID", (Integer) Parameters.get(4));
			values.put("X", Integer.valueOf(x));
			values.put("Y", Integer.valueOf(y));

			db.insert("parameters", null, values);
		}
		
		void Save(SQLiteDatabase db)
		{
			ContentValues values=new ContentValues();
			// Every row is written with Version 2.
			values.put("Version", Integer.valueOf(2));
			values.put("Type", Integer.valueOf(Type));
			values.put("Idx", Integer.valueOf(Index));
			values.put("Name", Name);
			values.put("Key", Key);
			values.put("CityId", Integer.valueOf(CityId));
			db.insert("bookmarks", null, values);


			// The parameters row uses Key as its id, which is how getParameters finds it again.
			saveParameters(db);
		}

		public int getIdnumFromParameters()
		{
			return ((Integer) Parameters.get(0)).intValue();
		}



		public SearchItem getSearchItem()
		{
			// Returns null when fewer than five parameters exist. Coordinates are set only when
			// the sixth and seventh entries are present.
			if(Parameters!=null && Parameters.size()>=5)
			{
				SearchItem item;
				int idnum, uuid, goid;
				String Name, Type;

				idnum=((Integer) Parameters.get(0)).intValue();
				Name=(String) Parameters.get(1);
				Type=(String) Parameters.get(2);
				uuid=((Integer) Parameters.get(3)).intValue();
				goid=((Integer) Parameters.get(4)).intValue();

				item=new SearchItem();
				item.idnum=idnum;
				item.Name=Name;
				item.Type=Type;
				item.uuid=uuid;
				item.goid=goid;

				if(Parameters.size()>5)
					item.x=((Integer) Parameters.get(5)).intValue();

				if(Parameters.size()>6)
					item.y=((Integer) Parameters.get(6)).intValue();

				return item;
			}

			return null;
		}

		/**
		 * Replaces all parameters with seven entries in the layout getSearchItem reads.
		 */
		public void SetParameters(int idnum, String name, String type, int uuid, int goid, Float x, Float y)
		{
			Parameters.clear();
			Parameters.add(Integer.valueOf(idnum));
			Parameters.add(name);
			Parameters.add(type);
			Parameters.add(Integer.valueOf(uuid));
			Parameters.add(Integer.valueOf(goid));
			Parameters.add(x);
			Parameters.add(y);
		}


	}
}
