package com.miderix.vmates.Class;

/**
 * Holds one media record: int id and notificationId, message and user ids, receiverIds as one
 * string, user details, type, file and actions, plus int status and progress starting at zero.
 */
public class Media {
    public int id = 0;
    public int notificationId = 0;
    public String messageId = "";
    public String userId = "";
    public String receiverIds = "";
    public String name = "";
    public String email = "";
    public String mobile = "";
    public String profilePic = "";
    public String fcmToken = "";
    public String type = "";
    public String file = "";
    public String actions = "";
    public int status = 0;
    public int progress = 0;
}
