/*
 * Keeps the current user's details in static fields, so there is a single copy for the whole
 * process that any code can read or change.
 */
package com.miderix.vmates.Class;

public class User {
    public static String userId = "";
    public static String name = "";
    public static String email = "";
    public static String countryCode = "";
    public static String mobile = "";
    public static String password = "";
    public static String profilePic = "";
    public static String gender = "";
    public static String dob = "00/00/0000";
    public static String latitude = "0.0";
    public static String longitude = "0.0";
    public static String city = "";
    public static String country = "";
    public static String about = "";
    public static String lifeStyle = "";
    public static String hobbies = "";
    public static int featured = 0;


    public static long coins = 0;
    /**
     * Resets every field to the value it is initialised with, including dob "00/00/0000" and
     * coordinates "0.0"; a field added above must be reset here too, or it survives logout.
     */
    public static void logout(){
        userId = "";
        name = "";
        email = "";
        countryCode = "";
        mobile = "";
        password = "";
        profilePic = "";
        gender = "";
        dob = "00/00/0000";
        latitude = "0.0";
        longitude = "0.0";
        city = "";
        country = "";
        about = "";
        lifeStyle = "";
        hobbies = "";
        featured = 0;
        coins = 0;
    }
}
