package ru.quabenia.android.sqlite;

import java.nio.ByteBuffer;

/**
 * The rows of one prepared statement, read forward. Columns are found by name (case-insensitive,
 * as in SQL) or by 0-based index. Type codes are SQLite's: 1 integer, 2 float, 3 text, 4 blob,
 * 5 null.
 */
public class SQLiteCursor {
	/**
	 * Set to -1 once the statement is finalized.
	 */
	private int handle;
	private final boolean finalizeAtEnd;
	private boolean done;
	private String[] fields;

	SQLiteCursor(int handle, boolean finalizeAtEnd) {
		this.handle = handle;
		this.finalizeAtEnd = finalizeAtEnd;
	}

	/**
	 * Moves to the next row; false at the end, on an error, and on every call after that.
	 */
	public boolean next() {
		try {
			return step();
		} catch (SQLiteException e) {
			return false;
		}
	}

	boolean step() throws SQLiteException {
		boolean row = false;
		if (!done) {
			try {
				// If nativeStep throws, row stays false, so the finally block ends the cursor on
				// an error as well.
				row = nativeStep(handle);
			} finally {
				if (!row) {
					done = true;
					// Only cursors from queryFinalized free the statement here; the others wait
					// for dispose.
					if (finalizeAtEnd) dispose();
				}
			}
		}
		return row;
	}

	public String[] fields() {
		// The names are read once and then reused.
		if (fields == null) fields = nativeColumnNames(handle);
		return fields;
	}

	private int column(String name) throws SQLiteException {
		String[] names = fields();
		for (int i = 0; i < names.length; i++) {
			// With duplicate names, the first matching column wins.
			if (names[i].equalsIgnoreCase(name)) return i;
		}
		throw new SQLiteException("no such column: " + name);
	}

	public int getTypeOf(String name) throws SQLiteException {
		return nativeColumnType(handle, column(name));
	}

	public boolean isNull(String name) throws SQLiteException {
		return isNull(column(name));
	}

	boolean isNull(int column) {
		// 5 is SQLite's code for NULL.
		return nativeColumnType(handle, column) == 5;
	}

	public int intValue(String name) throws SQLiteException {
		return intValue(column(name));
	}

	public int intValue(int column) throws SQLiteException {
		return nativeColumnInt(handle, column);
	}

	public double doubleValue(String name) throws SQLiteException {
		return doubleValue(column(name));
	}

	public double doubleValue(int column) throws SQLiteException {
		return nativeColumnDouble(handle, column);
	}

	/**
	 * The text of the column, null for NULL.
	 */
	public String stringValue(String name) throws SQLiteException {
		return stringValue(column(name));
	}

	public String stringValue(int column) throws SQLiteException {
		return nativeColumnText(handle, column);
	}

	/**
	 * A copy of the column's bytes, null for NULL.
	 */
	public ByteBuffer byteBufferValue(String name) throws SQLiteException {
		return byteBufferValue(column(name));
	}

	public ByteBuffer byteBufferValue(int column) throws SQLiteException {
		byte[] bytes = nativeColumnBlob(handle, column);
		// A NULL column gives null and not an empty buffer.
		return bytes != null ? ByteBuffer.wrap(bytes) : null;
	}

	public int getStatementHandle() {
		return handle;
	}

	/**
	 * Finalizes the statement; later calls do nothing.
	 */
	public void dispose() {
		// handle is -1 after the first call, so a second dispose does nothing.
		if (handle >= 0) {
			nativeFinalize(handle);
			handle = -1;
		}
		done = true;
	}

	// Many callers leave their cursors undisposed; the statement then goes with the cursor.
	@Override
	protected void finalize() throws Throwable {
		// The statement is freed before the superclass's finalize runs.
		dispose();
		super.finalize();
	}

	private static native boolean nativeStep(int stmt) throws SQLiteException;

	private static native void nativeFinalize(int stmt);

	private static native String[] nativeColumnNames(int stmt);

	private static native int nativeColumnType(int stmt, int column);

	private static native int nativeColumnInt(int stmt, int column);

	private static native double nativeColumnDouble(int stmt, int column);

	private static native String nativeColumnText(int stmt, int column);

	private static native byte[] nativeColumnBlob(int stmt, int column);
}
