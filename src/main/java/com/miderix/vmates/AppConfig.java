/*
 * Holds app-wide settings as public static fields that are not final: server endpoints, status and
 * event strings, message and call codes, paging and pricing limits, request codes, and one
 * timestamp helper. Because nothing here is final, any class can reassign a field at runtime, and
 * every later reader in the process sees the new value. Here session and token start empty and
 * isInCall starts false; any other value they hold is set by code outside this class. The only
 * method is timeStamp, and it reads none of these fields.
 */
package com.miderix.vmates;

import android.Manifest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppConfig {
    public static String BUILD_TYPE = "release";
    public static String PLATFORM = "Android";
    public static String STATUS_ONLINE = "Online";
    public static String STATUS_OFFLINE = "Offline";
    public static String STATUS_LOGOUT = "";
    /**
     * A fixed desktop-browser user agent string; nothing in this class reads it.
     */
    public static  String UserAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
    public static String session="";
    public static String token="";
    /**
     * The trailing slash lets relative endpoint paths be joined directly after this base.
     */
    public static String WEB_SERVICE_URL = "https://api.example/vidmate/v1/";
    public static String PUBLIC_URL = "https://www.example/";

    public static String MALE = "Male";
    public static String FEMALE = "Female";

    /**
     * A batch size of 50 recipients per request.
     */
    public static int RECIPIENT_PER_HIT = 50;
    public static int LAST_SEEN_UPDATE_INTERVAL = 10000;

    /**
     * DB
     */
    public static String DB_NAME = "VMATES_01";
    public static int DB_VERSION = 1;
    /**
     * ACTIVE and UNBLOCKED are both 1, so a stored 1 cannot tell them apart.
     */
    public static int ACTIVE = 1;
    /**
     * BlockedListActivity loads the rows that hold this value and writes either it or UNBLOCKED
     * after the server replies. Of the three states, only BLOCKED (2) has a value of its own.
     */
    public static int BLOCKED = 2;
    public static int UNBLOCKED = 1;
    public static int EXPIRED = 0;
    /**
     * Message statuses are numeric strings "0" to "5", so compare them with equals, not ==, and
     * not as ints.
     */
    public static String MESSAGE_SENDING = "0";
    public static String MESSAGE_SENT = "1";
    public static String MESSAGE_DELIVERED = "2";
    public static String MESSAGE_READED = "3";
    public static String MESSAGE_SENDING_FAILED = "4";
    public static String MESSAGE_UNKNOWN_STATUS = "5";
    public static String MESSAGE_TYPE_TEXT = "Text";
    public static String INCOMING_CALL = "Incoming";
    public static String OUTGOING_CALL = "Outgoing";
    public static String MISSED_CALL = "Missed";
    public static String VIDEO_CALL = "Video";
    /**
     * Call outcomes are upper-case strings, unlike the mixed-case call directions above.
     */
    public static String CALL_REJECTED = "REJECTED";
    public static String CALL_ANSWERED = "ANSWERED";
    public static String CALL_STOPPED = "STOPPED";
    public static String CALL_BUSY = "BUSY";


    public static String MY_PROFILE_ACTIVITY_GALLERY = "MY_PROFILE_ACTIVITY_GALLERY";
    public static String HEART = "HEART";
    public static String MESSAGE = "MESSAGE";
    public static String LIKE = "LIKE";
    /**
     * Interest flags are the strings "1" and "0", not booleans.
     */
    public static String INTERESTED = "1";
    public static String NOT_INTERESTED = "0";
    /**
     * This pattern has minute resolution, while timeStamp below also adds seconds. Both separate
     * every field with a dash.
     */
    public static String DATETIME_FORMAT = "dd-MM-yyyy-HH-mm";
    /**
     * Ten digits with no separators. The largest possible value is 1231235959, which is below
     * Integer.MAX_VALUE (2147483647), so the result always parses into an int without overflow.
     */
    public static String NOTIFICATION_TIMESTAMP_FORMAT = "MMddHHmmss";
    /**
     * A general page size of 50, separate from the cap of 1000 for FCM batches on the next line.
     */
    public static int LIMIT_PER_HIT = 50;
    public static int FCM_LIMIT_PER_HIT = 1000;
    public static String PROFILE_ACTIVITY = "PROFILE_ACTIVITY";
    public static String PROFILE_INTERESTED = "Profile which I interested";
    public static String EVERYBODY = "Everybody";
    public static String NOBODY = "Nobody";

    public static String LAST_SEEN = "LastSeen";
    public static String ONLINE_STATUS = "OnlineStatus";
    public static String PROFILE_PHOTO = "ProfilePhoto";
    public static String MESSAGE_COUNT_ACTIVITY = "MESSAGE_COUNT_ACTIVITY";
    public static String CHAT_LIST_ACTIVITY = "CHAT_LIST_ACTIVITY";
    public static String CHAT_ACTIVITY = "CHAT_ACTIVITY";
    public static String MESSAGE_STATUS = "MESSAGE_STATUS";

    public static String LOGOUT_ACTIVITY = "LOGOUT_ACTIVITY";
    public static String NEW_FRIENDS_ACTION_ACTIVITY = "NEW_FRIENDS_ACTION_ACTIVITY";

    public static String MY_PROFILE_ACTIVITY = "MY_PROFILE_ACTIVITY";
    public static String CALL_HISTORY_ACTIVITY = "CALL_HISTORY_ACTIVITY";
    public static String FORWARED_MESSAGE = "FORWARED_MESSAGE";
    public static String MOBILE_NUMBER = "MobileNumber";
    public static String CITY_NAME= "";
    public static String COUNTRY_NAME= "United States";
    public static String COUNTRY_CODE = "US";
    public static String CURRENCY_CODE = "USD";
    public static String CURRENCY_SYMBOL = "$";
    public static String DEBIT = "Debit";
    public static String CREDIT = "Credit";
    public static String PACKAGE_COINS = "COINS";
    public static String PACKAGE_VIP = "VIP";
    public static String PACKAGE_VIDEO_CALL = "VIDEO_CALL";
    public static String CONTACT_NUMBER = "Contact Number";
    /**
     * These are longs: 15 free messages overall and 5 per recipient.
     */
    public static long MAX_FREE_SEND_MESSAGE = 15;
    public static long MAX_FREE_SEND_MESSAGE_PER_RECIPIENT = 5;
    public static int COINS_PER_MINUTE_VIDEO_CALL = 5;
    public static int COINS_PER_VIEW_PHONE_NUMBER = 10;
    public static String[] SECURITY_TYPE = {EVERYBODY, PROFILE_INTERESTED, NOBODY};

    public static String REQUEST_USER_DETAILS = "REQUEST_USER_DETAILS";
    public static String RESPONSE_USER_DETAILS = "RESPONSE_USER_DETAILS";
    public static String VIDEO_CALL_START_REQUEST = "VIDEO_CALL_START";
    public static String VIDEO_CALL_RESPONSE = "VIDEO_CALL_RESPONSE";
    public static String VIDEO_CALL_END_REQUEST = "VIDEO_CALL_END";
    public static String VIDEO_CALL_TERMINATED_REQUEST = "VIDEO_CALL_TERMINATED";
    /**
     * Priorities are numeric strings from 1 to 8, each unique within this group. User-details
     * requests take 1 and 2, and video-call messages take 6 to 8.
     */
    public static String PRIORITY_MESSAGE_DELIVERED = "3";
    public static String PRIORITY_MESSAGE_READED = "4";
    public static String PRIORITY_LIKES_HEARTS = "5";
    public static String PRIORITY_VIDEO_CALL_START_REQUEST = "6";
    public static String PRIORITY_VIDEO_CALL_RESPONSE = "7";
    public static String PRIORITY_VIDEO_CALL_STOP_REQUEST = "8";
    public static String PRIORITY_REQUEST_USER_DETAILS = "1";
    public static String PRIORITY_RESPONSE_USER_DETAILS = "2";
    public static int PACKET_SIZE = 3700;
    /**
     * The ringing time of 39000 is 1000 less than the waiting time of 40000, in the same unit.
     */
    public static int CALL_REQUEST_WAITING_TIME = 40000;
    public static int CALL_REQUEST_RINGING_TIME = 39000;
    public static boolean isInCall = false;

    /**
     * A prefix; a full channel name has more text appended after it.
     */
    public static String VIDEO_CALL_CHANNEL_NAME = "VMATE_";
    public static String INCOMING_VIDEO_CALL_RESPONSE_ACTIVITY = "INCOMING_VIDEO_CALL_RESPONSE_ACTIVITY";
    public static String OUTGOING_VIDEO_CALL_RESPONSE_ACTIVITY = "OUTGOING_VIDEO_CALL_RESPONSE_ACTIVITY";
    public static String VIDEO_CALL_STOPPED_ACTIVITY = "VIDEO_CALL_VIEW_STOPPED_ACTIVITY";
    public static String INCOMING_VIDEO_CALL_REQUEST_ACTIVITY = "INCOMING_VIDEO_CALL_REQUEST_ACTIVITY";
    public static String CHAT_ACTIVITY_USER_INFO = "CHAT_ACTIVITY_USER_INFO";
    public static String FCM_SERVER_URL = "https://fcm.googleapis.com/fcm/send";
    public static String FCM_API_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * Request codes 200 to 204 are all distinct, so a result callback can tell which request it is
     * answering.
     */
    public static int IMAGE_REQUEST_CODE = 200;
    public static int CAMERA_REQUEST_CODE = 201;
    public static int LOCATION_REQUEST_CODE = 202;
    public static int GPS_REQUEST_CODE = 203;
    public static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 204;

    public static String DUMMY_FCM_TOKEN = "YOUR_DUMMY_FCM_TOKEN";
    public static String DIR_IMAGE = "VMate";
    public static String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    public static int INTERSTITIAL_POSITION = 0;
    public static int POSITION_FIRST = 0;
    public static int POSITION_LAST = 1;
    /**
     * Ends in "id=", so an application id appended to it completes the store address.
     */
    public static String MARKET_PLACE = "https://play.google.com/store/apps/details?id=";

    /**
     * Returns the current local time as dash-separated day, month, year, hour (0-23), minute and second.
     * It returns "" if formatting throws.
     */
    public static String timeStamp() {
        String result = "";
        try {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe, so
            // no instance is ever shared. It uses the default locale and time zone. Fields are
            // zero-padded, so 9:05:03 in the evening ends in "-21-05-03".
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
            result = dateFormat.format(new Date());
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * The two permissions are requested as one group, and their results come back in this order:
     * storage read, then camera.
     */
    public static String[] REQUESTED_UPLOAD_IMAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
}
