package com.miderix.vmates.Class;

import com.miderix.vmates.AppConfig;

/**
 * Holds one profile's details; every string starts empty except fcmToken, which starts null and so
 * needs a null check, and interested, which starts as AppConfig.NOT_INTERESTED.
 */
public class Profile {
    public String profileId = "";
    public String name = "";
    public String age = "";
    public String gender = "";
    public String location = "";
    public String image = "";
    public String onlineStatus = "";
    public String status = "";
    public String about = "";
    public String lifeStyle = "";
    public String hobbies = "";
    public String mobile = "";
    public String fcmToken;
    public String interested = AppConfig.NOT_INTERESTED;
    public int featured = 0;
}
