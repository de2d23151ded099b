package ru.quabenia.android.MapRender;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One layer of a tile's StaticData, filled by GLRenderer.DrawSegment. Vertices are 12 bytes:
 * float x, float y, then 4 colour bytes (RGBA); indices are shorts. type 0 is a triangle mesh,
 * type 1 lines (LayerType 1 rail, 2 roads); a rail layer also gets its white dashes (TrainVerts,
 * same vertex layout, drawn as separate line pairs).
 */
public class MapLayer
{
	public byte type;
	public byte LayerType;

	public ByteBuffer StaticVerts;
	public ByteBuffer StaticIndices;
	public int StaticCount;

	public ByteBuffer LineVerts;
	public ByteBuffer LineIndices;
	public int LineCount;

	public ByteBuffer TrainVerts;
	public int TrainCount;

	public void Render(GL10 gl)
	{
		if (type == 0)
		{
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 12, ((ByteBuffer)StaticVerts.position(8)).slice());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 12, StaticVerts.position(0));
			gl.glDrawElements(GL10.GL_TRIANGLES, StaticCount, GL10.GL_UNSIGNED_SHORT, StaticIndices.position(0));
		}
		else if (type == 1)
		{
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 12, ((ByteBuffer)LineVerts.position(8)).slice());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 12, LineVerts.position(0));
			gl.glDrawElements(GL10.GL_LINES, LineCount, GL10.GL_UNSIGNED_SHORT, LineIndices.position(0));

			if (LayerType == 1 && TrainCount != 0)
			{
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 12, ((ByteBuffer)TrainVerts.position(8)).slice());
				gl.glVertexPointer(2, GL10.GL_FLOAT, 12, TrainVerts.position(0));
				gl.glDrawArrays(GL10.GL_LINES, 0, TrainCount);
			}
		}
	}
}
