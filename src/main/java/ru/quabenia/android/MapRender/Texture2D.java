package ru.quabenia.android.MapRender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A drawable loaded into a GL texture. The image keeps its own pixels (no density scaling) and
 * sits in the top-left corner of a power-of-two texture; size is the image's size in pixels,
 * width its width, name the GL texture id.
 */
public class Texture2D
{
	public int name;
	public int width;
	public PointF size;

	ByteBuffer Verts;
	ByteBuffer TexCoords;

	public Texture2D(GL10 gl, Context context, int drawableId)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Without this the bitmap would be scaled to the screen density and size would not be the
		// image's pixel size.
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, opts);

		width = bitmap.getWidth();
		size = new PointF(bitmap.getWidth(), bitmap.getHeight());

		// The smallest power of two not below the image size, e.g. width 100 gives 128.
		int texWidth = 1;
		while (texWidth < bitmap.getWidth())
			texWidth *= 2;
		int texHeight = 1;
		while (texHeight < bitmap.getHeight())
			texHeight *= 2;

		if (texWidth != bitmap.getWidth() || texHeight != bitmap.getHeight())
		{
			Bitmap pot = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
			// Same density as the image, or the canvas would scale it to the screen's.
			pot.setDensity(bitmap.getDensity());
			new Canvas(pot).drawBitmap(bitmap, 0, 0, null);
			// The padded copy replaces the original, which is no longer needed.
			bitmap.recycle();
			bitmap = pot;
		}

		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		name = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL now holds the pixels, so the bitmap is freed here.
		bitmap.recycle();

		// Texture coordinates of the image's corners, in the order the quad is drawn:
		// top-left, top-right, bottom-left, bottom-right (a triangle strip).
		float maxS = size.x / texWidth;
		// E.g. a 100 x 60 image in a 128 x 64 texture gives maxS = 0.78125 and maxT = 0.9375.
		float maxT = size.y / texHeight;
		// 4 corners, 2 floats each, 4 bytes per float; native order so GL reads the floats as
		// written.
		TexCoords = ByteBuffer.allocateDirect(8 * 4);
		TexCoords.order(ByteOrder.nativeOrder());
		TexCoords.putFloat(0).putFloat(0);
		TexCoords.putFloat(maxS).putFloat(0);
		TexCoords.putFloat(0).putFloat(maxT);
		TexCoords.putFloat(maxS).putFloat(maxT);

		// 4 corners of 3 floats each, refilled on every draw.
		Verts = ByteBuffer.allocateDirect(4 * 3 * 4);
		Verts.order(ByteOrder.nativeOrder());
	}

	public void drawAtPoint(GL10 gl, PointF point)
	{
		drawAtPoint(gl, point, 1.0f);
	}

	public void drawAtPoint(GL10 gl, PointF point, float scale)
	{
		drawAtPoint(gl, point, scale, false, 0.0f);
	}

	/**
	 * angle (radians) turns a quad lying on the map clockwise, as GpsAngle measures the heading.
	 */
	public void drawAtPoint(GL10 gl, PointF point, float scale, boolean faceCamera, float angle)
	{
		draw(gl, point, scale, faceCamera, angle, 0.0f);
	}

	/**
	 * offsetY moves the quad down the screen (negative: up) by that many units.
	 */
	public void drawAtPointWithOffset(GL10 gl, PointF point, float scale, boolean faceCamera, float offsetY)
	{
		draw(gl, point, scale, faceCamera, 0.0f, offsetY);
	}

	/**
	 * A quad of the image's size times scale centred on the point (map units of the current
	 * matrices). Lying on the map its x axis is the map's x turned by angle; facing the camera
	 * its axes are the camera's right and down, so it stands upright when the map is turned or
	 * tilted.
	 */
	void draw(GL10 gl, PointF point, float scale, boolean faceCamera, float angle, float offsetY)
	{
		Point3F right, down;
		if (faceCamera)
		{
			right = _Camera.Camera.RightVector;
			// The up vector is negated because the texture's T coordinate grows down the image.
			down = _Camera.Camera.UpVector.mul(-1.0f);
		}
		else
		{
			right = new Point3F((float)Math.cos(angle), (float)Math.sin(angle), 0.0f);
			// down is right turned by 90 degrees, so the quad keeps its shape at any angle.
			down = new Point3F(-(float)Math.sin(angle), (float)Math.cos(angle), 0.0f);
		}

		// The offset runs along down, so when facing the camera the quad moves on the screen.
		Point3F center = new Point3F(point.x, point.y, 0.0f).add(down.mul(offsetY));
		Point3F halfX = right.mul(size.x * scale / 2.0f);
		Point3F halfY = down.mul(size.y * scale / 2.0f);

		Verts.position(0);
		// Corners in the same order as TexCoords: top-left, top-right, bottom-left, bottom-right.
		putVertex(center.minus(halfX).minus(halfY));
		putVertex(center.add(halfX).minus(halfY));
		putVertex(center.minus(halfX).add(halfY));
		putVertex(center.add(halfX).add(halfY));

		gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Verts.position(0));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TexCoords.position(0));
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	void putVertex(Point3F p)
	{
		Verts.putFloat(p.x);
		Verts.putFloat(p.y);
		Verts.putFloat(p.z);
	}
}
