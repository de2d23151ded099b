package ru.quabenia.android.server;

/**
 * Если у нас проблемы с SOAP/Server
 * */
public class ServerException extends Exception {
	/**
	 * Signals trouble talking to the SOAP server, with an optional message and cause.
	 */
	public ServerException() {
	}

	public ServerException(String string) {
		super(string);
	}

	public ServerException(String string, Exception ex) {
		super(string, ex);
	}
}
