/*
 * Gson model of a package list. items starts as an empty list, so a reply without the key gives an
 * empty list rather than null.
 */
package com.miderix.vmates.Retrofit;

import java.util.ArrayList;

public class Packages {
    private ArrayList<Items> items = new ArrayList<>();

    public ArrayList<Items> getItems() {
        return items;
    }

    /**
     * Each package is plain text field by field; these strings are only read through the getters
     * below.
     */
    public static class Items {
        private String packageId = "";
        private String title = "";
        private String description = "";
        private String currencyCode = "";
        /**
         * Price, days and coins are strings, not numbers, so any arithmetic on them needs parsing
         * first.
         */
        private String price = "";
        private String days = "";
        private String coins = "";

        public String getPackageId() {
            return packageId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getPrice() {
            return price;
        }

        public String getDays() {
            return days;
        }

        public String getCoins() {
            return coins;
        }
    }
}
