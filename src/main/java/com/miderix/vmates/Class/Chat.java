/*
 * Holds one chat message: sender, type, text, local media, time and status, fields about a
 * referenced message, and url with meta and Open Graph fields; strings start empty and ints at
 * zero.
 */
package com.miderix.vmates.Class;

public class Chat {
    public String id = "";
    public String messageId = "";
    public String sender = "";
    public String messageType = "";
    public String message = "";
    public String localMedia = "";
    public String dateTime = "";
    public int status = 0;
    public String refId = "";
    public String refSenderId = "";
    public String refSenderFcmToken = "";
    public int refStatus = 0;
    public String url = "";
    public String metaTitle = "";
    public String metaDescription = "";
    public String openGraphLink = "";
}
