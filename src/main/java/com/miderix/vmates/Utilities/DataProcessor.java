/*
 * Wraps the application's default SharedPreferences with typed getters and setters, so every
 * instance reads and writes the same store whatever Context it was built with. The public String
 * fields are key names whose values equal their own names, and callers pass them to the setters
 * and getters. Writes go through editor.apply. Removing and clearing also call commit, and their
 * failures are only logged.
 */
package com.miderix.vmates.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataProcessor {
    private Context context;
    private String TAG = DataProcessor.class.getSimpleName();

    /**
     * The key fields are instance fields, so callers read them through an instance, as in
     * mDataProcessor.FCMDeviceToken.
     */
    public String FCMDeviceToken = "FCMDeviceToken";
    public String NotificationMatches = "NotificationMatches";
    public String NotificationMessage = "NotificationMessage";
    public String NotificationMissedCall = "NotificationMissedCall";
    public String NotificationLike = "NotificationLike";
    public String NotificationHeart = "NotificationHeart";
    public String NotificationPromotional = "NotificationPromotional";
    public String WhoCanSeenMyOnlineStatus = "WhoCanSeenMyOnlineStatus";
    public String WhoCanSeenMyProfilePic = "WhoCanSeenMyProfilePic";
    public String WhoCanSeenMyMobileNumber = "WhoCanSeenMyMobileNumber";
    public String WhoCanCallMe = "WhoCanCallMe";
    public String mesiboUid = "mesiboUid";
    public String mesiboToken = "mesiboToken";

    public DataProcessor(Context _c) {
        context = _c;
    }

    public void clearAllPrefs() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        try {
            // Clears every key in the default store, including tokens and settings that other
            // classes wrote through this helper.
            editor.clear();
            editor.apply();
            editor.commit();
        }
        catch(Exception e) {
            Logs.d(TAG, e.getMessage());
        }
    }

    public void deletePrefs(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        try {
            // A missing key is only logged, so deleting the same key twice changes nothing.
            if (settings.contains(key)) {
                editor.remove(key);
                editor.apply();
                editor.commit();
            } else {
                Logs.d(TAG, key + " Not found");
            }
        }
        catch(Exception e) {
            Logs.d(TAG, e.getMessage());
        }
    }

    public void setBoolean(String key, boolean value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // An absent key reads as false here, while getBooleanDefaultTrue reads the same absent key
        // as true.
        return settings.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean _value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getBoolean(key, _value);
    }

    public boolean getBooleanDefaultTrue(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getBoolean(key, true);
    }

    public void setInt(String key, int value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int _value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return settings.getInt(key, _value);
    }

    public void setDouble(String key, Double value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // A double is stored as its raw 64-bit pattern inside a long. A null value throws
        // NullPointerException on unboxing before anything is written.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    public double getDouble(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key yields long 0, whose bits decode to 0.0.
        return Double.longBitsToDouble(settings.getLong(key, 0));
    }

    public void setString(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key, String _value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String result = settings.getString(key, _value);
        // Null is turned into an empty string, so a missing key read with a null default returns
        // "" rather than null.
        return result == null ? "" : result;
    }
}
