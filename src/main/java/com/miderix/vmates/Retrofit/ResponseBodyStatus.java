/*
 * Gson reply with nothing but a status word, empty if absent.
 */
package com.miderix.vmates.Retrofit;

public class ResponseBodyStatus {
    private String status = "";

    public String getStatus() {
        return status;
    }
}
