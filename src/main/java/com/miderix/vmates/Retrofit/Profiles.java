package com.miderix.vmates.Retrofit;

import java.util.ArrayList;

public class Profiles {
    private ArrayList<Items> items = new ArrayList<>();

    public ArrayList<Items> getItems() {
        return items;
    }

    public static class Items {
        private String userId = "";
        private String name = "";
        private String age = "";
        private String gender = "";
        private String location = "";
        private String profilePic = "";
        private String fcmToken = "";
        private String onlineStatus = "";
        private int featured = 0;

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

        public int getFeatured() {
            return featured;
        }
    }
}
