package ru.quabenia.android.MapRender;

/**
 * 4x4 matrix for row vectors (v' = v * M), stored row-major, which is the layout glLoadMatrixf
 * takes: the translation sits in f[12..14].
 */
public class MATRIX
{
	public static final int _11 = 0,  _12 = 1,  _13 = 2;
	public static final int _21 = 4,  _22 = 5,  _23 = 6;
	public static final int _31 = 8,  _32 = 9,  _33 = 10;
	public static final int _41 = 12, _42 = 13, _43 = 14;

	public float[] f = new float[16];

	public float get(int row, int col)
	{
		// Row-major: (row, col) is f[row * 4 + col], so (3, 0) is f[12], the x translation.
		return f[row * 4 + col];
	}

	public void put(int row, int col, float v)
	{
		f[row * 4 + col] = v;
	}

	public void MatrixIdentity()
	{
		// i % 5 == 0 is true for 0, 5, 10 and 15, the diagonal.
		for (int i = 0; i < 16; i++)
			f[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}

	/**
	 * Right-handed perspective (view looks down -z), depth mapped to -1..1 as in OpenGL.
	 * bRotate turns the picture by 90 degrees for a landscape screen.
	 */
	public static void MatrixPerspectiveFovRH(MATRIX mOut, double fovy, float aspect, float near, float far, boolean bRotate)
	{
		// fovy is in radians; scale is cot(fovy / 2), e.g. fovy = PI / 2 gives 1.
		float scale = (float)(1.0 / Math.tan(fovy / 2.0));
		mOut.MatrixIdentity();
		mOut.f[_11] = scale / aspect;
		mOut.f[_22] = scale;
		mOut.f[_33] = (far + near) / (near - far);
		// f[11] is row 2, column 3: it copies -z into w for the perspective divide, and f[15] = 0
		// keeps the vertex's own w out of it.
		mOut.f[11]  = -1.0f;
		mOut.f[_43] = 2.0f * far * near / (near - far);
		mOut.f[15]  = 0.0f;

		if (bRotate)
		{
			MATRIX rot = new MATRIX();
			MatrixRotationZ(rot, (float)(Math.PI / 2.0));
			// The rotation comes after the projection, so it turns the projected picture on the
			// screen and not the scene.
			MatrixMultiply(mOut, mOut, rot);
		}
	}

	public static void MatrixScaling(MATRIX mOut, float x, float y, float z)
	{
		mOut.MatrixIdentity();
		mOut.f[_11] = x;
		mOut.f[_22] = y;
		mOut.f[_33] = z;
	}

	public static void MatrixTranslation(MATRIX mOut, float x, float y, float z)
	{
		mOut.MatrixIdentity();
		mOut.f[_41] = x;
		mOut.f[_42] = y;
		mOut.f[_43] = z;
	}

	/**
	 * mOut = a * b: with row vectors a is applied first, then b. mOut may be a or b.
	 */
	public static void MatrixMultiply(MATRIX mOut, MATRIX a, MATRIX b)
	{
		// The product goes to a temporary array first because mOut may be a or b.
		float[] r = new float[16];
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				r[row * 4 + col] = a.f[row * 4] * b.f[col] + a.f[row * 4 + 1] * b.f[4 + col]
						+ a.f[row * 4 + 2] * b.f[8 + col] + a.f[row * 4 + 3] * b.f[12 + col];
		System.arraycopy(r, 0, mOut.f, 0, 16);
	}

	/**
	 * Turns x toward -y (1,0,0 goes to cos, -sin, 0). _Camera turns the map by -AngleX with it,
	 * which gives the screen axes GLRenderer.touchesMoved and the compass assume.
	 */
	public static void MatrixRotationZ(MATRIX mOut, float angle)
	{
		float c = (float)Math.cos(angle);
		float s = (float)Math.sin(angle);
		mOut.MatrixIdentity();
		mOut.f[_11] = c;	mOut.f[_12] = -s;
		mOut.f[_21] = s;	mOut.f[_22] = c;
	}

	/**
	 * Same sense as MatrixRotationZ: z toward -x.
	 */
	public static void MatrixRotationY(MATRIX mOut, float angle)
	{
		float c = (float)Math.cos(angle);
		float s = (float)Math.sin(angle);
		mOut.MatrixIdentity();
		mOut.f[_11] = c;	mOut.f[_13] = s;
		mOut.f[_31] = -s;	mOut.f[_33] = c;
	}

	/**
	 * Right-handed turn about the axis (x, y, z) for row vectors: about (1,0,0) y goes toward z.
	 * _Camera tilts its look vector with it so that the camera, placed on its orbit by
	 * UpdateCameraPositionOnSphere, looks at the orbited point.
	 */
	public static void MatrixRotationAxis(MATRIX mOut, float angle, float x, float y, float z)
	{
		// The axis need not be of unit length; a zero axis makes the entries NaN.
		float len = (float)Math.sqrt(x * x + y * y + z * z);
		x /= len;
		y /= len;
		z /= len;
		float c = (float)Math.cos(angle);
		float s = (float)Math.sin(angle);
		float t = 1.0f - c;
		mOut.MatrixIdentity();
		mOut.f[_11] = t * x * x + c;		mOut.f[_12] = t * x * y + s * z;	mOut.f[_13] = t * x * z - s * y;
		mOut.f[_21] = t * x * y - s * z;	mOut.f[_22] = t * y * y + c;		mOut.f[_23] = t * y * z + s * x;
		mOut.f[_31] = t * x * z + s * y;	mOut.f[_32] = t * y * z - s * x;	mOut.f[_33] = t * z * z + c;
	}

	/**
	 * vOut = v * m, with v taken as a point (w = 1).
	 */
	public static void MatrixVec3Multiply(Point3F vOut, Point3F v, MATRIX m)
	{
		// The fourth column is not used and nothing is divided by w, so the result is exact only
		// for matrices whose fourth column is (0, 0, 0, 1).
		float x = v.x * m.f[_11] + v.y * m.f[_21] + v.z * m.f[_31] + m.f[_41];
		float y = v.x * m.f[_12] + v.y * m.f[_22] + v.z * m.f[_32] + m.f[_42];
		float z = v.x * m.f[_13] + v.y * m.f[_23] + v.z * m.f[_33] + m.f[_43];
		vOut.x = x;
		vOut.y = y;
		vOut.z = z;
	}

	public static void MatrixVec3Normalize(Point3F vOut, Point3F v)
	{
		float len = v.length();
		vOut.x = v.x / len;
		vOut.y = v.y / len;
		vOut.z = v.z / len;
	}

	public static void MatrixVec3CrossProduct(Point3F vOut, Point3F a, Point3F b)
	{
		Point3F r = a.cross(b);
		vOut.x = r.x;
		vOut.y = r.y;
		vOut.z = r.z;
	}

	public static void MatrixVec4Normalize(Point4F vOut, Point4F v)
	{
		float len = (float)Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z + v.w * v.w);
		vOut.x = v.x / len;
		vOut.y = v.y / len;
		vOut.z = v.z / len;
		vOut.w = v.w / len;
	}

	/**
	 * General inverse (Gauss-Jordan with partial pivoting).
	 */
	public static void MatrixInverse(MATRIX mOut, MATRIX m)
	{
		// Each row holds m on the left and the identity on the right; after elimination the right
		// half is the inverse.
		double[][] a = new double[4][8];
		for (int r = 0; r < 4; r++)
		{
			for (int c = 0; c < 4; c++)
				a[r][c] = m.f[r * 4 + c];
			a[r][4 + r] = 1.0;
		}
		for (int c = 0; c < 4; c++)
		{
			int p = c;
			for (int r = c + 1; r < 4; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
					p = r;
			// The row with the largest entry in this column becomes the pivot; a singular matrix
			// gives d = 0 and infinities or NaN.
			double[] tmp = a[c]; a[c] = a[p]; a[p] = tmp;
			double d = a[c][c];
			for (int k = 0; k < 8; k++)
				a[c][k] /= d;
			for (int r = 0; r < 4; r++)
			{
				if (r == c) continue;
				double q = a[r][c];
				for (int k = 0; k < 8; k++)
					a[r][k] -= q * a[c][k];
			}
		}
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				mOut.f[r * 4 + c] = (float)a[r][4 + c];
	}
}
