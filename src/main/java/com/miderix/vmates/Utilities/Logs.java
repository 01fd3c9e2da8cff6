/*
 * Forwards debug and error messages to android.util.Log only when AppConfig.BUILD_TYPE equals
 * "debug", ignoring case. In other builds both methods do nothing, and any exception thrown by Log
 * is caught and printed.
 */
package com.miderix.vmates.Utilities;

import android.util.Log;

import com.miderix.vmates.AppConfig;

public class Logs {
    public static void d(String tag, String message){
        if (AppConfig.BUILD_TYPE.equalsIgnoreCase("debug")) {
            try {
                Log.d(tag, message);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void e(String tag, String message){
        if (AppConfig.BUILD_TYPE.equalsIgnoreCase("debug")) {
            try {
                Log.e(tag, message);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
