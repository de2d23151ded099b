/*
 * Plain holder of raw lists of faxes, phones and work times.
 */
package ru.quabenia.android.CustomItems;

import java.util.ArrayList;

public class AddressItem {
	public ArrayList faxes;
	public ArrayList phones;
	public ArrayList workTime;

	public AddressItem() {

	}
}
