package ru.quabenia.android.sqlite;

import java.nio.ByteBuffer;

/**
 * One connection to an SQLite file, held by libquabenia. The handle is an index into the library's
 * table of connections. Each connection has the SQL function icu_load_collation(locale, name).
 */
public class SQLiteDatabase {
	private int handle;

	/**
	 * Opens the file, creating it when it does not exist.
	 */
	public SQLiteDatabase(String path) throws SQLiteException {
		handle = nativeOpen(path);
	}

	/**
	 * A cursor before the first row; Integer, String, null and ByteBuffer values bind to ?1..?n.
	 * The statement lives until dispose().
	 */
	public SQLiteCursor query(String sql, Object... args) throws SQLiteException {
		// The arguments are converted by values() before binding; the statement stays open until
		// dispose().
		return new SQLiteCursor(nativePrepare(handle, sql, values(args)), false);
	}

	/**
	 * Like query, but the statement is finalized as soon as next() runs past the last row.
	 */
	public SQLiteCursor queryFinalized(String sql, Object... args) throws SQLiteException {
		return new SQLiteCursor(nativePrepare(handle, sql, values(args)), true);
	}

	/**
	 * Runs the statement to its end, a SELECT too.
	 */
	public void execute(String sql, Object... args) throws SQLiteException {
		SQLiteCursor c = query(sql, args);
		try {
			// step() and not next(), so an error propagates instead of ending the loop silently.
			while (c.step()) {
			}
		} finally {
			// In finally so the statement is freed on an error too.
			c.dispose();
		}
	}

	/**
	 * Column 0 of the first row, null when there is no row or the value is NULL.
	 */
	public Integer executeInt(String sql, Object... args) throws SQLiteException {
		SQLiteCursor c = query(sql, args);
		try {
			// isNull is tested first so that NULL is told apart from a stored 0.
			return c.step() && !c.isNull(0) ? Integer.valueOf(c.intValue(0)) : null;
		} finally {
			c.dispose();
		}
	}

	/**
	 * Column 0 of the first row as text, null when there is no row or the value is NULL.
	 */
	public String executeString(String sql, Object... args) throws SQLiteException {
		SQLiteCursor c = query(sql, args);
		try {
			return c.step() ? c.stringValue(0) : null;
		} finally {
			c.dispose();
		}
	}

	/**
	 * Closes the connection; statements still open keep it alive until they are disposed.
	 */
	public void close() {
		nativeClose(handle);
		// The handle is -1 from now on.
		handle = -1;
	}

	public int getSQLiteHandle() {
		return handle;
	}

	// ByteBuffers go to the library as byte arrays of their remaining bytes.
	private static Object[] values(Object[] args) {
		// Cloned so the caller's array keeps its ByteBuffers.
		Object[] values = args.clone();
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof ByteBuffer) {
				// duplicate leaves the caller's buffer position alone; e.g. position 2 and limit
				// 10 give an array of 8 bytes.
				ByteBuffer b = ((ByteBuffer) values[i]).duplicate();
				byte[] bytes = new byte[b.remaining()];
				b.get(bytes);
				values[i] = bytes;
			}
		}
		return values;
	}

	private static native int nativeOpen(String path) throws SQLiteException;

	private static native void nativeClose(int db);

	private static native int nativePrepare(int db, String sql, Object[] args) throws SQLiteException;
}
