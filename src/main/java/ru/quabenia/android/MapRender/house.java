/*
 * Plain mutable record for one building on the map. It has no behaviour, and all its fields are
 * public and set by other code.
 */
package ru.quabenia.android.MapRender;

import android.graphics.PointF;

public class house{
    public PointF Center = new PointF();
    public byte[] HouseColor = new byte[3];
    public int PolyOffset;
    public int PolyCount;
    public MapSegmentGL ParentSegment;
    public int houseId = 0;
    public String Text = "";
    public short angle = 0;
    public int houseGroupId = 0;
}
