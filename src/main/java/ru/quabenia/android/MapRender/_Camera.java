/*
 * Orbits a camera around a target point, loads its projection and view matrices into
 * fixed-function OpenGL ES, and keeps six frustum planes for culling flat rectangles. Update first
 * derives the look and right vectors and the position from AngleX, AngleY and PointDistance. It
 * then loads ProjectionMatrix, which UpdateMatrix sets from the viewport size, and builds
 * ViewMatrix and loads it as the modelview matrix. UpdateViewProjectionMatrix must follow Update,
 * because it combines the current ViewMatrix with the projection and refreshes the planes that
 * IsInFrustrum tests. The constructor stores itself in the static Camera, so that field points at
 * the most recently built camera.
 */
package ru.quabenia.android.MapRender;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class _Camera
{
	public boolean CameraActive;
	public static _Camera Camera;
    public MATRIX ViewMatrix = new MATRIX();
	public MATRIX ProjectionMatrix = new MATRIX();
	public MATRIX ViewProjectionMatrix = new MATRIX();
	public MATRIX WorldMatrix= new MATRIX();

	public Point3F LookVector;
	public Point3F UpVector;
	public Point3F RightVector;
	public Point3F PointPosition;
	public Point3F CameraPosition;

    public int MoveDir;
	public float CameraSpeed;
	public float AngleX;
	public float AngleY;
	public float PointDistance;

	public boolean Relocate;

	public _Plane[] Plane = new _Plane[6];
	public boolean Stay;

	public _Camera()
	{
		Camera				= this;
		Relocate			= false;
		MoveDir				= -1;
		LookVector			= new Point3F(0.0f, 0.0f, -1.0f);
		UpVector			= new Point3F(0.0f, -1.0f, 0.0f);
		RightVector			= new Point3F(1.0f, 0.0f, 0.0f);
		PointPosition		= new Point3F(0.0f, 0.0f, 0.0f);
		CameraPosition		= new Point3F(0.0f, 0.0f, 0.0f);
		PointDistance		= 748.0f;
		AngleX				= 0.0f;
		AngleY				= 0.0f;
		CameraSpeed			= 100.0f;
		ViewMatrix.MatrixIdentity();
		ProjectionMatrix.MatrixIdentity();
		WorldMatrix.MatrixIdentity();

        CameraActive = true;

		for (int i=0; i<6; i++)
			Plane[i] = new _Plane();
	}

	public void UpdateMatrix(float w, float h)
	{
		// The second argument is the field of view in radians and the aspect ratio is w / h, so a
		// zero height gives an infinite or NaN aspect. Depth runs from 1 to 2000, which leaves the
		// default orbit distance of 748 well inside the range.
		MATRIX.MatrixPerspectiveFovRH(ProjectionMatrix, 0.8267349192135752, w / h, 1.0f, 2000.0f, false);
	}

	public void Update(GL10 gl)
	{
        UpdateCameraPositionOnSphere();

		gl.glMatrixMode(GL10.GL_PROJECTION);
        FloatBuffer buff = FloatBuffer.allocate(16);
        for(int i=0;i<16;i++)
            buff.put(ProjectionMatrix.f[i]);
        // glLoadMatrixf reads from the buffer's current position, which is 16 after the puts;
        // without rewind no matrix data would be read.
        buff.rewind();
		gl.glLoadMatrixf(buff);

		// Built after UpdateCameraPositionOnSphere so it uses the vectors and position just
		// computed for this frame.
		BuildCameraView();

		gl.glMatrixMode(GL10.GL_MODELVIEW);
        buff = FloatBuffer.allocate(16);
        for(int i=0;i<16;i++)
            buff.put(ViewMatrix.f[i]);
        buff.rewind();
		gl.glLoadMatrixf(buff);
	}

	public void UpdateViewProjectionMatrix(GL10 gl, float scale)
	{
		MATRIX scl = new MATRIX();
		MATRIX result = new MATRIX();
		// Only x and y are scaled; z keeps factor 1, so depth is unchanged.
		MATRIX.MatrixScaling(scl, scale, scale, 1.0f);
		MATRIX.MatrixMultiply(result, scl, ViewMatrix);
		MATRIX.MatrixMultiply(ViewProjectionMatrix, result, ProjectionMatrix);
		// The planes are read from ViewProjectionMatrix, so they have to be rebuilt after it
		// changes.
		BuildWorldFrustumPlanes();
	}

	public void UpdateCameraPositionOnSphere()
	{
        // Fresh unrotated axes on every call make AngleX and AngleY absolute angles rather than
        // increments.
        final Point3F CameraRightVector = new Point3F(1.0f, 0.0f, 0.0f);
        final Point3F CameraLookVector  = new Point3F(0.0f, 0.0f, -1.0f);

		MATRIX RotateMatrixXY = new MATRIX();
		MATRIX RotateMatrixZ = new MATRIX();
	    RotateMatrixXY.MatrixIdentity();
	    RotateMatrixZ.MatrixIdentity();

	    MATRIX.MatrixRotationZ(RotateMatrixXY, -AngleX);
	    // The right axis is (1,0,0), so its y and z arguments are both 0 and their order has no
	    // effect.
	    MATRIX.MatrixRotationAxis(RotateMatrixZ, AngleY, CameraRightVector.x, CameraRightVector.z, CameraRightVector.y);
	    MATRIX.MatrixVec3Multiply(CameraLookVector, CameraLookVector, RotateMatrixZ);
	    MATRIX.MatrixRotationY(RotateMatrixZ, 0.0f);
		MATRIX.MatrixVec3Multiply(CameraLookVector, CameraLookVector, RotateMatrixZ);
		// The tilt about the right axis is applied first, and the spin about Z by -AngleX is
		// applied after it.
		MATRIX.MatrixVec3Multiply(CameraLookVector, CameraLookVector, RotateMatrixXY);
		MATRIX.MatrixVec3Multiply(CameraRightVector, CameraRightVector, RotateMatrixXY);
		LookVector = CameraLookVector;
		RightVector = CameraRightVector;

		// The position is the target plus half the viewport plus a spherical offset. With both
		// angles 0 it is (Px + w/2, Py + h/2, Pz + 748). With AngleY = π/2 and AngleX = 0, y gains
		// 748 and z drops to about Pz.
		CameraPosition.x = (float) (PointPosition.x + GLRenderer.MapViewGL._width / 2.0f + PointDistance * Math.sin(-AngleY) * Math.sin(AngleX));
		CameraPosition.y = (float) (PointPosition.y + GLRenderer.MapViewGL._height / 2.0f + PointDistance * Math.sin(AngleY) * Math.cos(AngleX));
		CameraPosition.z = (float) (PointPosition.z + PointDistance * Math.cos(AngleY));
	}

	public void BuildCameraView()
	{
		// This re-orthonormalises the basis: Up = Look × Right, then Right = Up × Look, with each
		// result normalised.
		MATRIX.MatrixVec3Normalize(LookVector, LookVector);
		MATRIX.MatrixVec3CrossProduct(UpVector, LookVector, RightVector);
		MATRIX.MatrixVec3Normalize(UpVector, UpVector);
		MATRIX.MatrixVec3CrossProduct(RightVector, UpVector, LookVector);
		MATRIX.MatrixVec3Normalize(RightVector, RightVector);

        // Right, Up and Look go into columns 0, 1 and 2, so row r holds component r of each axis.
        ViewMatrix.put(0, 0, RightVector.x);
		ViewMatrix.put(0, 1, UpVector.x);
		ViewMatrix.put(0, 2, LookVector.x);
		ViewMatrix.put(0, 3, 0.0f);

		ViewMatrix.put(1, 0, RightVector.y);
		ViewMatrix.put(1, 1, UpVector.y);
		ViewMatrix.put(1, 2, LookVector.y);
		ViewMatrix.put(1, 3, 0.0f);

		ViewMatrix.put(2, 0, RightVector.z);
		ViewMatrix.put(2, 1, UpVector.z);
		ViewMatrix.put(2, 2, LookVector.z);
		ViewMatrix.put(2, 3, 0.0f);

		ViewMatrix.put(3, 0, 0.0f);
		ViewMatrix.put(3, 1, 0.0f);
		ViewMatrix.put(3, 2, 0.0f);
		ViewMatrix.put(3, 3, 1.0f);

		MATRIX translation = new MATRIX();
		MATRIX result = new MATRIX();
		MATRIX.MatrixTranslation(translation, -CameraPosition.x, -CameraPosition.y, CameraPosition.z);
		// ViewMatrix is replaced by a new object, so any reference taken earlier still holds the
		// old matrix.
		MATRIX.MatrixMultiply(result, translation, ViewMatrix);
		ViewMatrix = result;
	}

	public void BuildWorldFrustumPlanes()
	{
		// colN is column N of the combined matrix, read with get(row, column).
		Point4F col0 = new Point4F(ViewProjectionMatrix.get(0, 0), ViewProjectionMatrix.get(1, 0), ViewProjectionMatrix.get(2, 0), ViewProjectionMatrix.get(3, 0));
		Point4F col1 = new Point4F(ViewProjectionMatrix.get(0, 1), ViewProjectionMatrix.get(1, 1), ViewProjectionMatrix.get(2, 1), ViewProjectionMatrix.get(3, 1));
		Point4F col2 = new Point4F(ViewProjectionMatrix.get(0, 2), ViewProjectionMatrix.get(1, 2), ViewProjectionMatrix.get(2, 2), ViewProjectionMatrix.get(3, 2));
		Point4F col3 = new Point4F(ViewProjectionMatrix.get(0, 3), ViewProjectionMatrix.get(1, 3), ViewProjectionMatrix.get(2, 3), ViewProjectionMatrix.get(3, 3));
							
		// Each plane is one column or the sum or difference of column 3 with another column. A
		// point is on the inner side of a plane when DotCoord with it is not negative.
		Plane[0].Set(col2);
		Plane[1].Set(col3.minus(col2));
		Plane[2].Set(col3.plus(col0));
		Plane[3].Set(col3.minus(col0));
		Plane[4].Set(col3.minus(col1));
		Plane[5].Set(col3.plus(col1));
		
		// After normalising, DotCoord gives a signed distance in world units.
		for (int i=0; i<6; i++)
			Plane[i].NormalizePlane();
	}

	/**
	 * The rectangle lies at z = 0. It is rejected only when, for some plane, its corner furthest
	 * along that plane's normal is still behind the plane. For the plane (1,0,0,-10) and x in
	 * 0..5, the test picks x = 5, and 5 − 10 = −5 < 0 returns false. Boxes near the frustum
	 * corners can pass even when they lie outside.
	 */
	public boolean IsInFrustrum(int minx, int maxx, int miny, int maxy)
	{
		Point3F Q = new Point3F();
		Point3F min = new Point3F(minx, miny, 0.0f);
		Point3F max = new Point3F(maxx, maxy, 0.0f);

		for (int i=0; i<6; i++)	
		{
			// pick the box corner lying furthest along the plane normal
			for (int j=0; j<3; j++)
			{
				// A zero component picks max. The z components of min and max are both 0, so the
				// choice for j = 2 never matters.
				if (Plane[i].get(j) >= 0.0f)
					Q.set(j, max.get(j));
				else
					Q.set(j, min.get(j));
			}
			
			if (Plane[i].DotCoord(Q) < 0.0f)
				return false;
		}
		
		return true;
	}
}
