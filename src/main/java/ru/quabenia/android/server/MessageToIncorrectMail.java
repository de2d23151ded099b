package ru.quabenia.android.server;

/**
 * Некорректный E-mail
 * */
public class MessageToIncorrectMail extends ServerValidateException {

}
