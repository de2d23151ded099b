package ru.quabenia.android.stuff;

import java.io.File;

/**
 * File helpers for the city databases and downloads.
 */
public class FileUtils {
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Returns false when the file is missing or cannot be deleted, and never throws for it.
	 */
	public static boolean removeFile(String path) {
		return new File(path).delete();
	}
}
