package ru.quabenia.android.server;

import org.ksoap2.serialization.SoapObject;

/**
 * Reads leaf properties of a SOAP answer.
 */
public class SoapUtils {
	/**
	 * The property's text; null when it is missing or nil.
	 */
	public static String stringProperty(SoapObject obj, String name) {
		Object value = obj.getProperty(name);
		return value == null ? null : value.toString();
	}

	public static int intProperty(SoapObject obj, String name) {
		// A missing or nil property makes parseInt(null) throw NumberFormatException.
		return Integer.parseInt(stringProperty(obj, name));
	}
}
