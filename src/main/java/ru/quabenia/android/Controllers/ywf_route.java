/*
 * Holds a route record: its id, its stops and the X and Y points of its line.
 */
package ru.quabenia.android.Controllers;

public class ywf_route
{
	public int id;
	public ywf_stop[] stops;
	public float[] pointsX;
	public float[] pointsY;
}
