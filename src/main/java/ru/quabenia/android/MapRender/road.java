/*
 * Plain record holding a road's two ids plus a short offset and count.
 */
package ru.quabenia.android.MapRender;

public class road{
    public int RoadId = 0;
    public int RoadGroupId = 0;
    public short LineOffset;
    public short LineCount;
}
