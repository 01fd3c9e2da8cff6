package com.miderix.vmates.Retrofit;

import java.util.ArrayList;

public class Profiles {
    private ArrayList<Items> items = new ArrayList<>();

    public ArrayList<Items> getItems() {
        return items;
    }

    /** A profile carries a contact's fields and whether it is featured. */
    public static class Items extends ResponseBodyAccountInfo.Contact {
        private int featured = 0;

        public int getFeatured() {
            return featured;
        }
    }
}
