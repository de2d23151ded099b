/*
 * Downloads and installs city data packages: it fetches the server's city list, merges it into the
 * application's city array, then downloads a chosen city's zip archive and unpacks it. Control
 * moves through URLRequest callbacks: LoadList ends in onCityListLoaded, and DownloadCity leads
 * through StartDownloadRequest and startDownloadingURL to didReceiveData, Unpack and DoUnpack,
 * with failures going to didFailWithError. The single shared instance holds the in-progress state
 * (DownloadingCity, FilePath, counters and flags) that these steps read in turn, and DoUnpack
 * clears it at the end. Progress and errors are shown in the city selector's Alert dialog.
 */
package ru.quabenia.android.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

import ru.quabenia.android.CityActivity;
import ru.quabenia.android.CustomItems.City;
import ru.quabenia.android.Main;
import ru.quabenia.android.URLRequest;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;
import ru.quabenia.android.stuff.FileUtils;

public class CityController
{
	/**
	 * Single shared instance; the callbacks below read and reset its fields, so one city download
	 * at a time is tracked.
	 */
	public static CityController cityController = new CityController();
	
	private final static String CONNECTION_URL = "http://updates.citymap.example/android/1/";
	/**
	 * Callbacks tell the two requests apart by comparing the reporting connection with these
	 * fields, so a field must still hold its request when that request reports back.
	 */
	public URLRequest CityDownloader;
	public URLRequest CityListLoader;
	
	public City DownloadingCity;
	/**
	 * Tables copied row by row from each delta database into the city database during DoUnpack; a
	 * table missing here is not merged.
	 */
	public ArrayList<String> TablesArray = new ArrayList<String>(Arrays.asList("db_branch","db_email","db_http","db_interval_type","db_office","db_phones","db_rejime","db_rub","db_service","db_vchars_adr","db_vchars_tsv","dbl_office","map_adress","map_building","map_city","map_district","map_guids","map_house","map_house_type","map_street","map_subdistrict","dv_routes","dv_stops","dv_graph", "MapInfo", "MapTiles", "HouseInfo", "RoadInfo", "version"));	
	
	public int TotalDownload;
	/**
	 * Incremented by the Integer the download request reports on completion, and reset to zero
	 * with TotalDownload in DoUnpack.
	 */
	public int CurrentDownload;
	/**
	 * Guards Unpack against running twice and lets DoUnpack skip installing when the flag is not
	 * set.
	 */
	public boolean Unpacking;
	/**
	 * Link taken from the second line of a server message response, opened by the dialog's OK
	 * button.
	 */
	public String OpenLink;
	/**
	 * Raw city list response, held from the list request's completion until onCityListLoaded
	 * decodes it, then cleared.
	 */
	public ByteArrayBuffer Data;
	/**
	 * Local zip path shared by the download, Unzip and cancelDownloading.
	 */
	public String FilePath;
	public boolean IsDownloadingUpdate;
	
	/**
	 * The request gets both the URL and FilePath, so FilePath must be set before this runs, as
	 * StartDownloadRequest does; a non-null completion goes on to didReceiveData and then
	 * installing.
	 */
	public void startDownloadingURL(String URL)
	{
		CityDownloader = new URLRequest() {

			@Override
			protected void onError(Exception e) {
				didFailWithError(e, CityDownloader);				
			}

			@Override
			protected void onComplete(Object result) {
				if (result!=null) {
					didReceiveData(result,CityDownloader);
				}
			}

			@Override
			protected void onProgress(int downloaded, int total) {
				updateAlertWithProgress(downloaded,total);
			}			
		};
		CityDownloader.execute(URL,FilePath);
	}
		
	/**
	 * Cancels the finished downloader, sets the install message, then runs DoUnpack from a 30 ms
	 * CountDownTimer, so this call returns before the unpacking work starts.
	 */
	public void Unpack()
	{
		if (!Unpacking)
		{
			Unpacking = true;
			if (CityDownloader!=null)
				CityDownloader.cancel(true);
			CityActivity.citySelector.Alert.setMessage("Установка данных.\nПодождите...");
			new CountDownTimer(30, 1) {
				public void onTick(long millisUntilFinished) 
				{
				}
				public void onFinish() 
				{
					DoUnpack();
				}
			}.start();
		}
	}
	
	/**
	 * Fetches the city list from CONNECTION_URL; on a non-null result it stores the bytes in Data
	 * before didReceiveData and onCityListLoaded, which read them; the loader field is cleared
	 * only after those calls.
	 */
	public void LoadList()
	{
		Data = null;
		CityListLoader = new URLRequest() {

			@Override
			protected void onError(Exception e) {
				didFailWithError(e, CityListLoader);				
			}

			@Override
			protected void onComplete(Object result) {
				if (result!=null) {
					Data = (ByteArrayBuffer) result;
					
					didReceiveData(result,CityListLoader);
					onCityListLoaded();
				}
				
				CityListLoader = null;
			}

			@Override
			protected void onProgress(int downloaded, int total) {
			}			
		};
		CityListLoader.execute(CONNECTION_URL);		
	}
	
	/**
	 * Entry point for installing a city; DownloadingCity must be set before StartDownloadRequest,
	 * which reads its DBName and DownloadLink.
	 */
	public void DownloadCity(City city)
	{
		DownloadingCity = city;
		StartDownloadRequest(true);
	}
	
	public void StartDownloadRequest(boolean CheckUpdate)
	{
		if (CheckUpdate) 
		{
			String dbfile = Main.cApplication.DocPath+"/"+DownloadingCity.DBName+".db3";
			File f = new File(dbfile);
			if (f.exists())
			{
				SQLiteDatabase db = null;
				SQLiteCursor Cursor = null;
				
				try
				{
					db = new SQLiteDatabase(dbfile);
					Cursor = db.queryFinalized("SELECT ver FROM version");
					if (Cursor.next())
					{
						@SuppressWarnings("unused")
						String sver = Cursor.stringValue("ver");
					}
				}
				catch (SQLiteException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (Cursor!=null)
					{
						Cursor.dispose();
					}
					if (db!=null)
					{
						db.close();
					}			
				}
								
			}
			
		}
		// The archive is saved as <DocPath>/<DBName>.zip; any earlier file at that path is deleted
		// first so the new download starts from an empty file.
		FilePath = Main.cApplication.DocPath+"/"+DownloadingCity.DBName+".zip";
		IsDownloadingUpdate = false;
		File f = new File(FilePath);
		if (f.exists())
			f.delete();
		startDownloadingURL(DownloadingCity.DownloadLink);
	}
	
	
	
	/**
	 * Which branch runs depends on which request failed; a failure from a request that is no
	 * longer held in either field is ignored.
	 */
	protected void didFailWithError(Exception e, URLRequest connection) {
		if (connection == CityListLoader)
		{
			//Отработка ошибки при загрузке списка городов
		    Log.d("nothing", "Cannot load city list! Reason: " + e.getMessage());
		    
	        // The failure is reported only when there are no cities at all; if no city is current
	        // yet, dismissing the alert closes both the selector and the main application,
	        // otherwise only the selector.
	        if (Main.cApplication.CityArray.size() == 0)
	        {
	        	CityActivity.citySelector.Alert.setMessage("Не удалось загрузить список городов. Проверьте ваше подключение к интернету");
	        	CityActivity.citySelector.Alert.show();
	        	if (Main.cApplication.CurrentCity==null)
	        	CityActivity.citySelector.Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						CityActivity.citySelector.finish();
						Main.cApplication.finish();
					}
				});
	        	else
	        		CityActivity.citySelector.Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							CityActivity.citySelector.finish();
						}
					});

	        }		    
	        
		    Data = null;
		}
		else if (connection == CityDownloader)
		{
			// Отработка ошибки обращения к серверу
			if (!IsDownloadingUpdate)
				CityActivity.citySelector.Alert.setMessage("Ошибка соединения. Попробуйте позднее");
			else
				StartDownloadRequest(false);
		}
	}
	
	
	/**
	 * For the list request it only cancels the finished loader, since LoadList's callback parses
	 * Data itself; for the city download it adds the reported Integer to CurrentDownload and
	 * starts installing.
	 */
	protected void didReceiveData(Object data, URLRequest connection) {
		if (connection == CityListLoader)
		{
			CityListLoader.cancel(true);
		}
		else if (connection == CityDownloader)
		{
			CurrentDownload += (Integer) data;
			Unpack();
		}
	}
	
	/**
	 * Returns false when the archive could not be read or an entry could not be written.
	 */
	private boolean Unzip(String FilePath, String Path)
	{
		ZipInputStream zipInputStream = null;
		BufferedOutputStream bufferOut = null;
		try  
		{
		     FileInputStream fileInputStream= new FileInputStream(FilePath);          
		     zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));          
		     ZipEntry zipEntry = null;         
		     int size = 0;
		     int sizeUnpacked = 0;
		     String basePath = new File(Path).getCanonicalPath() + File.separator;
		     
		     while ((zipEntry = zipInputStream.getNextEntry()) != null) {                 
		        	byte[] buffer = new byte[2048];
		        	File outFile = new File(Path+zipEntry.getName());
		        	// Entries that resolve outside the target directory are skipped, for example a
		        	// name such as "../x.db3"; basePath ends in a separator, so a sibling
		        	// directory sharing the prefix does not match.
		        	if (!outFile.getCanonicalPath().startsWith(basePath))
		        		continue;
		            FileOutputStream fileOutputStream = new FileOutputStream(outFile);             
		            bufferOut = new BufferedOutputStream(fileOutputStream, buffer.length);    
		            while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) 
		            {              
		            	bufferOut.write(buffer, 0, size);
		            	sizeUnpacked += size;
		            }             
		            bufferOut.flush();
		            bufferOut.close();
		     }
		     zipInputStream.close();
		     fileInputStream.close();
		     
		     FileUtils.removeFile(FilePath);
		     return true;
		}
		catch (Exception e)
		{
			return false;
		}		
		finally
		{
			try
			{
				if (bufferOut!=null) bufferOut.close();
				if (zipInputStream!=null) zipInputStream.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Parses the list in Data: records are separated by "!" and fields by "|", in the order id,
	 * name, DB name, new version, GPS zone, download link, so "5|A|a5|12|z|L" updates or creates
	 * the city with id 5. Cities are then checked against their local databases to set Version and
	 * NeedUpdate, and the config is saved.
	 */
	void onCityListLoaded() 
	{
		String DataStr;
		try {
			DataStr = new String(Data.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new RuntimeException(e1.getMessage(), e1);
		}
		String[] args;
		String[] args2;
        if (DataStr.indexOf("MSG_")!=-1) // Обработка ошибок при загрузке списка городов с сервера
        {
        	boolean IsError = false;
        	if (DataStr.indexOf("MSG_ERR")!=-1)
        		IsError = true;
        	
        	args = DataStr.split("\n");
        	
        	OpenLink = args[1];
			
        	String Message = "";
        	for (int j=3; j<args.length; j++)
        	{
        		if (Message.length()!=0)
        			Message= Message+"\n";
        		Message = Message+args[j]; 	
        	}
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(CityActivity.citySelector);
			builder.setMessage(Message);
			builder.setTitle(args[2]);
			builder.setCancelable(true);
						
			builder.setNegativeButton("Отменить", 
			        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) 
			            {
			   			 	dialog.cancel();
			            }
			        });
			builder.setPositiveButton("ОК", 
			        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) 
		            {
			   			 	dialog.dismiss();

			   			 	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(OpenLink));
			   				CityActivity.citySelector.startActivity(browserIntent);
			            }
			        });

			AlertDialog Alert = builder.create();
			Alert.show();
			
			// After an error message nothing is parsed; otherwise the list is the second
			// space-separated token of the first line, so "MSG_INFO 5|A|a5|12|z|L" yields
			// "5|A|a5|12|z|L".
			if (IsError)
			return;
			
			DataStr = args[0].split(" ")[1];
			
        }	        
        
        ArrayList<String> CityList = new ArrayList<String>(Arrays.asList(
				DataStr.split("\\!")));
        int i;

        for (i=0; i<CityList.size(); i++) 
        {
        	args2 = CityList.get(i).split("\\|");
        	ArrayList<String> Tuple = new ArrayList<String>(Arrays.asList(args2));         	
            City c = Main.cApplication.getCityByID(Integer.parseInt(Tuple.get(0)));
            
            if (c == null) // Создание нового элемента в массиве доступных городов, если он не найден
            {
                c = new City();
                c.idnum = Integer.parseInt(Tuple.get(0));          
                Main.cApplication.CityArray.add(c);
            }
        	c.NewVersion = Tuple.get(3);
    		c.name = Tuple.get(1);
    		c.DBName = Tuple.get(2);
    		c.gpsZone = Tuple.get(4);
    		c.DownloadLink = Tuple.get(5);
        }
        
        // Checks every known city, including ones absent from this response; cities with no local
        // database file keep their previous NeedUpdate value.
        for (i=0; i<Main.cApplication.CityArray.size(); i++) // Проверка - нужно ли для текущего объекта произвести обновление
        {
            City c = Main.cApplication.CityArray.get(i);    
            String dbfile = Main.cApplication.DocPath+"/"+c.DBName+".db3";
            
            if (FileUtils.fileExists(dbfile))
            {
            	SQLiteDatabase db = null;
            	SQLiteCursor Cursor = null;
            	
            	try
            	{
            		db = new SQLiteDatabase(dbfile);
            		Cursor = db.query("SELECT ver, rev FROM version");
                	if (Cursor.next())
                	{
                		int rev = Cursor.intValue("rev");
                		// A database of the current revision keeps its file and needs an update
                		// only when the server version string differs, e.g. "12" locally against
                		// "13" on the server; any other revision, an empty version table or an
                		// SQLite error deletes the file and marks the city for update.
                		if (rev==Main.ACTUAL_DB_REV)
                		{
                    		String ver = Cursor.stringValue("ver");
                    		
                    		c.Version = ver;                    		
                    		c.NeedUpdate = (c.NewVersion!=null && c.NewVersion.compareTo(ver)!=0) ? true : false;                    		
                    		continue;
                		}
                		else // Удаление БД старой ревизии, с целью последующей перезакачки
                		{
                			c.NeedUpdate = true;
                			FileUtils.removeFile(dbfile);
                    		continue;
                		}
                	}
                	else
                	{
                		FileUtils.removeFile(dbfile);
            			c.NeedUpdate = true;
                		continue;
                	}      		
            	}			
            	catch (SQLiteException e)
            	{
            		FileUtils.removeFile(dbfile);
        			c.NeedUpdate = true;
        			continue;
            	}
            	finally
            	{
            		if (Cursor!=null)
        			{
        				Cursor.dispose();
        			}
        			if (db!=null)
        			{
        				db.close();
        			}
            	}        		
            }	
		}
    	CityActivity.citySelector.updateCitySelector();
    	Main.cApplication.SaveConfig();
    	Data = null;
	}
	
	/**
	 * Unzips into DocPath for a full archive or DocPath/update/ for a delta, merges the deltas,
	 * and records the new version only on success; the alert is dismissed and all download state
	 * reset whether or not anything was installed.
	 */
	private void DoUnpack()
	{
		if (Unpacking)
		{
			boolean Unpacked;
			if (IsDownloadingUpdate)
				Unpacked = Unzip(FilePath, Main.cApplication.DocPath+"/update/");
			else
				Unpacked = Unzip(FilePath, Main.cApplication.DocPath+"/");
			
			// Последующие действия осуществляются только для дельт
			if (IsDownloadingUpdate && Unpacked)
			{
				SQLiteDatabase udb = null;
				SQLiteDatabase db = null;
				SQLiteCursor Cursor = null;
				
				int UpdateIter = 1;
				String dbfile;
				
				// Delta files are applied in order 1.db3, 2.db3, … until one is missing; the
				// counter advances before opening, so a failing delta sets Unpacked to false but
				// the loop still moves on to the next file.
				while (FileUtils.fileExists(Main.cApplication.DocPath+"/update/"+UpdateIter+".db3")==true)
				{
					// Обработка дельт и мерж с исходным
					try
					{
						dbfile = Main.cApplication.DocPath+"/update/"+UpdateIter+".db3";	
						UpdateIter++;
						// Подключение исходной БД файла
						udb = new SQLiteDatabase(Main.cApplication.DocPath+"/"+DownloadingCity.DBName+".db3");
				    	db = new SQLiteDatabase(dbfile);
				    	
				    	int i;
				    	for (i=0; i<TablesArray.size(); i++)
				    	{
				    		String Query = "SELECT * FROM " +TablesArray.get(i);
				    		Cursor = db.query(Query);
				    		while (Cursor.next() == true)
				    		{
				    			String cols = "";
				    			String vals = " VALUES(";
				    			
				    			int j=0;
				    			ArrayList<ByteBuffer> Blobs = new ArrayList<ByteBuffer>();
				    			for (String Field : Cursor.fields())
				    			{
				    				if (cols.length()!=0)
				    					cols += ", ";
				    				
				    				cols += Field;
				    				
				    				if (j!=0)
				    					vals += ", ";
				    				// Типы полей: 1 - integer, 2 - float, 3 - string, 4 - blob, 5 - null
				    				switch (Cursor.getTypeOf(Field))
				    				{
				    				case 4:
				    					vals += "?"; 
				    					Blobs.add(Cursor.byteBufferValue(Field));
				    					break;
				    				
				    				case 1:
				    					vals += Cursor.intValue(Field);
				    					break;
				    					
				    				case 2:
				    					vals += Cursor.doubleValue(Field);
				    					break;
				    					
				    				case 3:
				    					String Str = Cursor.stringValue(Field);
				    					// Single quotes are doubled inside the literal, so O'Neil
				    					// becomes 'O''Neil'; blobs are instead bound to "?"
				    					// placeholders in the order they were added to Blobs.
				    					vals += "'"+(Str!=null ? Str.replace("'", "''") : Str)+"'";
				    					break;
				    					
				    				case 5:
				    					vals += "NULL";
				    					break;
				    				}
				    				j++;
				    			}
				    			
				    			vals += ");";
				    			
				    			// REPLACE INTO makes a delta row overwrite a city row with the
				    			// same key and inserts it otherwise.
				    			Query = "REPLACE INTO " + TablesArray.get(i)+"(" + cols + ")" +vals;
					    		udb.execute(Query, Blobs.toArray());
				    		}
				    		Cursor.dispose();
				    	}
					}
					catch (Exception e)
					{
						Log.e("quabenia", e.getMessage(), e);
						Unpacked = false;
					}
					finally
					{
				    	if (Cursor!=null)
				    	{
				    		Cursor.dispose();
				    	}
				    	if (udb!=null)
				    	{
				    		udb.close();
				    		udb = null;
				    	}
				    	if (db!=null)
				    	{
				    		db.close();
				    		db = null;
				    	}
					} 
				} 
			}
			
			// A city whose archive or delta failed keeps its version and stays to be updated.
			if (Unpacked)
			{
				DownloadingCity.Version = DownloadingCity.NewVersion;
				DownloadingCity.NeedUpdate = false;
			}
			
			// When the installed city is the current one it is applied again with SetCity so the
			// new data is picked up.
			if (Main.cApplication.CurrentCity!=null && DownloadingCity.idnum==Main.cApplication.CurrentCity.idnum)
			{
				Main.cApplication.SetCity(DownloadingCity);
			}
		}
		
		CityActivity.citySelector.Alert.dismiss();
		
		FilePath = null;
		DownloadingCity = null;
		TotalDownload = CurrentDownload = 0;
		CityDownloader = null;
		Unpacking = false;
		CityActivity.citySelector.updateCitySelector();
	}

	/**
	 * Stops the download and removes the partial archive; the other download state fields are left
	 * as they are.
	 */
	public void cancelDownloading() {
		if (CityDownloader!=null)
		{
			CityDownloader.cancel(true);
				
			if (FileUtils.fileExists(FilePath))
			{
				FileUtils.removeFile(FilePath);
			}
		}
	}
	
	/**
	 * Shows progress in megabytes to one decimal, e.g. 5242880 of 10485760 bytes gives "5.0 /
	 * 10.0"; a total of -1 means the size is unknown, so only the downloaded amount is shown, and
	 * nothing is shown when no city is downloading.
	 */
	public void updateAlertWithProgress(int newcount, int total)
	{
		if (DownloadingCity!=null)
		{
			String msg;
			float MBnew = (float) newcount / (1024*1024);
			if (total!=-1)
			{
				float MBtotal = (float) total / (1024*1024);
				msg = String.format("Загрузка данных города %s\n\n%.1f / %.1f Мбайт", DownloadingCity.name, MBnew, MBtotal);
			}
			else
			{
				msg = String.format("Загрузка данных города %s\n\n%.1f Мбайт", DownloadingCity.name, MBnew);
			}
			CityActivity.citySelector.Alert.setMessage(msg);
		}
	}
}
