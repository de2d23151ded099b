/*
 * Holds a plane as a, b, c, d in a Point4F. Set copies the components, so later changes to the
 * source vector do not affect the plane. DotCoord treats a point as having w = 1 and DotNormal as
 * having w = 0.
 */
package ru.quabenia.android.MapRender;

public class _Plane
{
	public Point4F Plane = new Point4F();
	
	public void Set(Point4F v)
	{
		Plane.x = v.x;
		Plane.y = v.y;
		Plane.z = v.z;
		Plane.w = v.w;
	}

    public float get(int n)
    {
        // Indices 0, 1 and 2 map to x, y and z; any other n, including a negative one, returns w.
        return n==0?this.Plane.x:(n==1?this.Plane.y:(n==2?this.Plane.z:this.Plane.w));
    }
	
	public void NormalizePlane()
	{
		MATRIX.MatrixVec4Normalize(Plane, Plane);
	}
	
	public float Dot(Point4F pV)
	{
		return (Plane.x * pV.x) + (Plane.y * pV.y) + (Plane.z * pV.z) + (Plane.w * pV.w);
	}
	
	public float DotCoord(Point3F pV)
	{
		return (Plane.x * pV.x) + (Plane.y * pV.y) + (Plane.z * pV.z) + Plane.w;
	}
	
	public float DotNormal(Point3F pV)
	{
		return (Plane.x * pV.x) + (Plane.y * pV.y) + (Plane.z * pV.z);
	}
}
