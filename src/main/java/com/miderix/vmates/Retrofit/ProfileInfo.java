/*
 * Gson model of one user's profile as profileInfo returns it. AccountTest reads getFcmToken from
 * it to check whether the server still holds a device token for the user. Every field starts
 * empty, so keys missing from the reply leave "" or an empty list.
 */
package com.miderix.vmates.Retrofit;

import java.util.ArrayList;

public class ProfileInfo {
    private String name = "";
    private String location = "";
    private String profilePic = "";
    private String gender = "";
    private String fcmToken = "";
    /**
     * Age comes as text, not as a number.
     */
    private String age = "";
    private String about = "";
    private String lifeStyle = "";
    private String hobbies = "";
    private String mobile = "";
    /**
     * Starts empty, so a profile without pictures gives an empty list rather than null.
     */
    private ArrayList<Images> images = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getGender() {
        return gender;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getAge() {
        return age;
    }

    public String getAbout() {
        return about;
    }

    public String getLifeStyle() {
        return lifeStyle;
    }

    public String getHobbies() {
        return hobbies;
    }

    public String getMobile() {
        return mobile;
    }

    public ArrayList<Images> getImages() {
        return images;
    }

    /**
     * One entry per picture, each wrapping a single url.
     */
    public static class Images {
        private String url = "";

        public String getUrl() {
            return url;
        }
    }
}
