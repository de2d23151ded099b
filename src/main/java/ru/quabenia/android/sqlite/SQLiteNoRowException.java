/*
 * A checked exception type that adds nothing beyond its serialization id.
 */
package ru.quabenia.android.sqlite;

public class SQLiteNoRowException extends Exception {
	private static final long serialVersionUID = 4098095358028103112L;
}
