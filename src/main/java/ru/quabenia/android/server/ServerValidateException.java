package ru.quabenia.android.server;

/**
 * The server refused the request's data; each subclass names the reason.
 */
public class ServerValidateException extends ServerException {
}
