/*
 * Holds one chat list row: a user's id, mobile, email, name, picture and token, plus a message's
 * sender, type, text, time and status.
 */
package com.miderix.vmates.Class;

public class ChatList {
    public String userId = "";
    public String mobile = "";
    public String email = "";
    public String name = "";
    public String profilePic = "";
    public String fcmToken = "";
    public String dateTime = "";
    public String sender = "";
    public String messageType = "";
    public String message = "";
    public int status = 0;
}
