/*
 * Mutable rectangle with an integer z level and a zoom value. SetRect overwrites all six fields at
 * once, so one instance can be reused.
 */
package ru.quabenia.android.MapRender;

public class rectGL
{
	public int z;
	public float X, Y;
	public float width, height;
    public float ZoomValue;
	
	public void SetRect(float x, float y, float _width, float _height, int rectZ, float zVal)
	{
		this.X		  = x;
		this.Y		  = y;
		this.z 	  = rectZ;
		this.width 	  = _width;
		this.height   = _height;
        this.ZoomValue = zVal;
	}
}
