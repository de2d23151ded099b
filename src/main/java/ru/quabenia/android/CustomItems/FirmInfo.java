/*
 * Holds one firm with its rubrics and offices; officeList starts empty, while rubrickList stays
 * null until assigned.
 */
package ru.quabenia.android.CustomItems;

import java.util.ArrayList;
import java.util.List;

public class FirmInfo {
	public int idf;
	public String name;
	public String rubricString;
	public ArrayList<FirmInfo.RubrickInfo> rubrickList;

	public ArrayList<FirmInfo.OfficeInfo> officeList = new ArrayList<FirmInfo.OfficeInfo>();
	
	public boolean moreAddress = false;
	
	public class RubrickInfo { public int rubrickID; public String rubrickName; }
	
	/**
	 * This is a non-static inner class, so each office needs an enclosing FirmInfo, and
	 * getFirmName returns that firm's current name.
	 */
	public class OfficeInfo {
		public int officeID;
		public int addressID;
		public int serviceID;
		public String adrName;
		public int mapUUID, mapGOID;
		public ArrayList<String> phones;
		public ArrayList<String> faxes;
		public List<String> workTime;
		public String emails[];
		public String https[];
		
		public String getFirmName() { return name; }
	};

}
