/*
 * Runs the app's directory and map searches against one SQLite database: firms by text and place,
 * firm details with their offices, rubric trees, addresses, cameras, and public-transport stops
 * and routes. User text goes through getSearchString to become full-text MATCH terms. A text that
 * names a rubric or tag switches firm searches from name matching to rubric membership. A place
 * text is turned by iterateAddrIDByWhere into address ids, which are spliced into IN lists.
 * getFirm assembles a FirmInfo by calling loadRubricsByOffice, getAddressName and loadWorkTimeInfo
 * for each office row. Methods that return a SQLiteCursor leave it open for the caller to dispose;
 * the others dispose the cursors they open before returning normally.
 */
package ru.quabenia.android.search;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quabenia.android.Controllers.MapController;
import ru.quabenia.android.CustomItems.CameraItem;
import ru.quabenia.android.CustomItems.FirmInfo;
import ru.quabenia.android.CustomItems.RouteItem;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.MapRender.GLRenderer;
import ru.quabenia.android.sqlite.SQLiteCursor;
import ru.quabenia.android.sqlite.SQLiteDatabase;
import ru.quabenia.android.sqlite.SQLiteException;

public class SearchClass {
	/**
	 * Matches runs of letters, combining marks, digits and underscore (via \w); any other
	 * character, including '*', separates words.
	 */
	static final Pattern splitPattern = Pattern.compile("[\\w\\p{L}\\p{M}\\d]+");
	/**
	 * Short weekday names from Monday to Sunday, indexed by day-1 because loadWorkTimeInfo stores
	 * days 1 to 7 at positions 0 to 6.
	 */
	static final String[] dayNames = {"пн","вт","ср","чт","пт","сб","вс"};
	/**
	 * Splits a name into alternating runs: group 1 holds a non-digit run and group 2 a digit run,
	 * and the sort in searchAddress compares these pairwise.
	 */
	final static Pattern comparePattern = Pattern.compile("(\\D+)|(\\d+)");

	/**
	 * The only instance state; the synchronized blocks in this class also use it as their lock
	 * object.
	 */
	SQLiteDatabase sqliteDatabase;
	
    public SearchClass(SQLiteDatabase database) {
    	sqliteDatabase = database;
    }

	/**
	 * Builds a full-text query: it lower-cases and trims the text, keeps only word tokens, joins
	 * them with single spaces and, when useLike is set, appends '*' to each for prefix matching.
	 * For example "  Red Square!" gives "red* square*", or "red square" without useLike. It
	 * returns "" for null or empty input, and also when the text holds no word characters. Passing
	 * a starred result back with useLike false strips the stars, which is how callers derive the
	 * rubric key.
	 */
	String getSearchString(String what, boolean useLike) {
		if (what == null || what.length() == 0) return "";
		StringBuilder buf = new StringBuilder();
		Matcher m = splitPattern.matcher(what.toLowerCase().trim());
		while(m.find()){
			String w = m.group();
			if(buf.length() > 0) buf.append(" ");
			buf.append(w);
			if(useLike) buf.append("*");
		}
		return buf.toString();
	}

	/**
	 * Resolves a MATCH term to address ids. Sorting by obj_type puts every 'adress' row before
	 * 'district' and 'subdistrict' rows, so direct address hits win. District and subdistrict rows
	 * are expanded only while no address has been collected, and the first expansion that returns
	 * rows stops any further ones. The LIMIT of 50 caps matched text rows, not the expanded ids,
	 * and an id can appear more than once. Returns an empty list when nothing matches.
	 */
	List<Integer> iterateAddrIDByWhere(String where) throws SQLiteException {
		String s = "SELECT dva.id_obj as idf, dva.obj_type as obj_type FROM db_vchars_adr dva WHERE (dva.obj_type = 'adress' OR dva.obj_type = 'district' OR dva.obj_type = 'subdistrict') and dva.vchar MATCH ? ORDER BY dva.obj_type ASC LIMIT 50";
		SQLiteCursor c = sqliteDatabase.query(s, where);
		boolean addressFound = false;
		List<Integer> ret = new ArrayList<Integer>();
		while(c.next()) {
			String type = c.stringValue("obj_type");
			int idf = c.intValue("idf");
			if(type.compareTo("adress") == 0) {
				addressFound = true;
				ret.add(idf);
				continue;
			}
			if(!addressFound) {
				String s2;
				if(type.compareTo("district") == 0)
					s2 = "SELECT ma.id_adress as idf FROM map_adress ma WHERE ma.id_street is not null AND ma.id_district = ?";
				else
					s2 = "SELECT ma.id_adress as idf FROM map_adress ma WHERE ma.id_street is not null AND ma.id_subdistrict = ?";
	
				// Expands a district or subdistrict into its addresses that have a street; the
				// inner cursor is disposed before the outer loop moves on.
				SQLiteCursor c2 = sqliteDatabase.query(s2, idf);
				while(c2.next()) {
					ret.add(c2.intValue("idf"));
					addressFound = true;
				}
				c2.dispose();
			}
		}
		c.dispose();
		return ret;
	}
	
    /**
     * Joins the ids from iterateAddrIDByWhere as, for example, "12,40,41" for use inside an SQL IN
     * (...) clause. Null entries are skipped. An empty string means no address matched, and
     * callers treat it as no result.
     */
    String searchByWhere(String where) throws SQLiteException {
    	StringBuilder buf = null;
    	for(Integer idf : iterateAddrIDByWhere(where)) {
    		if(idf == null) continue;
    		if(buf == null)
    			buf = new StringBuilder();
    		else
    			buf.append(",");
    		buf.append(idf);
    	}
    	return buf != null ? buf.toString() : "";
    }
    
    /**
     * Searches firms near the current GPS position. The position is rounded to ints and formatted
     * straight into the SQL, and only offices whose house lies within 600 units of it on both x
     * and y are kept. Text that names a rubric or tag lists branches with an office in that
     * rubric; other text matches branch names by full text; empty text lists every nearby branch.
     * The caller owns the returned cursor.
     */
    public SQLiteCursor whatWhere(String what) throws SQLiteException {
		// BeginGPS is called on the map controller before GpsLocation is read from the renderer.
		MapController.map.BeginGPS();
		PointF loc = GLRenderer.MapViewGL.GpsLocation;
		int x = Math.round(loc.x);
		int y = Math.round(loc.y);
		String use_what = getSearchString(what, true);
    	SQLiteCursor c;
    	if (use_what.length() > 0) {
			String s, use_rub;
    		// Strips the starred terms back to plain words, e.g. "cafe* bar*" becomes "cafe bar".
    		// This is also the key whose length must equal the rubric name length.
    		use_rub = getSearchString(use_what, false);
   			int len = use_rub.length();
   			// Finds a rubric or tag whose text matches the words and whose rubric name has exactly
   			// the same length, so "cafe" can hit a rubric named "cafe" but not "cafe and bar". The
   			// rubric must be linked to at least one office, and LIMIT 1 takes a single id.
   			s = "SELECT dbt.id_obj FROM db_vchars_tsv dbt INNER JOIN db_rub dr ON dr.idr = dbt.id_obj WHERE (dbt.obj_type = 'rub' or dbt.obj_type = 'tag') AND dbt.tsv MATCH ? AND length(dr.name) = ? AND (SELECT count(*) FROM dbl_office dblo WHERE dblo.idr = dr.idr) > 0 limit 1";
			// A null result means no rubric matched, and the branch-name search below is used
			// instead.
			Integer id_rub_from_tag = sqliteDatabase.executeInt(s, use_rub, len);
			if (id_rub_from_tag != null) {
    			// Only branches with an office in the rubric are joined. Each nearby office yields
    			// a row, and DISTINCT collapses identical rows. No ORDER BY is applied here,
    			// unlike the other two cases.
    			s = " SELECT DISTINCT dbb.name as name, t1.obj_type as obj_type, t1.id_obj as idf  FROM db_vchars_tsv t1  INNER JOIN db_branch dbb ON dbb.id_branch = t1.id_obj  AND dbb.id_branch in (SELECT DISTINCT dbb.id_branch as idf FROM dbl_office as dblo  INNER JOIN db_office as dbo ON dbo.id_office = dblo.id_office  INNER JOIN db_branch as dbb ON dbb.id_branch = dbo.id_branch AND dblo.idr = ? )  INNER JOIN db_office dbo ON dbo.id_branch = dbb.id_branch AND dbo.id_adress != 0  INNER JOIN map_guids as mg ON mg.id_adress = dbo.id_adress  INNER JOIN HouseInfo as hi ON ( hi.id = mg.uuid OR hi.id = mg.goid )  AND ABS(hi.x - %d) < 600 AND ABS(hi.y - %d) < 600 ";
	    		s = String.format(s, x, y);
	    		c = sqliteDatabase.query(s, id_rub_from_tag);
    		}
    		else {
	    		// GROUP BY idf leaves one row per branch, with higher priority first and then
	    		// names in RUSSIAN collation.
	    		s = "SELECT dbb.name as name, t1.obj_type as obj_type, t1.id_obj as idf FROM db_vchars_tsv t1 INNER JOIN db_branch dbb ON dbb.id_branch = t1.id_obj INNER JOIN db_office dbo ON dbo.id_branch = dbb.id_branch AND dbo.id_adress != 0 INNER JOIN map_guids as mg ON mg.id_adress = dbo.id_adress INNER JOIN HouseInfo as hi ON ( hi.id = mg.uuid OR hi.id = mg.goid ) WHERE t1.obj_type = 'branch' and t1.tsv MATCH ? AND ABS(hi.x - %d) < 600 AND ABS(hi.y - %d) < 600 GROUP BY idf ORDER BY dbb.priority DESC, name COLLATE RUSSIAN";
				s = String.format(s, x, y);
				c = sqliteDatabase.query(s, use_what);
			}
		}
		else {
			// With no search words, every branch with a nearby office is listed, and obj_type is
			// fixed to 'branch'.
			String s = "SELECT dbb.name as name, 'branch' as obj_type, dbb.id_branch as idf FROM db_branch dbb INNER JOIN db_office dbo ON dbo.id_branch = dbb.id_branch AND dbo.id_adress != 0 INNER JOIN map_guids as mg ON mg.id_adress = dbo.id_adress INNER JOIN HouseInfo as hi ON ( ( hi.id = mg.uuid OR hi.id = mg.goid ) AND ABS(hi.x - %d) < 600 AND ABS(hi.y - %d) < 600 ) GROUP BY dbb.id_branch ORDER BY dbb.priority DESC, name COLLATE RUSSIAN";
			s = String.format(s, x, y);
			c = sqliteDatabase.queryFinalized(s);
		}			
		return c;
    }

    /**
     * Searches firms by text and place. A place equal to the current-location label, ignoring
     * case, delegates to whatWhere(what). Otherwise the place becomes an address id list: with
     * words, rubric-linked or name-matched branches are restricted to those addresses; without
     * words, every branch with an office there is listed. With no place, only the text is used,
     * through getFirmsByRub when it names a rubric. Returns null when both texts lack words, or
     * when a place was given but matched no address.
     */
    public SQLiteCursor whatWhere(String what, String where) throws SQLiteException {
    	SQLiteCursor c = null;
    	if (where.equalsIgnoreCase("Текущее местоположение")) {
    		c = whatWhere(what);
    	} 
    	else {
    		Integer id_rub_from_tag = null;
    		String	use_what = getSearchString(what, true), 
					use_rub;
    		String use_where = getSearchString(where, true);

    		if (use_what.length() > 0) {
           		String s;

           		use_rub = getSearchString(use_what, false);
    			int len = use_rub.length();
    			s = "SELECT dbt.id_obj FROM db_vchars_tsv dbt INNER JOIN db_rub dr ON dr.idr = dbt.id_obj WHERE (dbt.obj_type = 'rub' or dbt.obj_type = 'tag') AND dbt.tsv MATCH ? AND length(dr.name) = ? AND (SELECT count(*) FROM dbl_office dblo WHERE dblo.idr = dr.idr) > 0 limit 1";
    			// id_rub_from_tag stays null when the text has no words, so the rubric branches
    			// below are never taken in that case.
    			id_rub_from_tag = sqliteDatabase.executeInt(s, use_rub, len);
    		}
    			if (use_where.length() > 0) {
    				// The address ids are formatted into IN (%s); an empty list leaves c null
    				// rather than running a query.
    				String addrlist = searchByWhere(use_where);

    				if (addrlist != null && addrlist.length() > 0) {
    					if (use_what.length() > 0) {
    						if (id_rub_from_tag != null) {
    							// The second office join, dbo2, checks that the branch has some
    							// office at one of the addresses, while dbo follows the rubric
    							// link. So a branch qualifies when any of its offices is in the
    							// rubric and any of them is at the place, not necessarily the same
    							// office.
    							String s = "SELECT dbb.id_branch as idf, 'branch' as obj_type, dbb.name as name FROM dbl_office as dblo INNER JOIN db_office dbo ON dbo.id_office = dblo.id_office INNER JOIN db_office dbo2 ON (dbo.id_branch = dbo2.id_branch and dbo2.id_adress != 0 and dbo2.id_adress in (%s)) INNER JOIN db_branch as dbb ON dbb.id_branch = dbo.id_branch AND dblo.idr = ? GROUP BY dbb.id_branch ORDER BY dbb.priority DESC, name COLLATE RUSSIAN";
    							s = String.format(s, addrlist);
    							c = sqliteDatabase.queryFinalized(s, id_rub_from_tag);
    						} else {
    							// Branch names are matched by full text, and only branches with an
    							// office at one of the addresses are kept, one row per branch.
    							String s = "SELECT t1.id_obj as idf, dbb.name as name, t1.obj_type as obj_type FROM db_vchars_tsv t1 INNER JOIN db_branch dbb ON dbb.id_branch = t1.id_obj INNER JOIN db_office dbo ON (dbo.id_branch = t1.id_obj and dbo.id_adress != 0 and dbo.id_adress in (%s)) AND t1.obj_type = 'branch' and t1.tsv MATCH ? GROUP BY t1.id_obj ORDER BY dbb.priority DESC, name COLLATE RUSSIAN";
    							s = String.format(s, addrlist);
    							synchronized(sqliteDatabase)
    							{
    								c = sqliteDatabase.queryFinalized(s, use_what);
    							}
    						}
    					} else {
    						String s = "SELECT dbb.name as name, 'branch' as obj_type, dbb.id_branch as idf FROM db_branch dbb INNER JOIN db_office dbo ON dbo.id_branch = dbb.id_branch AND dbo.id_adress != 0 and dbo.id_adress in (%s) GROUP BY dbb.id_branch ORDER BY dbb.priority DESC, name COLLATE RUSSIAN";
    						s = String.format(s, addrlist);
    						synchronized(sqliteDatabase)
    						{
    							c = sqliteDatabase.queryFinalized(s);
    						}
    					}
    				}
    			} else if (use_what.length() > 0) {
    				if (id_rub_from_tag != null) {
    					// No place was given: every firm linked to the rubric is listed, ordered
    					// by priority and then name.
    					c = getFirmsByRub(id_rub_from_tag);
    				} else {
    					// No place and no rubric: branches whose indexed text matches, with no
    					// location filter.
    					String s = "SELECT dbb.name as name, t1.obj_type as obj_type, t1.id_obj as idf FROM db_vchars_tsv t1 INNER JOIN db_branch dbb ON dbb.id_branch = t1.id_obj WHERE t1.obj_type = 'branch' and t1.tsv MATCH ? GROUP BY idf ORDER BY dbb.priority DESC, name COLLATE RUSSIAN";
    					synchronized (sqliteDatabase) {
    						c = sqliteDatabase.query(s, use_what);
    					}
    				}
    			}
    		}

    		return c;
    }

    /**
     * Lists the rubrics of one office in their stored order (ord). Each RubrickInfo is an
     * inner-class instance bound to result, so result must be the FirmInfo the list will be
     * attached to. Returns an empty list when the office has no rubric links.
     */
    ArrayList<FirmInfo.RubrickInfo> loadRubricsByOffice(FirmInfo result, int officeID) throws SQLiteException {
    	String rubs_select_string = "SELECT dblo.idr as id, dbr.name as rubrickName FROM dbl_office dblo INNER JOIN db_rub dbr ON (dbr.idr = dblo.idr) AND dblo.id_office = ?" +
    			"ORDER BY dblo.ord ASC";
    	ArrayList<FirmInfo.RubrickInfo> result_list = new ArrayList<FirmInfo.RubrickInfo>();
    	synchronized(sqliteDatabase)
		{
    		SQLiteCursor r = sqliteDatabase.query(rubs_select_string, officeID);
    		while(r.next()) {
    			FirmInfo.RubrickInfo rub = result.new RubrickInfo();
    			rub.rubrickName = r.stringValue("rubrickName");
    			rub.rubrickID = r.intValue("id");
    			result_list.add(rub);
    		}
    		r.dispose();
    		return result_list;
    	}
    }
	/**
	 * Joins rubric names with ", ", e.g. ["Cafes", "Bars"] gives "Cafes, Bars". Returns null, not
	 * "", for an empty list; getFirm relies on this to retry the rubrics of the next office.
	 */
	String prepareRubrickString(ArrayList<FirmInfo.RubrickInfo> rubricks) {
		StringBuilder buf = null;
		for(FirmInfo.RubrickInfo r : rubricks) {
			if(buf == null)
				buf = new StringBuilder();
			else
				buf.append(", ");
			buf.append(r.rubrickName);
		}
		return buf != null ? buf.toString() : null;
	}
	
	/**
	 * Builds display lines of opening hours for one service. Times are minutes from midnight, so
	 * 540 is 9:00 and 1440 ends the day. Each row is first folded into a per-day string "wbegin
	 * wend lbegin lend" in info[day-1], so day must be 1 to 7. Runs of consecutive days with equal
	 * strings then become one line, such as "пн-пт: 9:00 - 18:00". Returns an empty list when the
	 * service has no rows; the cursor is disposed on every path.
	 */
	List<String> loadWorkTimeInfo(int serviceID) throws SQLiteException {
		String s = "SELECT wbegin, wend, day, id_interval_type FROM db_rejime dbr WHERE dbr.id_service = ? ORDER BY day ASC";
		SQLiteCursor c = sqliteDatabase.query(s, serviceID);
		try{
			String[] info = new String[7];
			while(c.next()) {
				int wbegin = c.intValue("wbegin");
				int wend = c.intValue("wend");
				int lbegin = 0;
				int lend = 0;
				int interval_type = c.intValue("id_interval_type");
				int day = c.intValue("day");
				
				// Type 2 rows carry the lunch break, so their times move to lbegin/lend and the
				// work hours are zeroed. Type 3 rows zero the work hours, so the day becomes "0 0
				// 0 0" and replaces anything stored earlier.
				if(interval_type == 2) {
					lbegin = wbegin;
					lend = wend;
					wbegin = 0;
					wend = 0;
				} else
				if(interval_type == 3) {
					wbegin = 0;
					wend = 0;
				}
				
				// Merges with an entry already stored for the same day, parsed back from its
				// string.
				String st = info[day-1];
				if(st != null) {
					String[] day0 = st.split(" ");
					int wbegin0 = Integer.parseInt(day0[0]);
					int wend0 = Integer.parseInt(day0[1]);
					int lbegin0 = Integer.parseInt(day0[2]);
					int lend0 = Integer.parseInt(day0[3]);
					// Joins two work rows of one day. When one runs to 1440 and the other starts
					// at 0, they form a shift across midnight: 540-1440 and 0-120 give 540 120,
					// shown as 9:00 - 2:00. Otherwise the earliest non-zero start and the latest
					// non-zero end are kept, e.g. 540-780 and 840-1080 give 540-1080. A work row
					// that follows a zeroed day is not merged and replaces it.
					if(interval_type == 1 && (wbegin0 != 0 || wend0 != 0)) {
						if(wbegin0 == 0 && wend0 > 0 && wend == 1440)
							wend = wend0;
						else if(wbegin == 0 && wend > 0 && wend0 == 1440)
							wbegin = wbegin0;
						else {
							if(wbegin > 0) wbegin = Math.min(wbegin, wbegin0);
							if(wend > 0) wend = Math.max(wend, wend0);
						}
					} else
					if(interval_type == 2) {
						wbegin = wbegin0;
						wend = wend0;
						if(lbegin0 > 0) {
							lbegin = lbegin0;
							lend = lend0;
						}
					}
				}
				// This fixed four-number layout is what both the merge above and the grouping
				// below parse with split(" ").
				info[day-1] = String.format("%d %d %d %d", wbegin, wend, lbegin, lend);
			}

			
			// day marks the first day of the current run, begin marks its last, and prevDay is the
			// string the run shares. The first loop points prevDay at the first filled day and
			// returns an empty list if there is none.
			List<String> res = new ArrayList<String>();
			int day = 0;
			int begin = 0;
			String prevDay = info[day];
			for(int i = 0; i < info.length; i++) {
				if(info[i] != null) {
					prevDay = info[i];
					break;
				}
			}
			if(prevDay == null) return res;
			for(int i = 0; i < info.length; i++) {
				String d = info[i];
				if(d == null) continue;
				// After a gap of missing days, the run restarts at the first filled day.
				if(info[day] == null) { day = i; prevDay = d; }
				if(prevDay.compareTo(d) == 0)
					begin = i;
				
				// While the next day has the same string, the run is extended; otherwise it is
				// emitted. For example, Monday to Friday at "540 1080 0 0" followed by a different
				// Saturday emits at i = 4.
				if(i != info.length-1)
				if(prevDay.equals(info[i+1]))
					continue;
				String[] day0 = d.split(" ");
				int wbegin = Integer.parseInt(day0[0]);
				int wend = Integer.parseInt(day0[1]);
				int lbegin = Integer.parseInt(day0[2]);
				int lend = Integer.parseInt(day0[3]);
				String time = null;
				// 0 0 means a day off and 0 to 1440 means around the clock. Other values print as
				// H:MM, e.g. 540 and 1080 give "9:00 - 18:00", with a lunch suffix when either
				// lunch value is non-zero.
				if(wbegin == 0 && wend == 0)
					time = "выходной";
				else if(wbegin == 0 && wend == 1440)
					time = "круглосуточно";
				else {
					time = String.format("%d:%02d - %d:%02d", 
						wbegin/60, wbegin % 60, 
						wend/60, wend % 60);
					if(lbegin > 0 || lend > 0) {
						time += String.format(" обед %d:%02d - %d:%02d",
							lbegin/60, lbegin % 60, 
							lend/60, lend % 60); 
					}
				}
				
				// A single day prints its own name. A run over all seven days, Monday to Sunday,
				// prints the hours with a no-days-off suffix. Other runs print the first and last
				// day names.
				if(day == begin) 
					res.add(String.format("%s: %s", dayNames[day], time)); 
				else
					if(day == 0 && begin == 6)
						res.add(String.format("%s, без выходных", time));
					else
						res.add(String.format("%s-%s: %s", dayNames[day], dayNames[begin], time));
				
				// The next run starts at the following day; if that day is missing, the check at
				// the top of the loop moves the start past the gap.
				if(i == info.length-1) break;
					day = i+1;
					prevDay = info[day];
					
				}
			return res;
		}finally{
			c.dispose();
		}
	}
	
    /**
     * Builds an address label for an office: the street name, then each house type and name in
     * house-type order, then the literal "code" and the country phone code, e.g. "Main St bld
     * 5code7". Callers split on "code" to get the label and the prefix. It also stores the
     * address's GUIDs in mapUUID and mapGOID. Returns null when the joins find no street, GUID or
     * country row; only the first joined row is used.
     */
    String getAddressName(FirmInfo.OfficeInfo result) throws SQLiteException {
		String code = null;
		String street = null;
		String str = null;
		int addressID = result.addressID;
		String s0 = "SELECT ms.name as street, mg.uuid as uuid, mg.goid as goid, mapc.phonecode as code FROM map_adress ma INNER JOIN map_street ms ON (ms.id_street = ma.id_street) INNER JOIN map_guids mg ON (mg.id_adress = ma.id_adress) INNER JOIN map_country mapc ON (mapc.id_country = ma.id_country) AND ma.id_adress = ?";
		
		SQLiteCursor c = sqliteDatabase.query(s0, addressID);
        try {
            if (c.next()) {
            	code = c.stringValue("code");

            	street = c.stringValue("street");
            	result.mapUUID = c.intValue("uuid");
            	result.mapGOID = c.intValue("goid");

				String house = "SELECT mh.name as name, mht.shortname as house_type FROM map_building mb INNER JOIN map_house mh ON (mh.id_house = mb.id_house) INNER JOIN map_house_type mht ON (mht.id_house_type = mb.id_house_type) AND mb.id_adress = ? ORDER BY mht.id_house_type ASC";
				SQLiteCursor s = sqliteDatabase.query(house, addressID);
				try {
					StringBuilder buf = new StringBuilder();
					buf.append(street);

					while (s.next()) {
						String type = s.stringValue("house_type");
						String name = s.stringValue("name");
						buf.append(" ").append(type).append(" ").append(name);
					}
					// the phone code follows the address after a "code" separator
					buf.append("code").append(code);
					str = buf.toString();
				} finally {
					s.dispose();
				}
			}
		} finally {
			c.dispose();
		}
    	return str;
    }
    
	/**
	 * Loads one firm with its offices in office order. If forWhere has words, only offices whose
	 * address is among the ids it resolves are kept; a skipped office sets moreAddress, and an
	 * office with a null address id is kept. Name, id and rubrics are reloaded for each office
	 * until one yields a non-empty rubric string. Each kept office gets its address label, work
	 * time, emails, web addresses, phones and faxes. Returns null when the branch id has no
	 * offices.
	 */
	public FirmInfo getFirm(int idf, String forWhere, int currentCityPhoneCode) throws SQLiteException {
		String s = "SELECT dbb.id_branch, dbb.name, dbo.id_office as id_office, dbo.id_adress as id_adress, (SELECT dbs.id_service FROM db_service dbs WHERE dbs.id_office = dbo.id_office) as id_service FROM db_branch dbb INNER JOIN db_office dbo ON (dbo.id_branch = dbb.id_branch) AND dbb.id_branch = ? ORDER BY dbo.ord ASC"; 
		FirmInfo result = null;
		
		List<Integer> addrList = null;
		if(forWhere != null && forWhere.length() > 0) {
			// An empty id list here filters out every office that has an address.
			addrList = iterateAddrIDByWhere(getSearchString(forWhere, true));
		}

		SQLiteCursor c = sqliteDatabase.query(s, idf);
		try {
			while (c.next()) {
				if(result == null)
					result = new FirmInfo();
				int officeID = c.intValue("id_office");
				int serviceID = c.intValue("id_service");
				int addressID = c.intValue("id_adress");
				if(result.rubricString == null) {
					result.rubrickList = loadRubricsByOffice(result, officeID);
					result.rubricString = prepareRubrickString(result.rubrickList);
					result.name = c.stringValue("name");
					result.idf = c.intValue("id_branch");
				}

				if(addrList != null)
				if(!c.isNull("id_adress"))
				if(!addrList.contains(c.intValue("id_adress"))) {
					result.moreAddress = true;
					continue;
				}
				FirmInfo.OfficeInfo office = result.new OfficeInfo();
				office.addressID = addressID;
				office.serviceID = serviceID;
				office.officeID = officeID;
				String[] str = null;
				// Address id 0 means no address; str then stays null and phone prefixes fall back
				// to an empty string. A failure while building the label, including a null label,
				// is printed and ignored, and adrName is left unset.
				if (addressID != 0) {
					try {
						str = getAddressName(office).split("code");
						office.adrName	= str[0];
					} catch (Exception ee) {ee.printStackTrace();}
				}
				office.workTime = loadWorkTimeInfo(serviceID);
				String m;
				String[] phones = null;
				String[] type = null;
				// count tallies which of email, web address and phone are missing, up to 3, for
				// the drop test below.
				int count = 0;


					// GROUP BY yields distinct contact combinations, and only the first row is
					// read.
					String s2 = "SELECT q.email, q.http, q.phone, q.type FROM db_service q WHERE q.id_service = ? GROUP BY email, http, phone, type";
					SQLiteCursor c2 = sqliteDatabase.query(s2, serviceID);


					// With no service row (id_service null) every value reads as null.
					final boolean serviceRow = c2.next();

					m = serviceRow ? c2.stringValue("email") : null;
					if (m != null && !m.equals(""))
						office.emails = m.split(",");
					else
						count++;

					m = serviceRow ? c2.stringValue("http") : null;
					if (m != null && !m.equals(""))
						office.https = m.split(",");
					else
						count++;

					m = serviceRow ? c2.stringValue("phone") : null;
					// compareTo("") > 0 holds for any non-empty string, the same test as for the
					// other fields.
					if (m != null && m.compareTo("") > 0)
						phones = m.split(",");
					else
						count++;

					m = serviceRow ? c2.stringValue("type") : null;
					if (m != null && !m.equals(""))
						type = m.split(",");
					c2.dispose();

					office.phones = new ArrayList<String>();
					office.faxes = new ArrayList<String>();
					if (phones != null) {
						for (int i = 0; i < phones.length; i++) {
							// Phones and types are parallel comma-separated lists. A phone without
							// a type entry is a phone, not a fax.
							if (type != null && i < type.length && "f".equals(type[i])) {
								// A short number with no area code in brackets gets the country
								// prefix and the caller's city code. For example, prefix "7", city
								// 123 and "555000" give "7(123)555000". bracketPos < 1 covers both
								// a missing '(' and a '(' at index 0. Numbers of 10 or more
								// characters are kept as they are.
								int bracketPos = phones[i].indexOf('(');
								if (bracketPos < 1 && phones[i].length() < 10)
									office.faxes.add(String.format("%s(%d)%s", str != null ? str[1] : "", currentCityPhoneCode, phones[i]));
								else
									office.faxes.add(phones[i]);
							} else {
								int bracketPos = phones[i].indexOf('(');
								if (bracketPos < 1 && phones[i].length() < 10)
									office.phones.add(String.format("%s(%d)%s", str != null ? str[1] : "", currentCityPhoneCode, phones[i]));
								else
									office.phones.add(phones[i]);
							}
						}
					}

					// An office is dropped only when it has no address, no email, no web address
					// and no phones, and no work time.
					if (addressID == 0 && count == 3 && office.workTime.isEmpty()) {
						continue;
					}
					result.officeList.add(office);

			}
		}finally{
			c.dispose();
		}
		return result;
	}
	
	/**
	 * Lists branches with an office at the given address, one row per office, by name in RUSSIAN
	 * collation; obj_type is the constant 'branch'.
	 */
	public SQLiteCursor getFirmsByAddress(int addressID) throws SQLiteException {
        String s = "SELECT dbb.name as name, 'branch' as obj_type, dbb.id_branch as idf FROM db_branch dbb INNER JOIN db_office dbo ON dbo.id_branch = dbb.id_branch WHERE dbo.id_adress = ? ORDER BY name COLLATE RUSSIAN";
		return sqliteDatabase.query(s, addressID);
	}
	
	/**
	 * Lists distinct branches with an office linked to the rubric, by priority and then name; the
	 * caller disposes the cursor.
	 */
	public SQLiteCursor getFirmsByRub(int rubID) throws SQLiteException {
		String s = "SELECT distinct dbb.id_branch as idf, dbb.name as name FROM dbl_office as dblo INNER JOIN db_branch as dbb ON dbb.id_branch = dbo.id_branch INNER JOIN db_office as dbo ON dbo.id_office = dblo.id_office AND dblo.idr = ? ORDER BY priority DESC, name COLLATE RUSSIAN ";
		return sqliteDatabase.query(s, rubID);
	}

	/**
	 * Lists the child rubrics of parentRubId, or the top-level ones when it is null, by name.
	 * count holds each rubric's number of direct children, so 0 marks a leaf.
	 */
	public SQLiteCursor getRubricks(Integer parentRubId) throws SQLiteException {
		
		SQLiteCursor c;
		if(parentRubId != null) {
	        String s = "SELECT dbr.idr as idf, dbr.name as name, (SELECT count(*) FROM db_rub dbr2 WHERE dbr2.id_parent = dbr.idr) as count FROM db_rub dbr WHERE dbr.id_parent = ? ORDER BY dbr.name ASC";
			c = sqliteDatabase.query(s, parentRubId);
		} else {
			String s = "SELECT dbr.idr as idf, dbr.name as name, (SELECT count(*) FROM db_rub dbr2 WHERE dbr2.id_parent = dbr.idr) as count FROM db_rub dbr WHERE dbr.id_parent IS NULL ORDER BY dbr.name ASC";
			c = sqliteDatabase.query(s);
		}

		return c;
	}
	
	/**
	 * Reads every camera. The dir codes map clockwise from "n" = 0, in steps of one, to "nw" = 7;
	 * any other code leaves direction untouched.
	 */
	public List<CameraItem> getCameras() throws SQLiteException {
		ArrayList<CameraItem> res = new ArrayList<CameraItem>();
		String s = "SELECT id, name, x, y, dir FROM Cameras";
		SQLiteCursor c = sqliteDatabase.query(s);
		while(c.next()) {
			CameraItem cam = new CameraItem();
			cam.idnum = c.intValue("id");
			cam.name = c.stringValue("name");
			cam.posX = (float)c.doubleValue("x");
			cam.posY = (float)c.doubleValue("y");
			if(c.stringValue("dir").compareTo("n") == 0) cam.direction=0;
			else if(c.stringValue("dir").compareTo("ne") == 0) cam.direction=1;
			else if(c.stringValue("dir").compareTo("e") == 0) cam.direction=2;
			else if(c.stringValue("dir").compareTo("se") == 0) cam.direction=3;
			else if(c.stringValue("dir").compareTo("s") == 0) cam.direction=4;
			else if(c.stringValue("dir").compareTo("ws") == 0) cam.direction=5;
			else if(c.stringValue("dir").compareTo("w") == 0) cam.direction=6;
			else if(c.stringValue("dir").compareTo("nw") == 0) cam.direction=7;

			res.add(cam);
		}
		c.dispose();
		return res;
	}
	
	/**
	 * Returns comma-joined address ids, e.g. "3,8", for rows matching either GUID, or null when
	 * none match. A goid of 0 is bound as SQL NULL, and goid = NULL never matches, so only uuid is
	 * used then.
	 */
	StringBuilder addrIDStrByGUID(int uuid,int goid) throws SQLiteException {
    	StringBuilder buf = null;
    	String s = "SELECT id_adress FROM map_guids WHERE uuid = ? OR goid = ? GROUP BY id_adress";
    	SQLiteCursor c = sqliteDatabase.query(s, uuid, (goid == 0 ? null : goid));
    	while(c.next()) {
    		int id = c.intValue(0);
    		if(buf == null) {
    			buf = new StringBuilder();
    			buf.append(id);
    		} else buf.append(",").append(id);
    	}
    	c.dispose();
    	return buf;
	}
	
	/**
	 * Describes the place at a GUID pair using the first address among them with a non-empty
	 * street name. The name starts with a space and is upper-cased. With onlyStreet the item is a
	 * "street"; otherwise it is a "house" with house types and names appended in order. Returns
	 * null when no address or no street qualifies.
	 */
	public SearchItem getAdressDescription(int uuid,int goid,boolean onlyStreet) throws SQLiteException {
		StringBuilder buf = addrIDStrByGUID(uuid, goid);
		if(buf != null) {
			String s = "SELECT ms.name as street, ma.id_adress as id_adress FROM map_adress ma INNER JOIN map_street ms ON (ms.id_street = ma.id_street) AND ma.id_adress in (%s) WHERE length(ms.name) > 0 LIMIT 1 ";
			s = String.format(s, buf.toString());
			SQLiteCursor c = sqliteDatabase.queryFinalized(s);
        try {
            if (c.next()) {
					SearchItem store = new SearchItem();
					store.uuid = uuid;
					store.goid = goid;
					store.Type = "street";
					store.idnum = c.intValue("id_adress");

					StringBuilder addr = new StringBuilder();
					addr.append(" ");
					addr.append(c.stringValue("street").toUpperCase());
					if (!onlyStreet) {
						store.Type = "house";
						String h = "SELECT mh.name as name, mht.shortname as house_type FROM map_building mb INNER JOIN map_house mh ON (mh.id_house = mb.id_house) INNER JOIN map_house_type mht ON (mht.id_house_type = mb.id_house_type) AND mb.id_adress = ?ORDER BY mht.id_house_type ASC";
						SQLiteCursor s2 = sqliteDatabase.query(h, store.idnum);
						try {
                        while (s2.next()) {
								addr.append(" ");
								addr.append(s2.stringValue("house_type").toUpperCase());
								addr.append(" ");
								addr.append(s2.stringValue("name").toUpperCase());
							}
                    } finally {
                        s2.dispose();
                    }
                }
				
				store.Name = addr.toString();
				return store;
			}
		} finally {
			c.dispose();
		}
		}
		return null;
	}

	/**
	 * Runs an address query whose single parameter is the starred form of where and whose columns
	 * are idf, name, uuid, goid, city and obj_type. Rows of type 'adress' become "house" items and
	 * the others "street"; a null type leaves Type untouched. The list is then sorted in memory.
	 */
	Iterable<SearchItem> searchAddress(String query, String where) throws SQLiteException {
		String use_where = getSearchString(where, true);
		ArrayList<SearchItem> res = new ArrayList<SearchItem>();
		SQLiteCursor c = sqliteDatabase.query(query, use_where);
		while(c.next()) {
			SearchItem store = new SearchItem();
			int idf = c.intValue("idf");
			String name = c.stringValue("name");
			int uuid = c.intValue("uuid");
			int goid = c.intValue("goid");
			int city = c.intValue("city");
			String obj_type = c.stringValue("obj_type");
			store.idnum = idf;
			store.Name = name;
			store.uuid = uuid;
			store.goid = goid;
			store.city = city;
			if(obj_type != null)
				store.Type = obj_type.compareTo("adress") == 0 ? "house" : "street";
			res.add(store);
		}
		c.dispose();
		// by city, then by name comparing text parts as strings and digit parts as numbers
		Collections.sort(res, new Comparator<SearchItem>() {
			@Override
			public int compare(SearchItem a, SearchItem b) {
				// Cities compare by id alone, so items of one city stay together.
				if(a.city != b.city)
					return a.city < b.city ? -1 : 1;
				Matcher aMatcher = comparePattern.matcher(a.Name);
				Matcher bMatcher = comparePattern.matcher(b.Name);
				// Example: "Street 9" and "Street 10" share the text part "Street ", then 9 < 10
				// numerically, so 9 sorts first where a plain string compare would not. A text
				// part facing a digit part is passed over as equal, and a name that runs out of
				// parts first sorts earlier.
				while(true) {
					boolean aFound = aMatcher.find();
					boolean bFound = bMatcher.find();
					if(!aFound || !bFound) {
						if(!aFound && !bFound) return 0;
						return !aFound ? -1 : 1;
					}
					String aPart = aMatcher.group(1);
					String bPart = bMatcher.group(1);
					if(aPart != null && bPart != null) {
						int r = aPart.compareTo(bPart);
						if(r != 0) return r;
					} else if(aPart == null && bPart == null) {
						try {
							int aValue = Integer.parseInt(aMatcher.group(2));
							int bValue = Integer.parseInt(bMatcher.group(2));
							if(aValue != bValue)
								return aValue < bValue ? -1 : 1;
						} catch(NumberFormatException e) {
							// number too long for int: treat the parts as equal
						}
					}
				}
			}
		});
		return res;
	}

	/**
	 * Finds firms for free text and returns one item per office address that has a street label. A
	 * rubric match lists its firms. Otherwise up to 100 full-text branch matches and up to 10
	 * branches whose name contains the raw text are merged into one id list, which may repeat ids.
	 * The whole method holds the database lock, and the inner synchronized block re-enters it.
	 */
	public Iterable<SearchItem> getFirms(String where) throws SQLiteException {
		synchronized(sqliteDatabase) {
			// Literal % signs are doubled in the format, so "bar" becomes "%bar%" for LIKE.
			String like = String.format("%%%s%%", where);
			String use_what = getSearchString(where, true);
			String use_rub = getSearchString(use_what, false);
			int len = use_rub.length();
			String s = "SELECT dbt.id_obj FROM db_vchars_tsv dbt INNER JOIN db_rub dr ON dr.idr = dbt.id_obj WHERE (dbt.obj_type = 'rub' or dbt.obj_type = 'tag') AND dbt.tsv MATCH ? AND length(dr.name) = ? AND (SELECT count(*) FROM dbl_office dblo WHERE dblo.idr = dr.idr) > 0 limit 1";
			Integer id_rub_from_tag = sqliteDatabase.executeInt(s, use_rub, len);
			SQLiteCursor c2;
			if(id_rub_from_tag != null) {
				c2 = getFirmsByRub(id_rub_from_tag);
			} else {
				String q = "SELECT t1.id_obj as idf FROM db_vchars_tsv t1 INNER JOIN db_branch dbb ON dbb.id_branch = t1.id_obj WHERE t1.obj_type = 'branch' and t1.tsv MATCH ? limit 100";
				c2 = sqliteDatabase.query(q, use_what);
			}
			String idlist = "";
			boolean first = true;
			while(c2.next()) {
				if(!first) idlist += ",";
				idlist += c2.stringValue("idf");
				first = false;
			}
			c2.dispose();
			if(id_rub_from_tag == null) {
				synchronized(sqliteDatabase) {
					String q = "SELECT dbb.id_branch as idf FROM db_branch dbb WHERE name LIKE ? LIMIT 10";
					c2 = sqliteDatabase.query(q, like);
					while(c2.next()) {
						if(!first) idlist += ",";
						idlist += c2.stringValue("idf");
						first = false;
					}
					c2.dispose();
				}
			}
			// The id list is formatted into IN (%s), and offices without an address are excluded
			// by the join.
			String q2 = "SELECT dbb.name as name, dbb.id_branch as idf, mg.uuid as uuid, mg.goid as goid, mg.id_adress as id_adress FROM db_branch dbb INNER JOIN db_office dbo ON (dbo.id_branch = dbb.id_branch) AND dbb.id_branch in (%s) INNER JOIN map_guids as mg ON ( mg.id_adress = dbo.id_adress AND dbo.id_adress IS NOT NULL ) ";
			q2 = String.format(q2, idlist);
			ArrayList<SearchItem> res = new ArrayList<SearchItem>();
			SQLiteCursor c = sqliteDatabase.query(q2);
			// One OfficeInfo is reused for every row. Only its addressID is set before
			// getAddressName, which also writes mapUUID and mapGOID into it.
			FirmInfo info = new FirmInfo();
			FirmInfo.OfficeInfo office = info.new OfficeInfo();
			while(c.next()) {
				SearchItem store = new SearchItem();
				int idf = c.intValue("idf");
				String name = c.stringValue("name");
				int uuid = c.intValue("uuid");
				int goid = c.intValue("goid");
				office.addressID = c.intValue("id_adress");
				String addressName = getAddressName(office);
				// Rows whose address has no street label are dropped, and Street keeps the text
				// before "code".
				if(addressName != null) {
					store.Street = addressName.split("code")[0];
					store.idnum = idf;
					store.Name = name;
					store.uuid = uuid;
					store.goid = goid;
					store.Type = "branch";
					res.add(store);
				}
			}
			c.dispose();
			return res;
		}
	}

	/**
	 * Matches address text. A 'street' entry qualifies only through an address on that street that
	 * has no buildings, and an 'adress' entry only when its address has buildings. GROUP BY
	 * id_vchar gives one item per text entry, with one row of each group supplying the GUIDs and
	 * city.
	 */
	public Iterable<SearchItem> getAddress(String where) throws SQLiteException {
		String s = "SELECT dva.vchar as name, dva.obj_type as obj_type, dva.id_obj as idf, mg.uuid as uuid, mg.goid as goid, ma.id_city as city FROM db_vchars_adr dva INNER JOIN map_adress ma ON (\tma.id_street != 0 AND dva.id_city = ma.id_city AND (\t\t(dva.obj_type = 'street' AND ma.id_street = dva.id_obj \t\tAND (SELECT count(*) FROM map_building WHERE id_adress = ma.id_adress) = 0) \t\tOR (dva.obj_type = 'adress' AND ma.id_adress = dva.id_obj \t\tAND (SELECT count(*) FROM map_building WHERE id_adress = ma.id_adress) > 0))) INNER JOIN map_guids mg ON (mg.id_adress = ma.id_adress) AND dva.vchar MATCH ? GROUP BY dva.id_vchar ";
		return searchAddress(s, where);
	}

	/**
	 * Same as getAddress but keeps only 'adress' entries with buildings, so every item is a house.
	 */
	public Iterable<SearchItem> getAdressOnlyHouse(String where) throws SQLiteException {
		String s = "SELECT dva.vchar as name, dva.obj_type as obj_type, dva.id_obj as idf, mg.uuid as uuid, mg.goid as goid, ma.id_city as city FROM db_vchars_adr dva INNER JOIN map_adress ma ON (\tma.id_street != 0  AND dva.id_city = ma.id_city AND (\t\t(dva.obj_type = 'adress' AND ma.id_adress = dva.id_obj AND (SELECT count(*) FROM map_building WHERE id_adress = ma.id_adress) > 0))) INNER JOIN map_guids mg ON (mg.id_adress = ma.id_adress) AND dva.vchar MATCH ? GROUP BY dva.id_vchar ";
		return searchAddress(s, where);
	}

	/**
	 * idlist must be a comma-separated id list; it is formatted into IN (%s), and uuoid is
	 * returned under the alias uuid.
	 */
	public SQLiteCursor getBusstopInfoForList(String idlist) throws SQLiteException {
		String sql = "SELECT st.id, st.name, st.x, st.y, st.uuoid as uuid FROM dv_stops st WHERE st.id in (%s)";
		sql = String.format(sql, idlist);
		return sqliteDatabase.queryFinalized(sql);
	}
	
	/**
	 * Looks up a route by its raw name, not tokenized, and reads at most two direction rows in
	 * direction order. Two rows build a two-direction RouteItem and one row a single-direction
	 * one. Returns null when nothing matches.
	 */
	public RouteItem getRoute(String name) throws SQLiteException{
		String s = "SELECT rt.stops as stops, rt.direction as dir FROM dv_routes rt WHERE rt.name MATCH ? ORDER BY rt.direction ASC LIMIT 2";
		SQLiteCursor c = sqliteDatabase.query(s, name);
		try{
			if(c.next()) {
				String stops0 = c.stringValue("stops");
				if(c.next()) {
					String stops1 = c.stringValue("stops");
					return new RouteItem(this, stops0, stops1);
				}
				return new RouteItem(this, stops0);
			}
			return null;
		}finally{
			c.dispose();
		}
	}
	
	/**
	 * Matches stop names by starred words, sorted in RUSSIAN collation, with the columns aliased
	 * id, name, x, y, type and uuid.
	 */
	public SQLiteCursor getBusstop(String name) throws SQLiteException{
		String s = "SELECT st.id as id, st.name as name, st.x as x, st.y as y, st.type as type, st.uuoid as uuid FROM dv_stops st WHERE st.name MATCH ? ORDER BY name COLLATE RUSSIAN";
		String use_name = getSearchString(name, true);
    	return sqliteDatabase.query(s, use_name);
	}
	
	/**
	 * Reads the stop's routes column, a comma-separated route id list, and formats it into IN
	 * (%s). Returns null when executeString yields null. GROUP BY name keeps one row per route
	 * name.
	 */
	public SQLiteCursor getBusstopRoutes(int idnum) throws SQLiteException{
		String idlist = sqliteDatabase.executeString("SELECT routes FROM dv_stops WHERE id = ?", idnum);
		SQLiteCursor c = null;
		if(idlist != null) {
			String sql = "SELECT rt.id as id, rt.name as name FROM dv_routes rt WHERE rt.id in (%s) GROUP BY name ORDER BY name COLLATE RUSSIAN";
			String s = String.format(sql, idlist);
    		c = sqliteDatabase.queryFinalized(s);
			}
		return c;
	}
	
	
	/**
	 * Maps a row with raw dv_stops column names, as SELECT * gives them, to a "bus" item. The type
	 * column is stored in goid and uuoid in uuid.
	 */
	static SearchItem loadBusstopInfo(SQLiteCursor c) throws SQLiteException {
		SearchItem store = new SearchItem();
        store.idnum = c.intValue("id");
        store.Name = c.stringValue("name");
        store.x = (float)c.doubleValue("x");
        store.y = (float)c.doubleValue("y");
        store.uuid = c.intValue("uuoid");
        store.goid = c.intValue("type");
        store.Type = "bus";
        
		return store;
	}
	
	public SearchItem getBusstopInfo(int id) throws SQLiteException {
		String s = "SELECT * FROM dv_stops st WHERE st.id = ?";
		SQLiteCursor c = sqliteDatabase.query(s, id);
		try{
			if(c.next()) {
				return loadBusstopInfo(c);
			}
			return null;
		}finally{
			c.dispose();
		}
	}
	
	/**
	 * The GUID is bound as its decimal text, e.g. 42 as "42".
	 */
	public SearchItem getBusstopInfoByGuid(int uuid) throws SQLiteException {
		String s = "SELECT * FROM dv_stops st WHERE st.uuoid = ?";
		SQLiteCursor c = sqliteDatabase.query(s, String.format("%d", uuid));
		try{
			if(c.next()) {
				return loadBusstopInfo(c);
			}
			return null;
		}finally{
			c.dispose();
		}
	}	
	
	/**
	 * Lists routes whose names match the starred words, one row per name.
	 */
	public SQLiteCursor getRoutes(String route) throws SQLiteException {
		 String s2 = "SELECT rt.id as id, rt.name as name FROM dv_routes rt WHERE rt.name MATCH ? GROUP BY name ORDER BY name COLLATE RUSSIAN";
		 String use_route = getSearchString(route, true);
	     return sqliteDatabase.query(s2, use_route); 
	}
	
	/**
	 * Looks up the name exactly rather than with MATCH, and yields one row per stored direction
	 * with its geometry text in points.
	 */
	public SQLiteCursor getRoutePoints(String route) throws SQLiteException {
		String s3 = "SELECT st.id as id, st.direction as dir, st.str_the_geom as points FROM dv_routes st WHERE st.name = ?";
		    return sqliteDatabase.query(s3, route);
	}
	
	public String getRouteInfo(int idnum) throws SQLiteException {
		return sqliteDatabase.executeString("SELECT rt.name as name FROM dv_routes rt WHERE rt.id = ?", idnum);
	}
	
	/**
	 * Passes where to MATCH unchanged, without getSearchString, so the caller supplies the
	 * full-text syntax.
	 */
	public SQLiteCursor getWhereInfo(String where) throws SQLiteException {
		return sqliteDatabase.query("SELECT ms.name AS name, ms.id_street as street FROM map_street AS ms WHERE ms.name MATCH ?", where);
	}
 }
