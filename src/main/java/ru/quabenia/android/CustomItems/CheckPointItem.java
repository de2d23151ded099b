package ru.quabenia.android.CustomItems;

/**
 * A named map point; x and y are at the default zoom, not screen coordinates.
 */
public class CheckPointItem {
	public String Name; // имя
	public float x; // координата x на карте относительно дефолтного zoom
	public float y; // координата y на карте относительно дефолтного zoom
	public int guid;
	public int type;
}
