/*
 * Holds a stop record: its id, its map position, the routes through it and other linked stops.
 */
package ru.quabenia.android.Controllers;

import java.util.ArrayList;

public class ywf_stop
{
	public int id;
	public float x;
	public float y;
	public ArrayList<ywf_route> routes = new ArrayList<ywf_route>();
	public ArrayList<ywf_stop> stops = new ArrayList<ywf_stop>();
}
