/*
 * Holds one shared Retrofit client that parses JSON replies with Gson. getClient is synchronized,
 * so callers on different threads cannot build two clients for the same base URL at once.
 */
package com.miderix.vmates.Retrofit;

import com.miderix.vmates.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit instance, rebuilt when AppConfig.WEB_SERVICE_URL has changed since it was built.
 */
public class ApiClient {
    private static Retrofit retrofit = null;
    private static String baseUrl = null;

    public static synchronized Retrofit getClient() {
        if (retrofit == null || !AppConfig.WEB_SERVICE_URL.equals(baseUrl)) {
            baseUrl = AppConfig.WEB_SERVICE_URL;
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
