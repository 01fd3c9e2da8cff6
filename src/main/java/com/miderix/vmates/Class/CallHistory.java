/*
 * Holds one call record: call type, status, duration and time, plus a user's id, name, gender,
 * location, image and two tokens, all starting empty.
 */
package com.miderix.vmates.Class;

public class CallHistory {
    public String type = "";
    public String status = "";
    public String duration = "";
    public String userId = "";
    public String name = "";
    public String gender = "";
    public String location = "";
    public String image = "";
    public String fcmToken = "";
    public String callTime = "";
    public String token = "";
}
