package com.miderix.vmates.Retrofit;

/**
 * coins is the new balance, not the amount added.
 */
public class ResponseBodyOrder {
    private String status = "";
    private long coins = 0;
    private int featured = 0;

    public String getStatus() {
        return status;
    }

    public long getCoins() {
        return coins;
    }

    public int getFeatured() {
        return featured;
    }
}
