/*
 * Describes one downloadable city from two sources: its row in a cities table, and details read
 * from that city's own active map database. Both load methods fill the same seven catalogue fields
 * in the same column order. save writes those fields back with REPLACE, so an existing row with
 * the same idnum is overwritten.
 */
package ru.quabenia.android.CustomItems;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.quabenia.android.ApplicationContext;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteException;

public class City {
	public String name;
	public String DBName;
	public String DownloadLink;
	public String Version;
	public int idnum;
	public long SizeToDownload = 0;
	public long SizeDownloaded = 0;
	public boolean NeedUpdate = false;
    public String gpsZone="46";
    
    public String NewVersion;
    
    public int x1;
    public int y1;
    public int maxZoom;
    
    public int x2;
    public int y2;

    public int adressId;
	public int phoneCode;
	public boolean TransportExist;
	public boolean CameraExist;

    
	public City() {

	}
	
	/**
	 * Returns false and leaves every field as it was when no row has this id; the cursor is closed
	 * on both paths.
	 */
	public boolean load(int id,SQLiteDatabase cityDb){
		boolean res = true;
		
		String cityByIdSql =" SELECT idnum, name, DBName, sizeDownloaded, version, gpsZone, DownloadLink FROM cities WHERE idnum="+id;
		Cursor cit = cityDb.rawQuery(cityByIdSql, null);	
		if( cit.getCount() != 0 ){
			cit.moveToFirst();
			idnum = cit.getInt(0);
			name = cit.getString(1);
			DBName = cit.getString(2);
            SizeDownloaded = cit.getInt(3);
            Version = cit.getString(4);
            gpsZone = cit.getString(5);
            DownloadLink = cit.getString(6);
	        // An empty zone string is replaced by the same default the field starts with.
	        if(gpsZone.length()==0){
	        	gpsZone = "46";
	        }
	        
			cit.close();
		}else{	
			res = false;
			cit.close();
		}
		return res;
	}
	
	/**
	 * Expects a cursor already on a row whose columns follow the query order in load(int,
	 * SQLiteDatabase); the caller keeps the cursor and must close it.
	 */
	public void load(Cursor cit) {
		idnum = cit.getInt(0);
		name = cit.getString(1);
		DBName = cit.getString(2);
        SizeDownloaded = cit.getInt(3);
        Version = cit.getString(4);
        gpsZone = cit.getString(5);
        DownloadLink = cit.getString(6);
        if(gpsZone.length()==0){
        	gpsZone = "46";
        }
	}
	
	
	public void save( SQLiteDatabase db ){
		
		 String insertSql = "REPLACE INTO cities (idnum, name, DBName, sizeDownloaded, version, gpsZone, DownloadLink)" +
			 " VALUES ( ?, ?, ?, ?, ?, ?, ?)";
		 // строковые поля пишутся как текст, null сохраняется строкой "null"
		 db.execSQL(insertSql, new Object[] { idnum, String.valueOf(name), String.valueOf(DBName), SizeDownloaded,
				 String.valueOf(Version), String.valueOf(gpsZone), String.valueOf(DownloadLink) });
	}

	/**
	 * Depends on idnum already being set. It reads the name, phone code and address id for this
	 * idnum from the active database; if no row matches, those three fields keep their old values.
	 */
	public void Load() throws SQLiteException {
		
		String sql = "SELECT name, phonecode, map_adress.id_adress FROM map_city JOIN map_adress ON map_adress.id_city=? AND type=15 WHERE map_city.id_city=?"; 
		
		ru.quabenia.android.sqlite.SQLiteDatabase db = ApplicationContext.getActiveDatabase();
		SQLiteCursor res = db.query(sql, idnum,idnum);
		try {
		if (res.next())
		{
			name = res.stringValue("name");
			phoneCode = res.intValue("phonecode");
			adressId = res.intValue("id_adress");
		}
		} finally {
			res.dispose();
		}
		
		// Each flag is true only when its table has at least one row.
		TransportExist = db.executeInt("SELECT COUNT(*) FROM dv_routes") != 0;

		CameraExist = db.executeInt("SELECT COUNT(*) FROM Cameras")!=0;			
	}
}
