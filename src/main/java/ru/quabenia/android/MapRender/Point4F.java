/*
 * A four-component float vector with package-private fields. minus and plus work componentwise and
 * return new instances, leaving both operands unchanged.
 */
package ru.quabenia.android.MapRender;

public class Point4F {
    float x;
    float y;
    float z;
    float w;

    public Point4F() {
        super();
    }

    public Point4F(float _x, float _y, float _z, float _w){
        x=_x;
        y=_y;
        z=_z;
        w=_w;
    }



    public Point4F minus(Point4F src){
        return new Point4F(x - src.x, y - src.y, z - src.z, w - src.w);
    }


    public Point4F plus(Point4F src) {
        return new Point4F(x+ src.x, y+ src.y, z+ src.z, w + src.w);
    } 
}
