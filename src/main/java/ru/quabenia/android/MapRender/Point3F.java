/*
 * A mutable 3-component float vector with length, normalization, cross and dot products, and
 * componentwise arithmetic. minus, cross, mul, div and add return new instances, while normalize
 * and set change this one.
 */
package ru.quabenia.android.MapRender;

public class Point3F {
	public float x;
	public float y;
	public float z;
	
	public Point3F() {
		super();
	}
	
	public Point3F(float _x, float _y, float _z){
		x=_x;
		y=_y;
		z=_z;
	}
	
	public float length(){
		return (float)Math.sqrt(x*x+y*y+z*z);
	}
	
	/**
	 * Divides in place and returns this for chaining; a zero-length vector gives NaN components.
	 */
	public Point3F normalize(){
		float len = length();
		x/=len;
		y/=len;
		z/=len;
		return this;
	}
	
	/**
	 * Any index outside 0 to 2 is ignored.
	 */
	public void set(int n, float val){
		if (n==0) {
			x=val;
		} else if (n==1) {
			y=val;
		} else if (n==2) {
			z=val;
		}
	}
	
	public float get(int n){
		// Any index other than 0 or 1 returns z, so get(5) gives z.
		return n==0 ? x:(n==1 ? y:z);
	}
	
	public Point3F minus(Point3F src){
		return new Point3F(x - src.x, y - src.y, z - src.z);
	}

	/**
	 * For example, (1,0,0) crossed with (0,1,0) gives (0,0,1).
	 */
	public Point3F cross(Point3F rhs){
		Point3F out = new Point3F();
		out.x = (this.y * rhs.z) - (this.z * rhs.y);
		out.y = (this.z * rhs.x) - (this.x * rhs.z);
		out.z = (this.x * rhs.y) - (this.y * rhs.x);
		return out;
	}
	
	public float dot(Point3F rhs){
		return this.x * rhs.x + this.y * rhs.y + this.z * rhs.z;
	}

	public Point3F mul(float val) {
		return new Point3F(x*val, y*val, z*val);
	}

    public Point3F div(float val) {
        return new Point3F(x/val, y/val, z/val);
    }

	public Point3F add(Point3F vec) {
		return new Point3F(x+vec.x, y+vec.y, z+vec.z);
	}
}
