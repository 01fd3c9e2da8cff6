/*
 * Gson reply carrying only a featured value, zero when the key is absent.
 */
package com.miderix.vmates.Retrofit;

public class MyPackage {
    private int featured = 0;

    public int getFeatured() {
        return featured;
    }
}
