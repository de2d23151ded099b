package ru.quabenia.android.sqlite;

/**
 * Checked exception for a failed SQLite call; the message is SQLite's own.
 */
public class SQLiteException extends Exception {
	private static final long serialVersionUID = -2914775250815301117L;

	/**
	 * Carries SQLite's own text unchanged, for example "no such table: map_city".
	 */
	public SQLiteException(String message) {
		super(message);
	}
}
