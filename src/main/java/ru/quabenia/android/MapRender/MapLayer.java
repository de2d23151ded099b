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

	// colour from byte 8 and x, y from byte 0 of each 12-byte vertex
	private static void pointTo(GL10 gl, ByteBuffer verts)
	{
		// The slice starts at byte 8, so the colour pointer begins at the first colour bytes;
		// stride 12 steps to each next vertex.
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 12, ((ByteBuffer)verts.position(8)).slice());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 12, verts.position(0));
	}

	public void Render(GL10 gl)
	{
		if (type == 0)
		{
			pointTo(gl, StaticVerts);
			gl.glDrawElements(GL10.GL_TRIANGLES, StaticCount, GL10.GL_UNSIGNED_SHORT, StaticIndices.position(0));
		}
		else if (type == 1)
		{
			pointTo(gl, LineVerts);
			// LineCount counts indices, two per segment.
			gl.glDrawElements(GL10.GL_LINES, LineCount, GL10.GL_UNSIGNED_SHORT, LineIndices.position(0));

			if (LayerType == 1 && TrainCount != 0)
			{
				pointTo(gl, TrainVerts);
				// TrainCount counts vertices, two per dash, drawn in their stored order without
				// indices.
				gl.glDrawArrays(GL10.GL_LINES, 0, TrainCount);
			}
		}
	}
}
