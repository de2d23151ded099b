package ru.quabenia.android.stuff;

/**
 * Small string helpers shared by the screens.
 */
public class StringUtils {
	/**
	 * A null string counts as empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Appends the text and a line break; an empty text adds nothing. */
	public static void appendLine(StringBuilder builder, String line) {
		if (isEmpty(line))
			return;
		builder.append(line).append('\n');
	}

	public static void appendLine(StringBuilder builder, String format, Object... args) {
		// Formats with the default locale. A format that yields an empty string appends nothing,
		// not even a line break.
		appendLine(builder, String.format(format, args));
	}
}
