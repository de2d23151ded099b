/*
 * A distinct ServerValidateException subtype, so callers can catch this case separately.
 */
package ru.quabenia.android.server;

public class MessageToErrorReg extends ServerValidateException {

}
