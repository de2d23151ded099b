/*
 * A ServerValidateException subtype with a fixed serialization id, caught on its own.
 */
package ru.quabenia.android.server;

public class MessageTooShortException extends ServerValidateException {
	private static final long serialVersionUID = 5195651496369257093L;

}
