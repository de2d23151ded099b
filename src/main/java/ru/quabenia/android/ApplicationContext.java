/*
 * Holds one lazily created, process-wide instance, through a holder class, that owns the currently
 * open SQLite database. Static accessors hand that database, or a SearchClass built on it, to
 * callers.
 */
package ru.quabenia.android;

import ru.quabenia.android.search.SearchClass;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;

public class ApplicationContext {
		
	SQLiteDatabase sqliteDatabase; 
	
	/**
	 * Closes any previous database first, so at most one stays open. If the constructor throws,
	 * the field stays null and getActiveDatabase returns null.
	 */
	public void openDataBase(String baseName) {
		try{
			if (null != sqliteDatabase) {
				sqliteDatabase.close();
				sqliteDatabase = null;
			}
			
			sqliteDatabase = new SQLiteDatabase(Main.cApplication.DocPath+"/"+baseName+".db3");
			// Load the ICU collation used for Russian text
			sqliteDatabase.execute("SELECT icu_load_collation('ru_RU', 'RUSSIAN');");
		}
		catch(SQLiteException e1){
			// errors are ignored; the database may be left unopened
		}
	}
	
	public static ApplicationContext getInstance() {
		return ApplicationSingletonHolder.INSTANCE;
	}
	
	public static SearchClass getSearchClass() {
		return new SearchClass(getInstance().sqliteDatabase);
	}
	
	public static SQLiteDatabase getActiveDatabase() {
		return getInstance().sqliteDatabase;
	}
	
	private static class ApplicationSingletonHolder {
		private static final ApplicationContext INSTANCE = new ApplicationContext();
	}		
}
