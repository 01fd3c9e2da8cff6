/*
 * Sends one blocking POST on the calling thread and reads the whole reply into memory, so Android
 * requires callers to run it off the main thread, as the end-call AsyncTask does. The body goes
 * out as UTF-8 bytes of the given JSON text. The connection is released in every case, including
 * failures.
 */
package com.miderix.vmates.Utilities;

import com.miderix.vmates.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a legacy FCM send body to AppConfig.FCM_SERVER_URL and returns the reply text. An HTTP
 * error reply throws, like a transport failure.
 */
public class HttpConnection {
    private static String TAG = HttpConnection.class.getSimpleName();

    public static String postToFCM(String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.FCM_SERVER_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading each give up after 15 seconds; a timeout surfaces as an
            // exception from the stream calls.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Legacy server-key authorization: the header value is key= followed by the configured
            // key.
            connection.setRequestProperty("Authorization", "key=" + AppConfig.FCM_API_KEY);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Closing the output stream ends the request body before the reply is read.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reads in 4 KB chunks until read returns -1 at end of stream.
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                String response = result.toString("UTF-8");
                Logs.d(TAG, response);
                return response;
            }
        } finally {
            // Runs after a return and after any exception alike.
            connection.disconnect();
        }
    }
}
