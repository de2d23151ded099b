/*
 * A map marker for a search result. It travels between components as a Parcelable, hit-tests taps
 * against its on-screen box, and groups overlapping markers by copying its trueID and groupID onto
 * them. The overlap tests scale screen positions by the renderer's current zoom values, read from
 * static state in GLRenderer.MapViewGL.
 */
package ru.quabenia.android.CustomItems;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import ru.quabenia.android.MapRender.GLRenderer;

public class SearchItem implements Parcelable {

	public String Name; // имя
	public String Street; // улица

	public int idnum;
    public int trueID;
    
    public int uuid = 0;
    public int goid = 0;
    public int groupID = 0;

	public float x; // координата x на карте относительно дефолтного zoom
	public float y; // координата y на карте относительно дефолтного zoom
	public String Type; // тип объекта
    public String name;//name
    public int branchId = 0;
	public float posX = 0; // координата на экране (интерфейсная)
	public float posY = 0; // координата на экране (интерфейсная)
	
	public float rectX = 0; // левый верхний угол прямоугольника маркера
	// (интерфейсные координаты)
	public float rectY = 0; // левый верхний угол прямоугольника маркера
	// (интерфейсные координаты)

	public String Text = "";
	public int city;
	public static float MarkerSizeX = 25; 
	public static float MarkerSizeY = 40; 
	
	public SearchItem() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match createFromParcel exactly; trueID, groupID, branchId, name,
	 * Text and the screen positions are not written, so they come back as defaults.
	 */
	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		dest.writeInt(idnum);
		dest.writeString(Name);
		dest.writeString(Street);
        dest.writeInt(uuid);
        dest.writeInt(goid);
        dest.writeString(Type);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeInt(city);
	}

	public static final Parcelable.Creator<SearchItem> CREATOR = new Parcelable.Creator<SearchItem>() {
		public SearchItem createFromParcel(android.os.Parcel source) {
			SearchItem result = new SearchItem();

			result.idnum = source.readInt();
			result.Name = source.readString();
			result.Street = source.readString();
            result.uuid = source.readInt();
            result.goid = source.readInt();
			result.Type = source.readString();

			result.x = source.readFloat();
			result.y = source.readFloat();
			result.city = source.readInt();

			return result;
		}

		public SearchItem[] newArray(int size) {
			return new SearchItem[size];
		}
	};


	
	/**
	 * The box spans MarkerSizeX by MarkerSizeY from rectX, rectY and is half-open: with rectY 100,
	 * a tap at y 139 hits and a tap at y 140 misses.
	 */
	public boolean IsIntersect(PointF clickPoint) {
		float diff_x = clickPoint.x - rectX;
		float diff_y = clickPoint.y - rectY;

		if (diff_x >= 0 && diff_x < MarkerSizeX)
			if (diff_y >= 0 && diff_y < MarkerSizeY)
				return true;
		return false;
	}

    
	/**
	 * Tests interval overlap on both axes, using scaled positions but unscaled marker sizes; when
	 * both axes overlap, the other marker joins this marker's group.
	 */
	public boolean IsIntersect(SearchItem searchItem) {
		
		if ((scaleToZoom(posX) + MarkerSizeX > scaleToZoom(searchItem.posX))
					&& (scaleToZoom(posX) < scaleToZoom(searchItem.posX) + MarkerSizeX)) {
				if ((scaleToZoom(posY)+MarkerSizeY > scaleToZoom(searchItem.posY))
						&& (scaleToZoom(posY) < scaleToZoom(searchItem.posY)+MarkerSizeY)) {
					
					// пересекающийся маркер попадает в группу этого маркера
					searchItem.trueID = trueID;
					searchItem.groupID = groupID;
				}
			}

		return false;
	}

	/**
	 * Multiplies by the layer zoom and divides by the current rect zoom: with 2 and 4, a position
	 * of 100 becomes 50.
	 */
	private float scaleToZoom( float n )
	{
		float layerZoom = GLRenderer.MapViewGL.CurrentZoomValueForLayer;
		return n*layerZoom/GLRenderer.MapViewGL.CurrentZoomRect.ZoomValue;
	}

	@Override
	public String toString() {
		return name;
	}

}
