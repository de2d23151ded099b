package ru.quabenia.android.server;

/**
 * Пользователь с таким Email уже зарегистрирован
 * */
public class MessageToAlreadyUsedMail extends ServerValidateException {

}
