package com.miderix.vmates.Class;

/**
 * Holds one message with sender, type, text, local media, dateTime, deliveredTime and readedTime,
 * reference fields, status, and url and meta fields; compared with Chat it adds the delivered and
 * read times and lacks refSenderFcmToken.
 */
public class Message {
    public String id = "";
    public String messageId = "";
    public String sender = "";
    public String messageType = "";
    public String message = "";
    public String localMedia = "";
    public String dateTime = "";
    public String deliveredTime = "";
    public String readedTime = "";
    public String refId = "";
    public String refSenderId = "";
    public int refStatus = 0;
    public int status = 0;
    public String url = "";
    public String metaTitle = "";
    public String metaDescription = "";
    public String openGraphLink = "";
}
