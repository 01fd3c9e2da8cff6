/*
 * Holds one user's data per instance, with User's fields apart from featured and coins, plus
 * onlineStatus and fcmToken; unlike User, dob and coordinates start empty rather than "00/00/0000"
 * and "0.0".
 */
package com.miderix.vmates.Class;

public class UserData {
    public String userId = "";
    public String name = "";
    public String email = "";
    public String countryCode = "";
    public String mobile = "";
    public String password = "";
    public String profilePic = "";
    public String gender = "";
    public String dob = "";
    public String latitude = "";
    public String longitude = "";
    public String city = "";
    public String country = "";
    public String about = "";
    public String lifeStyle = "";
    public String hobbies = "";
    public String onlineStatus = "";
    public String fcmToken = "";
}
