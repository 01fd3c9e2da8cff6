/*
 * Gson model of the login reply: account fields, the signed-in user's pictures and contacts, and
 * flags the start screen acts on. Every field has a default, so a key missing from the reply
 * leaves "", 0 or an empty list rather than null. Contact is also the base of Profiles.Items, so a
 * field added here appears on both.
 */
package com.miderix.vmates.Retrofit;

import java.util.ArrayList;

/**
 * Reply of login. dob is dd/MM/yyyy; lifeStyle and hobbies are JSON text. userStatus 0 means the OTP is not verified yet.
 */
public class ResponseBodyAccountInfo {
    private String status = "";
    /**
     * AccountTest sets the server's updateApp to 1 to make the start screen ask for an app update;
     * 0 asks nothing.
     */
    private int updateApp = 0;
    /**
     * AccountTest expects 1 once the OTP has been verified.
     */
    private int userStatus = 0;
    private String userId = "";
    private String name = "";
    private String countryCode = "";
    private String mobile = "";
    private String profilePic = "";
    private String gender = "";
    private String dob = "";
    /**
     * Coordinates are text, not numbers, so any use as a position needs parsing first.
     */
    private String latitude = "";
    private String longitude = "";
    private String city = "";
    private String country = "";
    private String about = "";
    private String lifeStyle = "";
    private String hobbies = "";
    /**
     * An int value as the server sends it.
     */
    private int featured = 0;
    /**
     * A long, matching the coin balance in MyCoins and ResponseBodyOrder.
     */
    private long coins = 0;
    /**
     * The login test uploads one image and then expects exactly one stored locally from this list.
     */
    private ArrayList<Image> images = new ArrayList<>();
    /**
     * Starts empty, so an account with no contacts gives an empty list rather than null.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public int getUpdateApp() {
        return updateApp;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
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

    public int getFeatured() {
        return featured;
    }

    public long getCoins() {
        return coins;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public static class Image {
        private String url = "";

        public String getUrl() {
            return url;
        }
    }

    /**
     * One contact row. Profiles.Items extends it and adds featured, so renaming a field here
     * changes both JSON mappings.
     */
    public static class Contact {
        private String userId = "";
        private String name = "";
        private String age = "";
        private String gender = "";
        private String location = "";
        private String profilePic = "";
        private String fcmToken = "";
        /**
         * Kept as text like every other field here.
         */
        private String onlineStatus = "";
        private String status = "";
        /**
         * Text, not a boolean; AccountTest adds a contact with interested set to "1".
         */
        private String interested = "";

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getAge() {
            return age;
        }

        public String getGender() {
            return gender;
        }

        public String getLocation() {
            return location;
        }

        public String getProfilePic() {
            return profilePic;
        }

        public String getFcmToken() {
            return fcmToken;
        }

        public String getOnlineStatus() {
            return onlineStatus;
        }

        public String getStatus() {
            return status;
        }

        public String getInterested() {
            return interested;
        }
    }
}
