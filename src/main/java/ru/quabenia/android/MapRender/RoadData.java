/*
 * Holds the buffers for a highlighted street and draws them as GL line segments.
 */
package ru.quabenia.android.MapRender;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RoadData {
	
	public ByteBuffer SelectedStreetVerts;
	public ByteBuffer SelectedStreetIndices;
	public int SelectedStreetLineCount;
	
	public RoadData(){
		SelectedStreetVerts = null;
		SelectedStreetIndices = null;
		SelectedStreetLineCount=0;
	}
	
	/**
	 * Both buffers must be non-null. The vertices are 2 floats each, and SelectedStreetLineCount
	 * is passed as the index count, so 5 lines need 10.
	 */
	public void Render(GL10 gl){
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, SelectedStreetVerts.position(0));
		gl.glDrawElements(GL10.GL_LINES, SelectedStreetLineCount, GL10.GL_UNSIGNED_SHORT, SelectedStreetIndices.position(0));		
	}
}
