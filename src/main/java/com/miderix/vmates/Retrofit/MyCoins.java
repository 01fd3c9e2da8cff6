/*
 * Gson reply to a coin update: a status word and the balance afterwards.
 */
package com.miderix.vmates.Retrofit;

public class MyCoins {
    private String status = "";
    private long coins = 0;

    public String getStatus() {
        return status;
    }

    public long getCoins() {
        return coins;
    }
}
