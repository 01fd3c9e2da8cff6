/*
 * Keeps the app's local SQLite store for the signed-in user, contacts, liked profiles, chats,
 * calls and coin transactions, and turns push payloads into stored rows and UI broadcasts.
 * Incoming payloads arrive in chunks through insertDataPacket, which buffers them in the data
 * table until the chunk marked last, joins them in packetId order and dispatches by type to
 * message saving, profile refresh, like/heart handling or call requests. Outgoing payloads such as
 * likes, hearts, profile details, message receipts and busy replies are built from the stored user
 * row, split with Utility.packets where needed, and posted to FCM from AsyncTask background
 * threads. Most writes end with sendBroadcast intents so open screens reload. The dataProcessor
 * field is assigned in insertDataPacket and read later by videoCallRequestReceived, so that call
 * order matters.
 */
package com.miderix.vmates.Utilities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.CallHistory;
import com.miderix.vmates.Class.Chat;
import com.miderix.vmates.Class.ChatList;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.Transaction;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for app local storage
 * */
public class DBHandler extends SQLiteOpenHelper {
    /**
     * Assigned only in insertDataPacket once a last chunk arrives, and read by
     * videoCallRequestReceived, which therefore needs insertDataPacket to have run first on this
     * instance. The other methods that need settings create their own local DataProcessor instead
     * of using this field.
     */
    private DataProcessor dataProcessor;

    /**
     * Formats the local wall-clock time stored as callTime in call_history and addedDate in
     * transaction_history, and the status time in sentMessageStatus before it is converted to UTC.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.DATETIME_FORMAT);
    /**
     * Formats the time part that is appended to a user id to build FCM payload ids, and the call
     * token in videoCallRequestReceived, so two sends from the same user at different times get
     * different ids.
     */
    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);
    private SimpleDateFormat notificationTimeStampDateFormat = new SimpleDateFormat(AppConfig.NOTIFICATION_TIMESTAMP_FORMAT);

    /**
     * Database name and version come from AppConfig; SQLiteOpenHelper runs onCreate on the first
     * open of a new file and onUpgrade when DB_VERSION is raised above the stored version.
     */
    public DBHandler(Context context) {
        super(context, AppConfig.DB_NAME, null, AppConfig.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds the ids of assembled message payloads that were already handled, so isNotified can
        // make insertDataPacket drop a repeated delivery of the same dataId.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS notification(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "notificationId TEXT" +
                ")"
        );

        // Buffer for payload chunks: each row is one chunk keyed by dataId with its sequence
        // number in packetId. There is no key or unique constraint, so a chunk delivered twice is
        // stored twice; rows for a dataId are removed once its last chunk is joined.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS data(" +
                        "dataId TEXT, " +
                        "packetId INTEGER, " +
                        "packet TEXT" +
                        ")"
        );

        // Holds the signed-in user's own profile; insertUser clears the table before inserting, so
        // it is kept to one row and getUserData reads that row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "userId TEXT, " +
                        "name TEXT, " +
                        "email TEXT, " +
                        "countryCode TEXT, " +
                        "mobile TEXT, " +
                        "password TEXT, " +
                        "profilePic TEXT, " +
                        "gender TEXT, " +
                        "dob TEXT, " +
                        "latitude TEXT, " +
                        "longitude TEXT, " +
                        "city TEXT, " +
                        "country TEXT, " +
                        "about TEXT, " +
                        "lifeStyle TEXT, " +
                        "hobbies TEXT, " +
                        "fcmToken TEXT, " +
                        "onlineStatus TEXT" +
                ")"
        );

        // Gallery image URLs of the signed-in user, sent as a JSON array with the full profile
        // details to contacts.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS images(" +
                        "url TEXT" +
                        ")"
        );

        // One row per contact, kept unique by the delete-then-insert pattern in addToContact,
        // blockOrUnblock and the message-saving methods. status is read back as an integer and
        // compared with AppConfig.BLOCKED; interested is compared with AppConfig.INTERESTED.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS user_contact(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "userId TEXT, " +
                        "name TEXT, " +
                        "age TEXT, " +
                        "gender TEXT, " +
                        "location TEXT, " +
                        "image TEXT, " +
                        "fcmToken TEXT, " +
                        "status TEXT, " +
                        "interested TEXT" +
                ")"
        );

        // Profiles the user has liked; addToLiked deletes any earlier row for the same userId
        // before inserting, so each userId appears once.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS profile_liked(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "userId TEXT, " +
                        "name TEXT, " +
                        "age TEXT, " +
                        "gender TEXT, " +
                        "location TEXT, " +
                        "image TEXT, " +
                        "fcmToken TEXT, " +
                        "status TEXT" +
                ")"
        );

        // One row per conversation holding its latest message. Saving a message deletes the old
        // row and inserts a new one, so a higher id means a more recently active conversation,
        // which getChatList relies on by sorting id DESC.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS chat_list(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "chatType TEXT, " +
                        "messageId TEXT, " +
                        "userId TEXT, " +
                        "email TEXT, " +
                        "mobile TEXT, " +
                        "name TEXT, " +
                        "profilePic TEXT, " +
                        "lastSeen TEXT, " +
                        "lastSeenStatus TEXT, " +
                        "fcmToken TEXT, " +
                        "senderId TEXT, " +
                        "messageType TEXT, " +
                        "message TEXT, " +
                        "status TEXT, " +
                        "messageTime TEXT, " +
                        "messageTimeStamp TEXT DEFAULT CURRENT_TIMESTAMP" +
                ")"
        );

        // Every stored message of every conversation; the autoincrement id gives the display order
        // (oldest first in getMessages) and identifies a row for removeMessage.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS chat_room(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "messageId TEXT, " +
                        "senderId TEXT, " +
                        "receiverId TEXT, " +
                        "messageType TEXT, " +
                        "message TEXT, " +
                        "localMedia TEXT, " +
                        "status TEXT, " +
                        "refId TEXT, " +
                        "refSenderId TEXT, " +
                        "refSenderFcmToken TEXT, " +
                        "refStatus TEXT, " +
                        "messageTime TEXT, " +
                        "deliveredTime TEXT, " +
                        "readedTime TEXT, " +
                        "url TEXT, " +
                        "metaTitle TEXT, " +
                        "metaDescription TEXT, " +
                        "openGraphLink TEXT, " +
                        "messageTimeStamp TEXT DEFAULT CURRENT_TIMESTAMP" +
                ")"
        );

        // Muted user ids; a user counts as muted when at least one row exists, and mute keeps it
        // to one row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS mute(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "userId TEXT" +
                ")"
        );

        // Likes and hearts received from other users, one row per (userId, type) pair;
        // getLikesOrHearts checks this table first so repeats of the same pair are ignored.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS friends_action(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "type TEXT, " +
                        "userId TEXT, " +
                        "name TEXT, " +
                        "gender TEXT, " +
                        "location TEXT, " +
                        "image TEXT, " +
                        "fcmToken TEXT" +
                ")"
        );

        // Call log; a row is later found again by its token together with channelName for status
        // and duration updates, and duration starts as '00:00:00'.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS call_history(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "type TEXT, " +
                        "status TEXT, " +
                        "duration TEXT, " +
                        "channelName TEXT, " +
                        "userId TEXT, " +
                        "name TEXT, " +
                        "gender TEXT, " +
                        "location TEXT, " +
                        "image TEXT, " +
                        "fcmToken TEXT, " +
                        "callTime TEXT, " +
                        "token TEXT" +
                ")"
        );

        // Coin transaction log; coins is stored as text exactly as passed to
        // addToTransactionHistory.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS transaction_history(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "transactionType TEXT, " +
                        "type TEXT, " +
                        "coins TEXT, " +
                        "description TEXT, " +
                        "addedDate TEXT" +
                ")"
        );

        // Per-receiver count of messages sent, stored as text; saveSendMessage updates it and
        // getSendMessageCount reads it as a long or sums it over all receivers.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS chat_count(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "receiverId TEXT, " +
                        "messageCount TEXT" +
                ")"
        );
    }

    /**
     * Empties every table except notification, so ids of already handled payloads survive this
     * call; deleteFromNotification clears that table separately. It then cancels all shown
     * notifications and clears the app cache through Utility.
     */
    public void deleteUser(Context context) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM data");
        db.execSQL("DELETE FROM user");
        db.execSQL("DELETE FROM images");
        db.execSQL("DELETE FROM user_contact");
        db.execSQL("DELETE FROM profile_liked");
        db.execSQL("DELETE FROM chat_list");
        db.execSQL("DELETE FROM chat_room");
        db.execSQL("DELETE FROM mute");
        db.execSQL("DELETE FROM friends_action");
        db.execSQL("DELETE FROM call_history");
        db.execSQL("DELETE FROM transaction_history");
        db.execSQL("DELETE FROM chat_count");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Utility.clearAppCache(context);
    }

    /**
     * Only reruns onCreate; since each statement uses IF NOT EXISTS, new tables are added but
     * existing tables keep their old columns and rows, so a schema change to an existing table
     * needs its own statement here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Same table check without a version change, callable at runtime to make sure all tables exist
     * on the open database.
     */
    public void onUpgrade() {
        SQLiteDatabase db = getWritableDatabase();
        onCreate(db);
    }

    public void deleteFromNotification() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM notification");
    }

    /**
     * Returns true when at least one row matches; the table allows duplicates, so the loop only
     * sets a flag rather than counting. Callers compare the Boolean result with equals(false).
     */
    public Boolean isNotified(String notificationId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT notificationId FROM notification WHERE notificationId = ?", new String[]{notificationId});
        Boolean flag = false;
        while(c.moveToNext()) {
            flag = true;
        }
        c.close();
        return flag;
    }

    /**
     * Records a handled payload id; it does not check for an existing row, so callers test
     * isNotified first.
     */
    public void notified(String notificationId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO notification(notificationId) VALUES(?)", new Object[]{notificationId});
    }


    /**
     * Matches on both userId and type, so the same user can have one like row and one heart row
     * without either blocking the other.
     */
    public Boolean isInFriendsAction(String profileId, String type) {
        SQLiteDatabase db = getWritableDatabase();
        Boolean flag = false;

        Cursor cursor = db.rawQuery("SELECT userId FROM friends_action WHERE userId = ? AND type = ?", new String[]{profileId, type});
        while(cursor.moveToNext()) {
            flag = true;
        }
        cursor.close();

        return flag;
    }

    /**
     * Inserts without any duplicate check (getLikesOrHearts does that beforehand) and then
     * broadcasts so screens showing likes and hearts reload.
     */
    public void insertToFriendsAction(Context context, Profile profile, String type) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO friends_action(type, userId, name, gender, location, image, fcmToken) VALUES(?, ?, ?, ?, ?, ?, ?)", new Object[]{type, profile.profileId, profile.name, profile.gender, profile.location, profile.image, profile.fcmToken});

        context.sendBroadcast(new Intent(AppConfig.NEW_FRIENDS_ACTION_ACTIVITY));
    }

    /**
     * COUNT always returns one row, so the result is 0 rather than a missing row when no action of
     * this type is stored.
     */
    public long getNumberOfFriendsAction(String type) {
        SQLiteDatabase db = getWritableDatabase();

        long count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(userId) AS total FROM friends_action WHERE type = ?", new String[]{type});
        if(cursor.moveToFirst())
            count = cursor.getInt(cursor.getColumnIndex("total"));
        cursor.close();

        return count;
    }

    /**
     * If the table somehow held several rows, the loop would leave the last one's values; with an
     * empty table the returned UserData keeps whatever defaults its constructor sets. Values are
     * read as text, including the stored password.
     */
    public UserData getUserData() {
        SQLiteDatabase db = this.getWritableDatabase();

        UserData user = new UserData();
        Cursor cursor = db.rawQuery("SELECT userId, name, email, countryCode, mobile, password, profilePic, gender, dob, latitude, longitude, city, country, about, lifeStyle, hobbies, fcmToken, onlineStatus FROM user", null);
        while(cursor!=null && cursor.moveToNext()) {
            user.userId = cursor.getString(cursor.getColumnIndex("userId"));
            user.name = cursor.getString(cursor.getColumnIndex("name"));
            user.email = cursor.getString(cursor.getColumnIndex("email"));
            user.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
            user.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            user.password = cursor.getString(cursor.getColumnIndex("password"));
            user.profilePic = cursor.getString(cursor.getColumnIndex("profilePic"));
            user.gender = cursor.getString(cursor.getColumnIndex("gender"));
            user.dob = cursor.getString(cursor.getColumnIndex("dob"));
            user.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
            user.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
            user.city = cursor.getString(cursor.getColumnIndex("city"));
            user.country = cursor.getString(cursor.getColumnIndex("country"));
            user.about = cursor.getString(cursor.getColumnIndex("about"));
            user.lifeStyle = cursor.getString(cursor.getColumnIndex("lifeStyle"));
            user.hobbies = cursor.getString(cursor.getColumnIndex("hobbies"));
            user.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            user.onlineStatus = cursor.getString(cursor.getColumnIndex("onlineStatus"));
        }
        cursor.close();
        return user;
    }

    /**
     * Deleting before inserting keeps the user table to a single row. The images table is also
     * emptied, so any gallery URLs must be added with addImage after this call, not before.
     */
    public void insertUser(UserData user) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM user");
        db.execSQL("INSERT INTO user(userId, name, email, countryCode, mobile, password, profilePic, gender, dob, latitude, longitude, city, country, about, lifeStyle, hobbies, fcmToken, onlineStatus) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{user.userId, user.name, user.email, user.countryCode, user.mobile, user.password, user.profilePic, user.gender, user.dob, user.latitude, user.longitude, user.city, user.country, user.about, user.lifeStyle, user.hobbies, user.fcmToken, user.onlineStatus});

        db.execSQL("DELETE FROM images");
    }

    /**
     * Takes the new values from the static User fields, not from the stored row, and matches the
     * row by User.userId, so User must hold the signed-in user's id. email, password, fcmToken and
     * onlineStatus are not touched; the change is then pushed to every contact.
     */
    public void updateUser(Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE user SET name = ?, countryCode = ?, mobile = ?, profilePic = ?, gender = ?, dob = ?, latitude = ?, longitude = ?, city = ?, country = ?, about = ?, lifeStyle = ?, hobbies = ? WHERE userId = ?", new Object[]{User.name, User.countryCode, User.mobile, User.profilePic, User.gender, User.dob, User.latitude, User.longitude, User.city, User.country, User.about, User.lifeStyle, User.hobbies, User.userId});

        notifyUserDetailsChangedToAll(context);
    }

    /**
     * Adds a gallery URL; the table has no unique constraint, so the same URL can be stored twice
     * and removeImage would then delete both.
     */
    public void addImage(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("INSERT INTO images(url) VALUES(?)", new Object[]{url});
    }

    public void removeImage(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM images WHERE url = ?", new Object[]{url});
    }

    /**
     * Delete-then-insert replaces any earlier row for this userId, so status and interested come
     * entirely from the given profile. The contact's token is also copied into chat_list so later
     * sends to that conversation use it. A heart push goes to the contact only when
     * shouldSendHeart is true.
     */
    public void addToContact(Context context, Profile profile, boolean shouldSendHeart) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM user_contact WHERE userId = ?", new Object[]{profile.profileId});
        db.execSQL("INSERT INTO user_contact(userId, name, age, gender, location, image, fcmToken, status, interested)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{profile.profileId, profile.name, profile.age, profile.gender, profile.location, profile.image, profile.fcmToken, profile.status, profile.interested});

        db.execSQL("UPDATE chat_list SET fcmToken = ? WHERE userId = ?", new Object[]{profile.fcmToken, profile.profileId});

        if(shouldSendHeart)
            sendLikesOrHearts(context, profile.fcmToken, AppConfig.HEART);
    }

    /**
     * Returns the contact's userId as an int if in contact, otherwise 0
     * */
    public int isInContact(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        int status = 0;
        Cursor cursor = db.rawQuery("SELECT userId FROM user_contact WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("userId"));
        }
        cursor.close();
        return status;
    }

    /**
     * Starts at AppConfig.NOT_INTERESTED so a profile with no contact row reads as not interested;
     * blockOrUnblock and the message-saving methods call this before deleting the row so the flag
     * survives the rewrite.
     */
    public String getInterested(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String interested = AppConfig.NOT_INTERESTED;
        Cursor cursor = db.rawQuery("SELECT interested FROM user_contact WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            interested = cursor.getString(cursor.getColumnIndex("interested"));
        }
        cursor.close();
        return interested;
    }

    /**
     * The INTERESTED constant is joined into the SQL text instead of being bound, and the list is
     * sorted by name; only these columns are filled, so fields such as interested and onlineStatus
     * keep Profile's defaults.
     */
    public ArrayList<Profile> getInterestedList() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Profile> interested = new ArrayList<Profile>();
        Cursor cursor = db.rawQuery("SELECT userId, name, age, gender, location, image, fcmToken, status FROM user_contact WHERE interested = '"+AppConfig.INTERESTED+"' ORDER BY name ASC", null);
        while(cursor.moveToNext()) {
            Profile profile = new Profile();
            profile.status = cursor.getString(cursor.getColumnIndex("status"));
            profile.profileId = cursor.getString(cursor.getColumnIndex("userId"));
            profile.name = cursor.getString(cursor.getColumnIndex("name"));
            profile.age = cursor.getString(cursor.getColumnIndex("age"));
            profile.gender = cursor.getString(cursor.getColumnIndex("gender"));
            profile.location = cursor.getString(cursor.getColumnIndex("location"));
            profile.image = cursor.getString(cursor.getColumnIndex("image"));
            profile.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            interested.add(profile);
        }
        cursor.close();
        return interested;
    }

    /**
     * Looks first in chat_list, which has email, mobile and lastSeenStatus, and maps
     * lastSeenStatus to onlineStatus. Only when no chat_list row matched does userId still have
     * length 0, and then user_contact supplies name, image and token. The fallback calls length()
     * on userId, so it relies on a new UserData starting with a non-null, empty userId.
     */
    public UserData getContactDetails(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        UserData user = new UserData();
        Cursor cursor = db.rawQuery("SELECT name, email, mobile, profilePic, fcmToken, lastSeen, lastSeenStatus FROM chat_list WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            user.userId = profileId;
            user.name = cursor.getString(cursor.getColumnIndex("name"));
            user.email = cursor.getString(cursor.getColumnIndex("email"));
            user.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            user.profilePic = cursor.getString(cursor.getColumnIndex("profilePic"));
            user.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            user.onlineStatus = cursor.getString(cursor.getColumnIndex("lastSeenStatus"));
        }

        if(user.userId.length() == 0) {
            cursor.close();
            cursor = db.rawQuery("SELECT name, image, fcmToken FROM user_contact WHERE userId = ?", new String[]{profileId});
            while(cursor.moveToNext()) {
                user.userId = profileId;
                user.name = cursor.getString(cursor.getColumnIndex("name"));
                user.profilePic = cursor.getString(cursor.getColumnIndex("image"));
                user.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            }
        }
        cursor.close();
        return user;
    }

    /**
     * profileId is set only inside the loop, so when the id is not a contact the returned Profile
     * keeps its default profileId, which callers can use to tell a miss.
     */
    public Profile getProfile(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Profile profile = new Profile();
        Cursor cursor = db.rawQuery("SELECT name, age, gender, location, image, fcmToken FROM user_contact WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            profile.profileId = profileId;
            profile.name = cursor.getString(cursor.getColumnIndex("name"));
            profile.age = cursor.getString(cursor.getColumnIndex("age"));
            profile.gender = cursor.getString(cursor.getColumnIndex("gender"));
            profile.location = cursor.getString(cursor.getColumnIndex("location"));
            profile.image = cursor.getString(cursor.getColumnIndex("image"));
            profile.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
        }
        cursor.close();
        return profile;
    }

    /**
     * Updates only the conversation row; user_contact has no status column for this.
     */
    public void updateChatListOnlineStatus(String profileId, String onlineStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE chat_list SET lastSeenStatus = ?  WHERE userId = ?", new Object[]{onlineStatus, profileId});
    }

    /**
     * @return the contact's userId as an int if user is in contact, otherwise 0
     * */
    public int getContactStatus(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();

        int status = 0;
        Cursor cursor = db.rawQuery("SELECT userId FROM user_contact WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("userId"));
        }
        cursor.close();
        return status;
    }

    /**
     * No ORDER BY is given, so the order of the returned URLs is whatever SQLite returns for the
     * table.
     */
    public ArrayList<String> getImages() {
        ArrayList<String> images = new ArrayList<String>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT url FROM images", null);
        while(cursor.moveToNext()) {
            images.add(cursor.getString(cursor.getColumnIndex("url")));
        }
        cursor.close();
        return images;
    }

    /**
     * status is stored as text (blockOrUnblock writes String.valueOf) and read back as an int; a
     * missing contact gives 0, which callers treat as not blocked when they compare with
     * AppConfig.BLOCKED.
     */
    public int getblockedOrUnblocked(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        int status = 0;
        Cursor cursor = db.rawQuery("SELECT status FROM user_contact WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

    /**
     * interested is read before the delete, because once the row is gone getInterested would
     * return NOT_INTERESTED. Every other column comes from the given profile, so a profile with
     * empty fields overwrites the stored name, image and token. For example, blocking an
     * interested contact with status 2 stores status '2' and keeps interested.
     */
    public void blockOrUnblock(Profile profile, int status) {
        String interested = getInterested(profile.profileId);

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM user_contact WHERE userId = ?", new Object[]{profile.profileId});
        db.execSQL("INSERT INTO user_contact(userId, name, age, gender, location, image, fcmToken, status, interested) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{profile.profileId, profile.name, profile.age, profile.gender, profile.location, profile.image, profile.fcmToken, String.valueOf(status), interested});
    }

    /**
     * Returns the liked profile's userId as an int, or 0 if not liked
     * */
    public int getLikedStatus(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        int liked = 0;
        Cursor cursor = db.rawQuery("SELECT userId FROM profile_liked WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            liked = cursor.getInt(cursor.getColumnIndex("userId"));
        }
        cursor.close();
        return liked;
    }

    /**
     * Replacing any earlier row means liking the same profile twice keeps one row, but a LIKE push
     * is sent on every call.
     */
    public void addToLiked(Context context, Profile profile) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM profile_liked WHERE userId = ?", new Object[]{profile.profileId});
        db.execSQL("INSERT INTO profile_liked(userId, name, age, gender, location, image, fcmToken, status)  VALUES(?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{profile.profileId, profile.name, profile.age, profile.gender, profile.location, profile.image, profile.fcmToken, profile.status});
        sendLikesOrHearts(context, profile.fcmToken, AppConfig.LIKE);
    }

    /**
     * Only removes the local row; nothing is sent to the other user.
     */
    public void removeFromLiked(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM profile_liked WHERE userId = ?", new Object[]{profileId});
    }

    /**
     * Sorted by name; status is not selected here, so each Profile's status keeps its default.
     */
    public ArrayList<Profile> getLikesList() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Profile> liked = new ArrayList<Profile>();
        Cursor cursor = db.rawQuery("SELECT userId, name, age, gender, location, image, fcmToken FROM profile_liked ORDER BY name ASC", null);
        while(cursor.moveToNext()) {
            Profile profile = new Profile();
            profile.profileId = cursor.getString(cursor.getColumnIndex("userId"));
            profile.name = cursor.getString(cursor.getColumnIndex("name"));
            profile.age = cursor.getString(cursor.getColumnIndex("age"));
            profile.gender = cursor.getString(cursor.getColumnIndex("gender"));
            profile.location = cursor.getString(cursor.getColumnIndex("location"));
            profile.image = cursor.getString(cursor.getColumnIndex("image"));
            profile.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            liked.add(profile);
        }
        cursor.close();
        return liked;
    }

    /**
     * Sends the signed-in user's short profile (no about, lifeStyle, hobbies or images) to one
     * device token as a LIKE or HEART payload. The profile JSON is split by Utility.packets, and
     * every chunk carries the same id, its index as packetId, and position FIRST except the final
     * chunk, which gets LAST. For three chunks the receiver sees packetIds "0", "1", "2" with
     * positions FIRST, FIRST, LAST, and only the third triggers joining in its insertDataPacket.
     */
    public void sendLikesOrHearts(final Context context, final String fcmToken, final String type) {
        final JSONArray registration_ids = new JSONArray();
        registration_ids.put(fcmToken);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // The stored user row is read on the background thread, so later changes to it
                    // before the task runs are included.
                    UserData userData = getUserData();
                    DataProcessor dataProcessor = new DataProcessor(context);
                    // Privacy settings default to EVERYBODY when unset; only the value NOBODY
                    // blanks the online status or profile picture before they leave the device.
                    if(dataProcessor.getString(dataProcessor.WhoCanSeenMyOnlineStatus, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
                        userData.onlineStatus = "";
                    }

                    if(dataProcessor.getString(dataProcessor.WhoCanSeenMyProfilePic, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
                        userData.profilePic = "";
                    }

                    JSONObject profileJson = new JSONObject();
                    try {
                        profileJson.put("userId", userData.userId);
                        profileJson.put("name", userData.name);
                        profileJson.put("profilePic", userData.profilePic);
                        profileJson.put("city", userData.city);
                        profileJson.put("country", userData.country);
                        profileJson.put("gender", userData.gender);
                        profileJson.put("dob", userData.dob);
                        profileJson.put("onlineStatus", userData.onlineStatus);
                        profileJson.put("fcmToken", userData.fcmToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The id is own userId, then the current timestamp, then a priority suffix;
                    // the receiver uses it as the dataId that groups these chunks and, for
                    // messages, as the dedup key.
                    String prefix = userData.userId+ timeStampDateFormat.format(Calendar.getInstance().getTime());
                    String packetId = prefix+ AppConfig.PRIORITY_LIKES_HEARTS;
                    int packet = 0;
                    String response = "";
                    ArrayList<String> packets = Utility.packets(profileJson.toString());
                    while (packet < packets.size()) {
                        JSONObject notification = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("id", packetId);
                        data.put("type", type);
                        data.put("packetId", String.valueOf(packet));
                        data.put("packet", packets.get(packet));
                        if(packet < packets.size()-1)
                            data.put("position", AppConfig.POSITION_FIRST);
                        else
                            data.put("position", AppConfig.POSITION_LAST);

                        notification.put("data", data);
                        notification.put("registration_ids", registration_ids);
                        // Each chunk is a separate FCM post; the response is overwritten every
                        // time, so only the last chunk's response is returned, and onPostExecute
                        // ignores it anyway.
                        response = HttpConnection.postToFCM(notification.toString());
                        packet++;
                    }
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String json) {
            }
        }.execute();
    }

    /**
     * Deleting first keeps at most one row per user, so muting twice has the same effect as muting
     * once.
     */
    public void mute(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM mute WHERE userId = ?", new Object[]{profileId});
        db.execSQL("INSERT INTO mute(userId) VALUES(?)", new Object[]{profileId});
    }

    public void unmute(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM mute WHERE userId = ?", new Object[]{profileId});
    }

    /**
     * Returns 1 when a row exists and 0 otherwise; callers compare with 0 to decide whether to
     * show notifications.
     */
    public int getMuteOrUnmute(String profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        int mute = 0;
        Cursor cursor = db.rawQuery("SELECT userId FROM mute WHERE userId = ?", new String[]{profileId});
        while(cursor.moveToNext()) {
            mute = 1;
        }
        cursor.close();
        return mute;
    }

    /**
     * Send user details to the contact whose fcmToken is in the given json
     * */
    public void sendUserDetails(final Context context, final String contact) {
        final JSONArray registration_ids = new JSONArray();
        try {
            registration_ids.put(new JSONObject(contact).getString("fcmToken"));
        } catch (JSONException e) {

        }
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    UserData userData = getUserData();
                    DataProcessor dataProcessor = new DataProcessor(context);
                    // Same privacy masking as sendLikesOrHearts: NOBODY blanks onlineStatus or
                    // profilePic, any other value or no setting leaves them.
                    if(dataProcessor.getString(dataProcessor.WhoCanSeenMyOnlineStatus, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
                        userData.onlineStatus = "";
                    }

                    if(dataProcessor.getString(dataProcessor.WhoCanSeenMyProfilePic, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
                        userData.profilePic = "";
                    }

                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<String>>() {}.getType();
                    // The image list is serialized by Gson into a JSON array string and stored as
                    // a plain string value, so the receiver reads it with getString and passes it
                    // on unparsed.
                    String imagesJson = gson.toJson(getImages(), type);
                    JSONObject profileJson = new JSONObject();
                    try {
                        profileJson.put("userId", userData.userId);
                        profileJson.put("name", userData.name);
                        profileJson.put("profilePic", userData.profilePic);
                        profileJson.put("city", userData.city);
                        profileJson.put("country", userData.country);
                        profileJson.put("gender", userData.gender);
                        profileJson.put("dob", userData.dob);

                        profileJson.put("about", userData.about);
                        profileJson.put("lifeStyle", userData.lifeStyle);
                        profileJson.put("hobbies", userData.hobbies);

                        profileJson.put("onlineStatus", userData.onlineStatus);
                        profileJson.put("fcmToken", userData.fcmToken);
                        profileJson.put("images", imagesJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String prefix = userData.userId+ timeStampDateFormat.format(Calendar.getInstance().getTime());
                    // A different priority suffix from likes and hearts, with the same
                    // userId-plus-timestamp prefix, so the two kinds of payload sent at the same
                    // moment still get distinct ids.
                    String packetId = prefix+ AppConfig.PRIORITY_RESPONSE_USER_DETAILS;
                    int packet = 0;
                    String response = "";
                    ArrayList<String> packets = Utility.packets(profileJson.toString());
                    while (packet < packets.size()) {
                        JSONObject notification = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("id", packetId);
                        data.put("type", AppConfig.RESPONSE_USER_DETAILS);
                        data.put("packetId", String.valueOf(packet));
                        data.put("packet", packets.get(packet));
                        if(packet < packets.size()-1)
                            data.put("position", AppConfig.POSITION_FIRST);
                        else
                            data.put("position", AppConfig.POSITION_LAST);

                        notification.put("data", data);
                        notification.put("registration_ids", registration_ids);
                        response = HttpConnection.postToFCM(notification.toString());
                        packet++;
                    }
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String json) {
            }
        }.execute();
    }

    /**
     * Stores one chunk and, only when position equals POSITION_LAST, rebuilds the payload: all
     * chunks for dataId are read in packetId order, concatenated, deleted, and the result is
     * handled by type. For chunks "ab" (0), "cd" (1) and "e" (2, LAST) the joined text is "abcde".
     * The last chunk must arrive after the others; any chunk stored later for the same dataId
     * stays in the table because no later LAST joins it.
     */
    public void insertDataPacket(Context context, String dataId, int packetId, String packet, String type, int position) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("INSERT INTO data(dataId, packetId, packet) VALUES(?, ?, ?)", new Object[]{dataId, packetId, packet});

        if (position == AppConfig.POSITION_LAST) {
            // packetId is an INTEGER column, so sorting is numeric and chunk 10 follows chunk 9
            // rather than chunk 1.
            Cursor cursor = db.rawQuery("SELECT packet FROM data WHERE dataId = ? ORDER BY packetId ASC", new String[]{dataId});
            String full = "";
            while (cursor.moveToNext()) {
                full += cursor.getString(cursor.getColumnIndex("packet"));
            }
            cursor.close();
            // The buffer is cleared before the type checks, so even payloads of an unhandled type
            // or a repeated message leave no chunks behind.
            db.execSQL("DELETE FROM data WHERE dataId = ?", new Object[]{dataId});

            // Assigned here because videoCallRequestReceived, reached below, reads this field
            // instead of creating its own.
            dataProcessor = new DataProcessor(context);
            if (type.equalsIgnoreCase(AppConfig.MESSAGE)) {
                // Records the dataId before saving, so a second delivery of the same message
                // returns here without saving it twice or raising notifications again.
                if(isNotified(dataId).equals(false))
                    notified(dataId);
                else
                    return;

                // The assembled payload's dataId becomes the stored messageId for a normal
                // message.
                saveReceivedMessage(context, dataId, full);

                // With message notifications enabled (default true), a notification is raised for
                // every conversation that getNotificationList reports as unread, not only the one
                // just saved. getNotificationList already leaves out muted users in its SQL, and
                // the mute check here tests the same table again.
                if(dataProcessor.getBoolean(dataProcessor.NotificationMessage, true)){
                    ArrayList<ChatList> messages = getNotificationList();
                    int i = 0;
                    while(i<messages.size()){
                        if(getMuteOrUnmute(messages.get(i).userId) == 0) {
                            Notifications.notification(context, messages.get(i), new Profile(), AppConfig.MESSAGE);
                        }
                        i++;
                    }
                }
            }
            else if (type.equalsIgnoreCase(AppConfig.FORWARED_MESSAGE)) {
                // Forwarded messages use the same dedup and notification steps; only the saving
                // method differs, and it builds the messageId from the own userId plus dataId.
                if(isNotified(dataId).equals(false))
                    notified(dataId);
                else
                    return;

                saveReceivedForwaredMessage(context, dataId, full);

                if(dataProcessor.getBoolean(dataProcessor.NotificationMessage, true)){
                    ArrayList<ChatList> messages = getNotificationList();
                    int i = 0;
                    while(i<messages.size()){
                        if(getMuteOrUnmute(messages.get(i).userId) == 0) {
                            Notifications.notification(context, messages.get(i), new Profile(), AppConfig.MESSAGE);
                        }
                        i++;
                    }
                }
            }
            else if(type.equalsIgnoreCase(AppConfig.RESPONSE_USER_DETAILS)) {
                // Profile updates have no dedup check, so a repeated delivery simply applies the
                // same values again.
                updateFriendDetails(context, full);
            }
            else if(type.equalsIgnoreCase(AppConfig.LIKE)) {
                // Likes and hearts are processed only when their notification setting is on
                // (default true); with the setting off the like is not even stored.
                if(dataProcessor.getBoolean(dataProcessor.NotificationLike, true))
                    getLikesOrHearts(context, full, AppConfig.LIKE);
            }
            else if(type.equalsIgnoreCase(AppConfig.HEART)) {
                if(dataProcessor.getBoolean(dataProcessor.NotificationHeart, true))
                    getLikesOrHearts(context, full, AppConfig.HEART);
            }
            else if(type.equalsIgnoreCase(AppConfig.VIDEO_CALL_START_REQUEST)) {
                // Any other type is silently dropped after its chunks were deleted.
                videoCallRequestReceived(context, full);
            }
        }
    }

    /**
     * Tells the incoming-call screen that the caller stopped the call; a payload missing userId or
     * channelName throws before the broadcast, so nothing is sent.
     */
    public void videoCallTerminatedResponse(Context context, String full) {
        String userId = "", channelName = "";
        try {
            JSONObject jsonObject = new JSONObject(full);
            userId = jsonObject.getString("userId");
            channelName = jsonObject.getString("channelName");
            Intent intent = new Intent(AppConfig.INCOMING_VIDEO_CALL_RESPONSE_ACTIVITY);
            intent.putExtra("userId", userId);
            intent.putExtra("channelName", channelName);
            intent.putExtra("status", AppConfig.CALL_STOPPED);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload fields as videoCallTerminatedResponse, but the CALL_STOPPED broadcast goes to
     * the screen of a call in progress.
     */
    public void videoCallFinishedResponse(Context context, String full) {
        String userId = "", channelName = "";
        try {
            JSONObject jsonObject = new JSONObject(full);
            userId = jsonObject.getString("userId");
            channelName = jsonObject.getString("channelName");
            Intent intent = new Intent(AppConfig.VIDEO_CALL_STOPPED_ACTIVITY);
            intent.putExtra("userId", userId);
            intent.putExtra("channelName", channelName);
            intent.putExtra("status", AppConfig.CALL_STOPPED);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the remote side's answer, with its status taken as-is from the payload, to the
     * outgoing-call screen; a missing field means no broadcast.
     */
    public void videoCallResponseReceived(Context context, String full) {
        String userId = "", channelName = "", status = "";
        try {
            JSONObject jsonObject = new JSONObject(full);
            userId = jsonObject.getString("userId");
            channelName = jsonObject.getString("channelName");
            status = jsonObject.getString("status");

            Intent intent = new Intent(AppConfig.OUTGOING_VIDEO_CALL_RESPONSE_ACTIVITY);
            intent.putExtra("userId", userId);
            intent.putExtra("channelName", channelName);
            intent.putExtra("status", status);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a caller's request in order: parse the caller, decide whether calls are allowed, log
     * the call, then either show the incoming screen, reply busy, or post a notification. It reads
     * the dataProcessor field, so it must run after insertDataPacket has assigned it.
     */
    public void videoCallRequestReceived(Context context, String full) {
        UserData user = new UserData();
        // This timestamp is both the call_history token and the callToken extra, so the incoming
        // screen can later update the same history row by token and channelName.
        String callToken = timeStampDateFormat.format(Calendar.getInstance().getTime());
        String channelName = "";
        try {
            JSONObject jsonObject = new JSONObject(full);
            user.userId = jsonObject.getString("userId");
            user.name = jsonObject.getString("name");
            user.profilePic = jsonObject.getString("profilePic");
            user.city = jsonObject.getString("city");
            user.country = jsonObject.getString("country");
            user.gender = jsonObject.getString("gender");
            user.dob = jsonObject.getString("dob");
            user.onlineStatus = jsonObject.getString("onlineStatus");
            user.fcmToken = jsonObject.getString("fcmToken");
            channelName = jsonObject.getString("channelName");
        } catch (JSONException e) {}

        boolean allowed = false;

        // WhoCanCallMe defaults to EVERYBODY. PROFILE_INTERESTED allows only callers found in
        // user_contact (isInContact non-zero); NOBODY denies everyone; any other value allows
        // everyone.
        if(dataProcessor.getString(dataProcessor.WhoCanCallMe, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.PROFILE_INTERESTED)){
            if(isInContact(user.userId) != 0){
                allowed = true;
            }
        }
        else if(!dataProcessor.getString(dataProcessor.WhoCanCallMe, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
            allowed = true;
        }

        // Checked after the setting so a blocked caller is refused whatever WhoCanCallMe allows.
        if(getblockedOrUnblocked(user.userId) == AppConfig.BLOCKED){
            allowed = false;
        }

        if(allowed) {
            String gender = user.gender;
            // A dob of "00/00/0000" or an empty dob gives age "0", otherwise Utility.getAge
            // computes it. Location joins city and country: "Lyon" and "France" give "Lyon,
            // France", while an empty city gives just "France".
            String age = user.dob.equals("00/00/0000") || user.dob.length() <= 0 ? "0" : String.valueOf(Utility.getAge(user.dob));
            String location = user.city.length() > 0 ? user.city + ", "+ user.country : user.country;
            Profile profile = new Profile();
            profile.profileId = user.userId;
            profile.name = user.name;
            profile.gender = gender;
            profile.age = age;
            profile.location = location;
            profile.image = user.profilePic;
            profile.fcmToken = user.fcmToken;
            profile.onlineStatus = user.onlineStatus;

            // Every allowed call is first logged with MISSED_CALL status; a later answer is
            // expected to change it through updateCallHistoryStatus using the same token and
            // channelName.
            saveToCallHistory(context, profile, AppConfig.VIDEO_CALL, AppConfig.MISSED_CALL, channelName, callToken);

            boolean isLoggedIn = false;
            try {
                // Counts as logged in only when both the session and the static user id are
                // non-empty; any exception here, such as one of them being null, leaves isLoggedIn
                // false.
                if(AppConfig.session.length() > 0 && User.userId.length() > 0) {
                    isLoggedIn = true;
                }
            } catch (Exception e) {}

            if (isLoggedIn) {
                // While AppConfig.isInCall is set, the new caller gets a busy reply instead of an
                // incoming-call screen.
                if(!AppConfig.isInCall) {
                    Intent intent = new Intent(AppConfig.INCOMING_VIDEO_CALL_REQUEST_ACTIVITY);
                    intent.putExtra("userId", user.userId);
                    intent.putExtra("name", user.name);
                    intent.putExtra("profilePic", user.profilePic);
                    intent.putExtra("fcmToken", user.fcmToken);
                    intent.putExtra("channelName", channelName);
                    intent.putExtra("callToken", callToken);
                    context.sendBroadcast(intent);
                }
                else {
                    sendCallBusyStatus(user.fcmToken, channelName);
                }
            }
            else {
                // When not logged in, a notification is shown only if missed-call notifications
                // are enabled (default true) and the caller is not muted.
                if(dataProcessor.getBoolean(dataProcessor.NotificationMissedCall, true)){
                    if(getMuteOrUnmute(profile.profileId) == 0) {
                        Notifications.notification(context, new ChatList(), profile, AppConfig.VIDEO_CALL_START_REQUEST);
                    }
                }
            }
        }
    }

    /**
     * Unlike the profile senders, this is a single unchunked FCM message whose data carries the
     * reply JSON in a "json" field with type VIDEO_CALL_RESPONSE and status CALL_BUSY. The sender
     * id is taken from the static User.userId, not from the stored user row.
     */
    public void sendCallBusyStatus(final String fcmToken, final String channelName) {
        final JSONArray registration_ids = new JSONArray();
        registration_ids.put(fcmToken);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    JSONObject resposeJson = new JSONObject();
                    try {
                        resposeJson.put("userId", User.userId);
                        resposeJson.put("channelName", channelName);
                        resposeJson.put("status", AppConfig.CALL_BUSY);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Same id scheme as the chunked payloads: user id, timestamp, then a priority
                    // suffix for call responses.
                    String prefix = User.userId+ timeStampDateFormat.format(Calendar.getInstance().getTime());
                    String id = prefix+ AppConfig.PRIORITY_VIDEO_CALL_RESPONSE;

                    JSONObject notification = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("id", id);
                    data.put("type", AppConfig.VIDEO_CALL_RESPONSE);
                    data.put("json", resposeJson.toString());

                    notification.put("data", data);
                    notification.put("registration_ids", registration_ids);
                    return HttpConnection.postToFCM(notification.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String json) {

            }
        }.execute();
    }

    /**
     * Payload is the sender's short profile from sendLikesOrHearts. A pair already in
     * friends_action returns early, so the same user liking twice gives one row and one
     * notification. A missing key throws and the empty catch ends the method before anything is
     * stored or shown.
     */
    public void getLikesOrHearts(Context context, String full, String type) {
        try {
            JSONObject jsonObject = new JSONObject(full);
            String userId = jsonObject.getString("userId");
            if(isInFriendsAction(userId, type))
               return;

            String city = jsonObject.getString("city");
            String country = jsonObject.getString("country");
            String dob = jsonObject.getString("dob");
            // Same age and location derivation as videoCallRequestReceived, so the stored action
            // shows "0" for a missing or placeholder birth date.
            String age = dob.equals("00/00/0000") || dob.length() <= 0 ? "0" : String.valueOf(Utility.getAge(dob));
            String location = city.length() > 0 ? city + ", "+ country : country;

            Profile profile = new Profile();
            profile.profileId = jsonObject.getString("userId");
            profile.name = jsonObject.getString("name");
            profile.age = age;
            profile.gender = jsonObject.getString("gender");
            profile.location = location;
            profile.image = jsonObject.getString("profilePic");
            profile.fcmToken = jsonObject.getString("fcmToken");
            profile.onlineStatus = jsonObject.getString("onlineStatus");

            // Stored before the notification, so the screen reached from the notification can
            // already find this action.
            insertToFriendsAction(context, profile, type);

            Notifications.notification(context, new ChatList(), profile, type);

        } catch (JSONException e) {}
    }

    /**
     * Applies a contact's full profile from a RESPONSE_USER_DETAILS payload. Every key, including
     * about, lifeStyle, hobbies and images, must be present; a missing one throws and nothing is
     * updated. Only existing rows are changed in chat_list, user_contact, profile_liked and
     * call_history, so a sender with no local rows changes nothing but still gets the broadcasts.
     */
    public void updateFriendDetails(Context context, String full) {
        try {
            UserData user = new UserData();
            JSONObject jsonObject = new JSONObject(full);
            user.userId = jsonObject.getString("userId");
            user.name = jsonObject.getString("name");
            user.profilePic = jsonObject.getString("profilePic");
            user.city = jsonObject.getString("city");
            user.country = jsonObject.getString("country");
            user.gender = jsonObject.getString("gender");
            user.dob = jsonObject.getString("dob");

            user.about = jsonObject.getString("about");
            user.lifeStyle = jsonObject.getString("lifeStyle");
            user.hobbies = jsonObject.getString("hobbies");

            user.onlineStatus = jsonObject.getString("onlineStatus");
            user.fcmToken = jsonObject.getString("fcmToken");
            String images = jsonObject.getString("images");

            String gender = user.gender;
            String age = user.dob.equals("00/00/0000") || user.dob.length() <= 0 ? "0" : String.valueOf(Utility.getAge(user.dob));
            String location = user.city.length() > 0 ? user.city + ", "+ user.country : user.country;

            SQLiteDatabase db = this.getWritableDatabase();
            // chat_list keeps no age or location, so only name, picture and online status are
            // refreshed there.
            db.execSQL("UPDATE chat_list SET name = ?, profilePic = ?, lastSeenStatus = ? WHERE userId = ?", new Object[]{user.name, user.profilePic, user.onlineStatus, user.userId});
            db.execSQL("UPDATE user_contact SET name = ?, age = ?, gender = ?, location = ?, image = ?, fcmToken = ? WHERE userId = ?", new Object[]{user.name, age, gender, location, user.profilePic, user.fcmToken, user.userId});
            db.execSQL("UPDATE profile_liked SET name = ?, age = ?, gender = ?, location = ?, image = ?, fcmToken = ? WHERE userId = ?", new Object[]{user.name, age, gender, location, user.profilePic, user.fcmToken, user.userId});
            // call_history has no age column, so it gets the same fields as user_contact minus
            // age.
            db.execSQL("UPDATE call_history SET name = ?, gender = ?, location = ?, image = ?, fcmToken = ? WHERE userId = ?", new Object[]{user.name, gender, location, user.profilePic, user.fcmToken, user.userId});

            // The profile screen gets the derived age and location along with the raw images JSON
            // string, so it can redraw without another query.
            Intent intent = new Intent(AppConfig.PROFILE_ACTIVITY);
            intent.putExtra("userId", user.userId);
            intent.putExtra("name", user.name);
            intent.putExtra("location", location);
            intent.putExtra("profilePic", user.profilePic);
            intent.putExtra("gender", gender);
            intent.putExtra("age", age);
            intent.putExtra("about", user.about);
            intent.putExtra("lifeStyle", user.lifeStyle);
            intent.putExtra("hobbies", user.hobbies);
            intent.putExtra("onlineStatus", user.onlineStatus);
            intent.putExtra("images", images);
            context.sendBroadcast(intent);

            // The chat screen only receives the userId and is expected to reload that user's info
            // itself.
            intent = new Intent(AppConfig.CHAT_ACTIVITY_USER_INFO);
            intent.putExtra("userId", user.userId);
            context.sendBroadcast(intent);
        } catch (JSONException e) {}
    }

    /**
     * The search text is wrapped in % on both sides, so an empty key matches every contact with a
     * non-null name; % or _ typed by the user act as wildcards, and SQLite's LIKE ignores case for
     * ASCII letters.
     */
    public ArrayList<Profile> getFriends(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Profile> friends = new ArrayList<Profile>();
        Cursor cursor = db.rawQuery("SELECT userId, name, age, gender, location, image, fcmToken FROM user_contact WHERE name LIKE ? ORDER BY name ASC", new String[]{"%" + key + "%"});
        while(cursor.moveToNext()) {
            Profile profile = new Profile();
            profile.profileId = cursor.getString(cursor.getColumnIndex("userId"));
            profile.name = cursor.getString(cursor.getColumnIndex("name"));
            profile.age = cursor.getString(cursor.getColumnIndex("age"));
            profile.gender = cursor.getString(cursor.getColumnIndex("gender"));
            profile.location = cursor.getString(cursor.getColumnIndex("location"));
            profile.image = cursor.getString(cursor.getColumnIndex("image"));
            profile.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            friends.add(profile);
        }
        cursor.close();
        return friends;
    }

    /**
     * Builds one ? placeholder per id and binds the ids, so three ids give "IN(?, ?, ?)" with args
     * in the same order. An empty list gives "IN('')" with no args, which keeps the SQL valid and
     * matches only rows whose userId is an empty string.
     */
    public ArrayList<Profile> getFriends(ArrayList<String> friends) {
        String profileIds = "";
        String[] args = new String[friends.size()];
        int i = 0;
        while(i<friends.size()) {
            if((i+1) < friends.size()) {
                profileIds += "?, ";
            }
            else {
                profileIds += "?";
            }
            args[i] = friends.get(i);

            i++;
        }

        if(profileIds.length() == 0){
            profileIds = "''";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Profile> list = new ArrayList<Profile>();
        Cursor cursor = db.rawQuery("SELECT userId, name, age, gender, location, image, fcmToken FROM user_contact WHERE userId IN("+profileIds+") ORDER BY name ASC", args);
        while(cursor.moveToNext()) {
            Profile profile = new Profile();
            profile.profileId = cursor.getString(cursor.getColumnIndex("userId"));
            profile.name = cursor.getString(cursor.getColumnIndex("name"));
            profile.age = cursor.getString(cursor.getColumnIndex("age"));
            profile.gender = cursor.getString(cursor.getColumnIndex("gender"));
            profile.location = cursor.getString(cursor.getColumnIndex("location"));
            profile.image = cursor.getString(cursor.getColumnIndex("image"));
            profile.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            list.add(profile);
        }
        cursor.close();
        return list;
    }

    /**
     * Overwrites the stored password text for the given user id only; no other table holds it.
     */
    public void changePassword(String userId, String password) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE user SET password = ? WHERE userId = ?", new Object[]{password, userId});
    }

    /**
     * After storing the new token, every contact is sent the full profile so they update the token
     * they use to reach this user.
     */
    public void updateFcmToken(Context context, String userId, String token) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE user SET fcmToken = ? WHERE userId = ?", new Object[]{token, userId});

        notifyUserDetailsChangedToAll(context);
    }

    /**
     * Also pushes the full profile to every contact, so each status change costs one FCM post per
     * batch of contacts.
     */
    public void updateLastSeen(Context context, String userId, String onlineStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE user SET onlineStatus = ? WHERE userId = ?", new Object[]{onlineStatus, userId});

        notifyUserDetailsChangedToAll(context);
    }

    /**
     * The logout status is joined into the SQL text and the token is blanked, and unlike the other
     * updates nothing is pushed to contacts.
     */
    public void updateUserLogout(Context context, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE user SET onlineStatus = '"+AppConfig.STATUS_LOGOUT+"', fcmToken = '' WHERE userId = ?", new Object[]{userId});
    }

    /**
     * Removes only the contact row; chats, likes and call history for that user stay.
     */
    public void removeFromContact(String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM user_contact WHERE userId = ?", new Object[]{userId});
    }

    /**
     * Same placeholder building as getFriends, but field is joined into the SQL as a column name
     * and then looked up by the same name, so it must be an existing user_contact column such as
     * "fcmToken". Results are sorted by contact name.
     */
    public ArrayList<String> getFriendsWithField(ArrayList<String> friends, String field) {
        String profileIds = "";
        String[] args = new String[friends.size()];
        int i = 0;
        while(i<friends.size()) {
            if((i+1) < friends.size()) {
                profileIds += "?, ";
            }
            else {
                profileIds += "?";
            }
            args[i] = friends.get(i);

            i++;
        }

        if(profileIds.length() == 0){
            profileIds = "''";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT "+field+" FROM user_contact WHERE userId IN("+profileIds+") ORDER BY name ASC", args);
        while(cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex(field)));
        }
        cursor.close();
        return list;
    }

    /**
     * Counts rows whose status text is '2'; blockOrUnblock stores String.valueOf of its status
     * argument, so contacts it saved with status 2 are the ones counted.
     */
    public int getBlockedCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        int count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(userId) AS total FROM user_contact WHERE status = '2'", null);
        if(cursor.moveToFirst())
            count = cursor.getInt(cursor.getColumnIndex("total"));
        cursor.close();

        return count;
    }

    /**
     * The status is bound as its string form to match the text blockOrUnblock writes; results are
     * sorted by name.
     */
    public ArrayList<Profile> getBlockedOrUnblockedList(int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Profile> profiles = new ArrayList<Profile>();
        Cursor cursor = db.rawQuery("SELECT userId, name, age, gender, location, image, fcmToken FROM user_contact WHERE status = ? ORDER BY name ASC", new String[]{String.valueOf(status)});
        while(cursor.moveToNext()) {
            Profile profile = new Profile();
            profile.profileId = cursor.getString(cursor.getColumnIndex("userId"));
            profile.name = cursor.getString(cursor.getColumnIndex("name"));
            profile.age = cursor.getString(cursor.getColumnIndex("age"));
            profile.gender = cursor.getString(cursor.getColumnIndex("gender"));
            profile.location = cursor.getString(cursor.getColumnIndex("location"));
            profile.image = cursor.getString(cursor.getColumnIndex("image"));
            profile.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            profiles.add(profile);
        }
        cursor.close();
        return profiles;
    }

    /**
     * Removes the conversation in both directions and its list entry; its chat_count row is left
     * as it is.
     */
    public void deleteChat(Context context, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM chat_room WHERE senderId = ? OR receiverId = ?", new Object[]{userId, userId});
        db.execSQL("DELETE FROM chat_list WHERE userId = ?", new Object[]{userId});

        context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
        context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));
    }

    /**
     * Unlike deleteChat, the chat_list row is kept with an empty preview and unknown status, so
     * the conversation stays in the list while its messages are gone.
     */
    public void clearChat(Context context, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String messageType = AppConfig.MESSAGE_TYPE_TEXT;
        String message = "";
        String status = AppConfig.MESSAGE_UNKNOWN_STATUS;
        String messageTime = "";

        db.execSQL("DELETE FROM chat_room WHERE senderId = ? OR receiverId = ?", new Object[]{userId, userId});

        db.execSQL("UPDATE chat_list SET messageId = '', messageType = ?, message = ?, status = ?, messageTime = ? WHERE userId = ?", new Object[]{messageType, message, status, messageTime, userId});

        context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
        context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

        Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
        intent.putExtra("action", "clear");
        intent.putExtra("userId", userId);
        context.sendBroadcast(intent);
    }

    /**
     * Sets the READED status on the list entry only; chat_room rows keep their status and no read
     * receipt is sent to the other user.
     */
    public void markAsReaded(Context context, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE chat_list SET status = '"+AppConfig.MESSAGE_READED+"' WHERE userId = ?", new Object[]{userId});

        context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
        context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));
    }

    /**
     * Setting the entry back to DELIVERED makes it count again in getNotificationCount and appear
     * in getNotificationList when its last message came from the other user.
     */
    public void markAsUnReaded(Context context, String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE chat_list SET status = '"+AppConfig.MESSAGE_DELIVERED+"' WHERE userId = ?", new Object[]{userId});

        context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
        context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));
    }

    /**
     * Deletes one message by its chat_room row id, then rebuilds the conversation preview from the
     * newest remaining message in either direction (highest id). If none remains, the preview gets
     * the same blank defaults as clearChat. position is passed through so the chat screen can drop
     * that item.
     */
    public void removeMessage(Context context, String id, String userId, int position) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM chat_room WHERE id = ?", new Object[]{id});

        String messageId = "";
        String messageType = AppConfig.MESSAGE_TYPE_TEXT;
        String message = "";
        String status = AppConfig.MESSAGE_UNKNOWN_STATUS;
        String messageTime = "";
        Cursor cursor = db.rawQuery("SELECT messageId, messageType, message, status, messageTime FROM chat_room WHERE receiverId = ? OR senderId = ? ORDER BY id DESC LIMIT 1", new String[]{userId, userId});
        while (cursor.moveToNext()) {
            messageId = cursor.getString(cursor.getColumnIndex("messageId"));
            messageType = cursor.getString(cursor.getColumnIndex("messageType"));
            message = cursor.getString(cursor.getColumnIndex("message"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            messageTime = cursor.getString(cursor.getColumnIndex("messageTime"));
        }
        cursor.close();

        db.execSQL("UPDATE chat_list SET messageId = ?, messageType = ?, message = ?, status = ?, messageTime = ? WHERE userId = ?", new Object[]{messageId, messageType, message, status, messageTime, userId});

        context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
        context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

        Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
        intent.putExtra("action", "remove");
        intent.putExtra("userId", userId);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
    }

    /**
     * Stores a message this user sent: full is its JSON, with status and link metadata optional.
     * chatCount must be the value currently stored for receiverId, because a positive value
     * updates that row to chatCount + 1 while 0 inserts a new row with '1'; for example 4 becomes
     * '5'. Passing 0 while a row exists adds a second row, which the summing overload would then
     * include.
     */
    public void saveSendMessage(Context context, String full, long chatCount, boolean shouldCountMessage) {
        try {
            JSONObject jsonObject = new JSONObject(full);

            String messageId = jsonObject.getString("messageId");
            String userId = jsonObject.getString("userId");
            String email = jsonObject.getString("email");
            String mobile = jsonObject.getString("mobile");
            String name = jsonObject.getString("name");
            String profilePic = jsonObject.getString("profilePic");

            String senderId = jsonObject.getString("senderId");
            String receiverId = jsonObject.getString("receiverId");

            String messageType = jsonObject.getString("messageType");
            String message = jsonObject.getString("message");
            String localMedia = jsonObject.getString("localMedia");
            String messageTime = jsonObject.getString("messageTime");

            String refId = jsonObject.getString("refId");
            String refSenderId = jsonObject.getString("refSenderId");
            String refSenderFcmToken = jsonObject.getString("refSenderFcmToken");
            String refStatus = jsonObject.getString("refStatus");
            String fcmToken = jsonObject.getString("fcmToken");
            String status = AppConfig.MESSAGE_SENT;
            // status is optional in the payload; without it the message is stored as MESSAGE_SENT.
            try {
                status = jsonObject.getString("status");
            } catch (Exception e){}

            String metaTitle = "";
            String metaDescription = "";

            // If metaTitle is present but metaDescription is missing, the title read so far is
            // kept and the description stays "".
            try {
                metaTitle = jsonObject.getString("metaTitle");
                metaDescription = jsonObject.getString("metaDescription");

            } catch (Exception e) {}

            SQLiteDatabase db = this.getWritableDatabase();
            // lastSeen and lastSeenStatus are read before the old conversation row is deleted, so
            // the re-inserted row keeps them instead of losing them.
            Cursor cursor = db.rawQuery("SELECT userId, lastSeen, lastSeenStatus FROM chat_list WHERE userId = ?", new String[]{userId});
            String lastSeen = "", lastSeenStatus = "";
            while (cursor.moveToNext()) {
                lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                lastSeenStatus = cursor.getString(cursor.getColumnIndex("lastSeenStatus"));
                db.execSQL("DELETE FROM chat_list WHERE userId = ?", new Object[]{userId});
            }
            cursor.close();

            // Inserting a new row instead of updating gives the conversation the highest id, which
            // moves it to the top of getChatList.
            db.execSQL("INSERT INTO chat_list(messageId, userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageTime, lastSeen, lastSeenStatus) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{messageId, userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageTime, lastSeen, lastSeenStatus});
            db.execSQL("INSERT INTO chat_room(messageId, senderId, receiverId, messageType, message, localMedia, status, refId, refSenderId, refSenderFcmToken, refStatus, messageTime, deliveredTime, readedTime, url, metaTitle, metaDescription, openGraphLink) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', '', '', ?, ?, '')", new Object[]{messageId, senderId, receiverId, messageType, message, localMedia, status, refId, refSenderId, refSenderFcmToken, refStatus, messageTime, metaTitle, metaDescription});
            if(shouldCountMessage) {
                if(chatCount > 0){
                    db.execSQL("UPDATE chat_count SET messageCount = ? WHERE receiverId = ?", new Object[]{String.valueOf(chatCount + 1), receiverId});
                }
                else {
                    db.execSQL("INSERT INTO chat_count(receiverId, messageCount) VALUES(?, '1')", new Object[]{receiverId});
                }
            }

            context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
            context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

            Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
            intent.putExtra("action", "add");
            intent.putExtra("userId", userId);
            intent.putExtra("messageId", messageId);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("DBHandler", e.toString());
        }
    }

    /**
     * Sets the same status on the list entry and the message that share this messageId; unlike
     * messageStatusChange there is no filter on the current status.
     */
    public void updateSendMessage(Context context, String full) {
        try {
            JSONObject jsonMessage = new JSONObject(full);

            String messageId = jsonMessage.getString("messageId");
            String userId = jsonMessage.getString("userId");
            String status = jsonMessage.getString("status");

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE chat_list SET status  = ? WHERE messageId = ?", new Object[]{status, messageId});
            db.execSQL("UPDATE chat_room SET status  = ? WHERE messageId = ?", new Object[]{status, messageId});

            context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
            context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

            Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
            intent.putExtra("action", "update");
            intent.putExtra("userId", userId);
            intent.putExtra("messageId", messageId);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a forwarded message received from another user. The stored messageId is the own
     * userId followed by dataId, receiverId is forced to the own userId, the text goes through
     * Utility.decode, and the UTC messageTime is converted to local time. Nothing is stored or
     * acknowledged when the sender is blocked.
     */
    public void saveReceivedForwaredMessage(Context context, String dataId, String full) {
        try {
            UserData userData = getUserData();
            String messageId = userData.userId+dataId;

            JSONObject jsonMessage = new JSONObject(full);

            String userId = jsonMessage.getString("userId");
            String email = jsonMessage.getString("email");
            String mobile = jsonMessage.getString("mobile");
            String name = jsonMessage.getString("name");
            String profilePic = jsonMessage.getString("profilePic");

            String senderId = jsonMessage.getString("senderId");
            String receiverId = userData.userId;

            String messageType = jsonMessage.getString("messageType");
            String message = jsonMessage.getString("message");
            message = Utility.decode(message);
            String messageTime = jsonMessage.getString("messageTime");

            String refId = jsonMessage.getString("refId");
            String refSenderId = jsonMessage.getString("refSenderId");
            String refSenderFcmToken = jsonMessage.getString("refSenderFcmToken");
            String refStatus = jsonMessage.getString("refStatus");

            String fcmToken = jsonMessage.getString("fcmToken");

            String status = AppConfig.MESSAGE_DELIVERED;
            String messageDeliveredTime = Utility.UTCToLocal(AppConfig.DATETIME_FORMAT, messageTime);

            String metaTitle = "";
            String metaDescription = "";

            try {
                metaTitle = jsonMessage.getString("metaTitle");
                metaDescription = jsonMessage.getString("metaDescription");
            } catch (Exception e) {}


            DBHandler dbHandler = new DBHandler(context);
            // The block check runs through a second DBHandler instance on the same database name.
            if(dbHandler.getblockedOrUnblocked(userId) != AppConfig.BLOCKED) {

                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT userId, lastSeen, lastSeenStatus FROM chat_list WHERE userId = ?", new String[]{userId});
                String lastSeen = "", lastSeenStatus = "";
                while (cursor.moveToNext()) {
                    lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                    lastSeenStatus = cursor.getString(cursor.getColumnIndex("lastSeenStatus"));
                    db.execSQL("DELETE FROM chat_list WHERE userId = ?", new Object[]{userId});
                }
                cursor.close();

                db.execSQL("INSERT INTO chat_list(messageId, userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageTime, lastSeen, lastSeenStatus) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{messageId, userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageDeliveredTime, lastSeen, lastSeenStatus});
                db.execSQL("INSERT INTO chat_room(messageId, senderId, receiverId, messageType, message, localMedia, status, refId, refSenderId, refSenderFcmToken, refStatus, messageTime, deliveredTime, readedTime, url, metaTitle, metaDescription, openGraphLink) VALUES(?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?, ?, '', '', '', ?, ?, '')", new Object[]{messageId, senderId, receiverId, messageType, message, status, refId, refSenderId, refSenderFcmToken, refStatus, messageDeliveredTime, metaTitle, metaDescription});

                // Defaults used when the sender has no contact row yet: age "0", gender MALE and
                // empty location.
                String age = "0", gender = AppConfig.MALE, location = "";
                cursor = db.rawQuery("SELECT age, gender, location FROM user_contact WHERE userId = ?", new String[]{userId});
                while (cursor.moveToNext()) {
                    age = cursor.getString(cursor.getColumnIndex("age"));
                    gender = cursor.getString(cursor.getColumnIndex("gender"));
                    location = cursor.getString(cursor.getColumnIndex("location"));
                }
                cursor.close();
                // interested is read before the contact row is deleted so the re-inserted row
                // keeps it.
                String interested = getInterested(userId);
                db.execSQL("DELETE FROM user_contact WHERE userId = ?", new Object[]{userId});
                // Receiving a message creates or refreshes the sender's contact row with the name,
                // picture and token from the payload, and writes status '1' for every sender that
                // passed the block check.
                db.execSQL("INSERT INTO user_contact(userId, name, age, gender, location, image, fcmToken, status, interested)  VALUES(?, ?, ?, ?, ?, ?, ?, '1', ?)", new Object[]{userId, name, age, gender, location, profilePic, fcmToken, interested});

                context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
                context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

                Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
                intent.putExtra("action", "new");
                intent.putExtra("userId", userId);
                intent.putExtra("messageId", messageId);
                context.sendBroadcast(intent);

                // Sends a delivered receipt to the sender's token with the locally built
                // messageId.
                sentMessageStatus(fcmToken, messageId, senderId, receiverId, AppConfig.MESSAGE_DELIVERED, AppConfig.PRIORITY_MESSAGE_DELIVERED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("DBHandler", e.toString());
        }
    }

    /**
     * Same steps as saveReceivedForwaredMessage with two differences: the stored messageId is the
     * payload's dataId as passed in, and receiverId is taken from the payload rather than the own
     * userId.
     */
    public void saveReceivedMessage(Context context, String messageId, String full) {
        try {
            JSONObject jsonMessage = new JSONObject(full);

            String userId = jsonMessage.getString("userId");
            String email = jsonMessage.getString("email");
            String mobile = jsonMessage.getString("mobile");
            String name = jsonMessage.getString("name");
            String profilePic = jsonMessage.getString("profilePic");

            String senderId = jsonMessage.getString("senderId");
            String receiverId = jsonMessage.getString("receiverId");

            String messageType = jsonMessage.getString("messageType");
            String message = jsonMessage.getString("message");
            message = Utility.decode(message);
            String messageTime = jsonMessage.getString("messageTime");

            String refId = jsonMessage.getString("refId");
            String refSenderId = jsonMessage.getString("refSenderId");
            String refSenderFcmToken = jsonMessage.getString("refSenderFcmToken");
            String refStatus = jsonMessage.getString("refStatus");

            String fcmToken = jsonMessage.getString("fcmToken");

            String status = AppConfig.MESSAGE_DELIVERED;
            String messageDeliveredTime = Utility.UTCToLocal(AppConfig.DATETIME_FORMAT, messageTime);
            String metaTitle = "";
            String metaDescription = "";
            try {
                metaTitle = jsonMessage.getString("metaTitle");
                metaDescription = jsonMessage.getString("metaDescription");
            } catch (Exception e) {}


            DBHandler dbHandler = new DBHandler(context);
            if(dbHandler.getblockedOrUnblocked(userId) != AppConfig.BLOCKED) {

                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT userId, lastSeen, lastSeenStatus FROM chat_list WHERE userId = ?", new String[]{userId});
                String lastSeen = "", lastSeenStatus = "";
                while (cursor.moveToNext()) {
                    lastSeen = cursor.getString(cursor.getColumnIndex("lastSeen"));
                    lastSeenStatus = cursor.getString(cursor.getColumnIndex("lastSeenStatus"));
                    db.execSQL("DELETE FROM chat_list WHERE userId = ?", new Object[]{userId});
                }
                cursor.close();

                db.execSQL("INSERT INTO chat_list(messageId, userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageTime, lastSeen, lastSeenStatus) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{messageId, userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageDeliveredTime, lastSeen, lastSeenStatus});
                db.execSQL("INSERT INTO chat_room(messageId, senderId, receiverId, messageType, message, localMedia, status, refId, refSenderId, refSenderFcmToken, refStatus, messageTime, deliveredTime, readedTime, url, metaTitle, metaDescription, openGraphLink) VALUES(?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?, ?, '', '', '', ?, ?, '')", new Object[]{messageId, senderId, receiverId, messageType, message, status, refId, refSenderId, refSenderFcmToken, refStatus, messageDeliveredTime, metaTitle, metaDescription});

                String age = "0", gender = AppConfig.MALE, location = "";
                cursor = db.rawQuery("SELECT age, gender, location FROM user_contact WHERE userId = ?", new String[]{userId});
                while (cursor.moveToNext()) {
                    age = cursor.getString(cursor.getColumnIndex("age"));
                    gender = cursor.getString(cursor.getColumnIndex("gender"));
                    location = cursor.getString(cursor.getColumnIndex("location"));
                }
                cursor.close();
                String interested = getInterested(userId);
                db.execSQL("DELETE FROM user_contact WHERE userId = ?", new Object[]{userId});
                db.execSQL("INSERT INTO user_contact(userId, name, age, gender, location, image, fcmToken, status, interested)  VALUES(?, ?, ?, ?, ?, ?, ?, '1', ?)", new Object[]{userId, name, age, gender, location, profilePic, fcmToken, interested});

                context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
                context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

                Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
                intent.putExtra("action", "new");
                intent.putExtra("userId", userId);
                intent.putExtra("messageId", messageId);
                context.sendBroadcast(intent);

                sentMessageStatus(fcmToken, messageId, senderId, receiverId, AppConfig.MESSAGE_DELIVERED, AppConfig.PRIORITY_MESSAGE_DELIVERED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("DBHandler", e.toString());
        }
    }

    /**
     * Sends a delivery or read receipt as one unchunked FCM message whose "json" field carries
     * messageId, senderId, receiverId, status and a UTC statusTime, which are the fields
     * messageStatusChange parses. The time is taken when this method is called, not when the
     * background task runs.
     */
    public void sentMessageStatus(final String fcmToken, final String messageId, final String senderId, final String receiverId, final String status, final String priority) {
        final JSONArray registration_ids = new JSONArray();
        registration_ids.put(fcmToken);

        final String messageTime = dateFormat.format(Calendar.getInstance().getTime());
        final String messageTimeUTC = Utility.localToUTC(AppConfig.DATETIME_FORMAT, messageTime);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    final JSONObject notification = new JSONObject();
                    final JSONObject data = new JSONObject();
                    JSONObject statusJson = new JSONObject();
                    try {
                        statusJson.put("messageId", messageId);
                        statusJson.put("senderId", senderId);
                        statusJson.put("receiverId", receiverId);
                        statusJson.put("status", status);
                        statusJson.put("statusTime", messageTimeUTC);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The id prefix comes from the stored user row, plus a priority passed by the
                    // caller that differs for delivered and read receipts.
                    String prefix = getUserData().userId+ timeStampDateFormat.format(Calendar.getInstance().getTime());
                    String messageStatusId = prefix+priority;
                    data.put("id", messageStatusId);
                    data.put("type", AppConfig.MESSAGE_STATUS);
                    data.put("json", statusJson.toString());
                    notification.put("data", data);
                    notification.put("registration_ids", registration_ids);
                    return HttpConnection.postToFCM(notification.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String json) {
            }
        }.execute();
    }

    /**
     * Counts every contact, including those with an empty token.
     */
    public int getContactCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        int count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(userId) AS total FROM user_contact", null);
        if(cursor.moveToFirst())
            count = cursor.getInt(cursor.getColumnIndex("total"));
        cursor.close();

        return count;
    }

    /**
     * Starts the batched broadcast at offset 0; total counts all contacts and is the stop bound
     * for the batches, and nothing is sent when there are no contacts.
     */
    public void notifyUserDetailsChangedToAll(final Context context) {
        final int total = getContactCount();
        if(total > 0 )
            notifyUserDetails(context, 0, total, AppConfig.FCM_LIMIT_PER_HIT);
    }

    /**
     * Sends the full profile to contacts in batches of range tokens, one batch per AsyncTask. Each
     * task's onPostExecute starts the next batch at offset + range, so batches run one after
     * another. If total were 250 and range 100, batches start at offsets 0, 100 and 200 and the
     * call with 300 stops. Offsets step over rows that have a token while limit counts all
     * contacts, so the last batches may find no tokens and then post with an empty recipient list.
     */
    public void notifyUserDetails(final Context context, final int offset, final int limit, final int range){
        if (offset < limit) {
            final JSONArray registration_ids = new JSONArray();
            SQLiteDatabase db = this.getWritableDatabase();
            // SQLite's "LIMIT a, b" form skips a rows and returns at most b; both numbers are
            // joined into the SQL, and id order keeps batches from overlapping.
            Cursor cursor = db.rawQuery("SELECT fcmToken FROM user_contact WHERE fcmToken != '' ORDER BY id LIMIT " + offset + ", " + range, null);
            while (cursor.moveToNext()) {
                registration_ids.put(cursor.getString(cursor.getColumnIndex("fcmToken")));
            }
            cursor.close();

            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        UserData userData = getUserData();
                        DataProcessor dataProcessor = new DataProcessor(context);
                        if(dataProcessor.getString(dataProcessor.WhoCanSeenMyOnlineStatus, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
                            userData.onlineStatus = "";
                        }

                        if(dataProcessor.getString(dataProcessor.WhoCanSeenMyProfilePic, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)){
                            userData.profilePic = "";
                        }

                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<String>>() {}.getType();
                        String imagesJson = gson.toJson(getImages(), type);
                        JSONObject profileJson = new JSONObject();
                        try {
                            profileJson.put("userId", userData.userId);
                            profileJson.put("name", userData.name);
                            profileJson.put("profilePic", userData.profilePic);
                            profileJson.put("city", userData.city);
                            profileJson.put("country", userData.country);
                            profileJson.put("gender", userData.gender);
                            profileJson.put("dob", userData.dob);

                            profileJson.put("about", userData.about);
                            profileJson.put("lifeStyle", userData.lifeStyle);
                            profileJson.put("hobbies", userData.hobbies);

                            profileJson.put("onlineStatus", userData.onlineStatus);
                            profileJson.put("fcmToken", userData.fcmToken);
                            profileJson.put("images", imagesJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String prefix = userData.userId+ timeStampDateFormat.format(Calendar.getInstance().getTime());
                        String packetId = prefix+ AppConfig.PRIORITY_RESPONSE_USER_DETAILS;
                        int packet = 0;
                        String response = "";
                        ArrayList<String> packets = Utility.packets(profileJson.toString());
                        while (packet < packets.size()) {
                            JSONObject notification = new JSONObject();
                            JSONObject data = new JSONObject();
                            data.put("id", packetId);
                            data.put("type", AppConfig.RESPONSE_USER_DETAILS);
                            data.put("packetId", String.valueOf(packet));
                            data.put("packet", packets.get(packet));
                            if (packet < packets.size() - 1)
                                data.put("position", AppConfig.POSITION_FIRST);
                            else
                                data.put("position", AppConfig.POSITION_LAST);

                            notification.put("data", data);
                            notification.put("registration_ids", registration_ids);
                            response = HttpConnection.postToFCM(notification.toString());
                            packet++;
                        }
                        return response;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String json) {
                    // Runs whether the batch succeeded or doInBackground returned null, so a
                    // failed batch does not stop the remaining ones.
                    notifyUserDetails(context, (offset + range), limit, AppConfig.FCM_LIMIT_PER_HIT);
                }
            }.execute();
        }
    }

    /**
     * Applies a receipt sent by sentMessageStatus. senderId is not used, but getString throws when
     * it is missing, so a receipt without it is ignored entirely. Rows whose current status is 0
     * or 5 are left unchanged.
     */
    public void messageStatusChange(Context context, String full) {
        try {
            JSONObject jsonStatus = new JSONObject(full);
            String messageId = jsonStatus.getString("messageId");
            jsonStatus.getString("senderId");
            String receiverId = jsonStatus.getString("receiverId");
            String status = jsonStatus.getString("status");
            String statusTime = jsonStatus.getString("statusTime");

            String localStatusTime = Utility.UTCToLocal(AppConfig.DATETIME_FORMAT, statusTime);

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE chat_list SET status  = ? WHERE messageId = ? AND status NOT IN (0, 5)", new Object[]{status, messageId});
            db.execSQL("UPDATE chat_room SET status  = ? WHERE messageId = ? AND status NOT IN (0, 5)", new Object[]{status, messageId});

            // Delivered and read times are written only while still empty, so a repeated receipt
            // keeps the first time; the stored time is the UTC statusTime converted to local time.
            if(status.equalsIgnoreCase(AppConfig.MESSAGE_DELIVERED))
                db.execSQL("UPDATE chat_room SET deliveredTime  = ? WHERE  deliveredTime = '' AND messageId = ? AND status NOT IN (0, 5)", new Object[]{localStatusTime, messageId});
            else if(status.equalsIgnoreCase(AppConfig.MESSAGE_READED))
                db.execSQL("UPDATE chat_room SET readedTime  = ? WHERE  readedTime = '' AND messageId = ? AND status NOT IN (0, 5)", new Object[]{localStatusTime, messageId});

            context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
            context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

            Intent intent = new Intent(AppConfig.CHAT_ACTIVITY);
            intent.putExtra("action", "update");
            // receiverId from the receipt is the other user, so it names the conversation the chat
            // screen should refresh.
            intent.putExtra("userId", receiverId);
            intent.putExtra("messageId", messageId);
            context.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first matching row's count, or 0 when there is no row or the query throws.
     */
    public long getSendMessageCount(String receiverId) {
        long count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT messageCount FROM chat_count WHERE receiverId = ?", new String[]{receiverId});
            if (cursor.moveToFirst())
                count = cursor.getLong(cursor.getColumnIndex("messageCount"));
            cursor.close();
        }
        catch (Exception e){
            Log.d("getSendMessageCount", e.toString());
        }
        return count;
    }

    /**
     * SUM converts the text counts to numbers and adds them over all receivers; on an empty table
     * it yields NULL, and any exception is logged and gives 0.
     */
    public long getSendMessageCount() {
        long count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT SUM(messageCount) AS messageCount FROM chat_count", null);
            if (cursor.moveToFirst())
                count = cursor.getLong(cursor.getColumnIndex("messageCount"));
            cursor.close();
        }
        catch (Exception e){
            Log.d("getSendMessageCount", e.toString());
        }
        return count;
    }

    /**
     * Opens a conversation: userId must parse as an Integer because it is also the notification id
     * to cancel. Read receipts are sent for each DELIVERED message from this user before those
     * rows are set to READED; in the other order the query would find nothing. Then all messages
     * in both directions are loaded oldest first.
     */
    public ArrayList<Chat> getMessages(Context context, String userId) {
        /** remove notification using userId **/
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.valueOf(userId));

        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT messageId, senderId, receiverId FROM chat_room WHERE status = '"+AppConfig.MESSAGE_DELIVERED+"' AND senderId = ? ORDER BY id ASC", new String[]{userId});
        while(c.moveToNext()) {
            sendReadStatus(c.getString(c.getColumnIndex("messageId")), c.getString(c.getColumnIndex("senderId")), c.getString(c.getColumnIndex("receiverId")));
        }
        c.close();

        // Marks both the list entry and every message whose senderId is this user, so unread
        // counts drop as soon as the chat is opened.
        db.execSQL("UPDATE chat_list SET status  = '"+AppConfig.MESSAGE_READED+"' WHERE senderId = ?", new Object[]{userId});
        db.execSQL("UPDATE chat_room SET status  = '"+AppConfig.MESSAGE_READED+"' WHERE senderId = ?", new Object[]{userId});

        ArrayList<Chat> messages = new ArrayList<Chat>();
        Cursor cursor = db.rawQuery("SELECT id, messageId, senderId, receiverId, messageType, message, localMedia, status, refId, refSenderId, refSenderFcmToken, refStatus, messageTime, url, metaTitle, metaDescription, openGraphLink FROM chat_room WHERE (senderId = ? OR receiverId = ?) ORDER BY id ASC", new String[]{userId, userId});
        while (cursor.moveToNext()) {
            Chat chat = new Chat();
            chat.id = cursor.getString(cursor.getColumnIndex("id"));
            chat.messageId = cursor.getString(cursor.getColumnIndex("messageId"));
            chat.messageType = cursor.getString(cursor.getColumnIndex("messageType"));
            chat.message = cursor.getString(cursor.getColumnIndex("message"));
            chat.localMedia = cursor.getString(cursor.getColumnIndex("localMedia"));
            chat.dateTime = cursor.getString(cursor.getColumnIndex("messageTime"));
            chat.status = cursor.getInt(cursor.getColumnIndex("status"));
            chat.refId = cursor.getString(cursor.getColumnIndex("refId"));
            chat.refSenderId = cursor.getString(cursor.getColumnIndex("refSenderId"));
            chat.refSenderFcmToken = cursor.getString(cursor.getColumnIndex("refSenderFcmToken"));
            chat.refStatus = cursor.getInt(cursor.getColumnIndex("refStatus"));
            chat.url = cursor.getString(cursor.getColumnIndex("url"));
            chat.metaTitle = cursor.getString(cursor.getColumnIndex("metaTitle"));
            chat.metaDescription = cursor.getString(cursor.getColumnIndex("metaDescription"));
            chat.openGraphLink = cursor.getString(cursor.getColumnIndex("openGraphLink"));
            chat.sender = "You";
            // "Me" marks messages sent by the signed-in user, compared without case; everything
            // else is "You".
            if (cursor.getString(cursor.getColumnIndex("senderId")).equalsIgnoreCase(User.userId)) {
                chat.sender = "Me";
            }
            // messageTime is stored as local text and reformatted by Utility.getLongTime for
            // display.
            chat.dateTime = Utility.getLongTime(chat.dateTime, calendar, false);
            messages.add(chat);
        }
        cursor.close();

        context.sendBroadcast(new Intent(AppConfig.CHAT_LIST_ACTIVITY));
        context.sendBroadcast(new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY));

        return messages;
    }

    /**
     * Like getMessages but for one message: a read receipt goes only for that messageId if it is
     * still DELIVERED, and only that chat_room row is set to READED. The returned Chat holds the
     * last matching row, or a blank Chat when none matches; the local list is filled but not
     * returned.
     */
    public Chat getChat(Context context, String userId, String messageId) {
        /** remove notification using userId **/
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.valueOf(userId));

        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT messageId, senderId, receiverId FROM chat_room WHERE status = '"+AppConfig.MESSAGE_DELIVERED+"' AND senderId = ? AND messageId = ?", new String[]{userId, messageId});
        while(c.moveToNext()) {
            sendReadStatus(c.getString(c.getColumnIndex("messageId")), c.getString(c.getColumnIndex("senderId")), c.getString(c.getColumnIndex("receiverId")));
        }
        c.close();

        // The list entry is marked read by sender alone, regardless of which message was opened.
        db.execSQL("UPDATE chat_list SET status  = '"+AppConfig.MESSAGE_READED+"' WHERE senderId = ?", new Object[]{userId});
        db.execSQL("UPDATE chat_room SET status  = '"+AppConfig.MESSAGE_READED+"' WHERE senderId = ? AND messageId = ?", new Object[]{userId, messageId});

        ArrayList<Chat> messages = new ArrayList<Chat>();

        Chat chat = new Chat();
        Cursor cursor = db.rawQuery("SELECT id, messageId, senderId, receiverId, messageType, message, localMedia, status, refId, refSenderId, refSenderFcmToken, refStatus, messageTime, url, metaTitle, metaDescription, openGraphLink FROM chat_room WHERE messageId = ?", new String[]{messageId});
        while (cursor.moveToNext()) {
            chat.id = cursor.getString(cursor.getColumnIndex("id"));
            chat.messageId = cursor.getString(cursor.getColumnIndex("messageId"));
            chat.messageType = cursor.getString(cursor.getColumnIndex("messageType"));
            chat.message = cursor.getString(cursor.getColumnIndex("message"));
            chat.localMedia = cursor.getString(cursor.getColumnIndex("localMedia"));
            chat.dateTime = cursor.getString(cursor.getColumnIndex("messageTime"));
            chat.status = cursor.getInt(cursor.getColumnIndex("status"));
            chat.refId = cursor.getString(cursor.getColumnIndex("refId"));
            chat.refSenderId = cursor.getString(cursor.getColumnIndex("refSenderId"));
            chat.refSenderFcmToken = cursor.getString(cursor.getColumnIndex("refSenderFcmToken"));
            chat.refStatus = cursor.getInt(cursor.getColumnIndex("refStatus"));
            chat.url = cursor.getString(cursor.getColumnIndex("url"));
            chat.metaTitle = cursor.getString(cursor.getColumnIndex("metaTitle"));
            chat.metaDescription = cursor.getString(cursor.getColumnIndex("metaDescription"));
            chat.openGraphLink = cursor.getString(cursor.getColumnIndex("openGraphLink"));
            chat.sender = "You";
            if (cursor.getString(cursor.getColumnIndex("senderId")).equalsIgnoreCase(User.userId)) {
                chat.sender = "Me";
            }
            chat.dateTime = Utility.getLongTime(chat.dateTime, calendar, false);
            messages.add(chat);
        }
        cursor.close();

        return chat;
    }

    /**
     * Newest conversation first by id, which saving and receiving messages keep in activity order
     * by reinserting the row. An empty messageTime, as written by clearChat and removeMessage, is
     * left as "" instead of being passed to Utility.getShortTime.
     */
    public ArrayList<ChatList> getChatList() {
        Calendar calendar = Calendar.getInstance();

        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<ChatList> chatList = new ArrayList<ChatList>();
        Cursor cursor = db.rawQuery("SELECT userId, email, mobile, name, profilePic, fcmToken, senderId, messageType, message, status, messageTime FROM chat_list ORDER BY id DESC", null);
        while(cursor.moveToNext()) {
            ChatList chat = new ChatList();
            chat.userId = cursor.getString(cursor.getColumnIndex("userId"));
            chat.email = cursor.getString(cursor.getColumnIndex("email"));
            chat.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            chat.name = cursor.getString(cursor.getColumnIndex("name"));
            chat.profilePic = cursor.getString(cursor.getColumnIndex("profilePic"));
            chat.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            chat.dateTime = cursor.getString(cursor.getColumnIndex("messageTime"));
            chat.messageType = cursor.getString(cursor.getColumnIndex("messageType"));
            chat.message = cursor.getString(cursor.getColumnIndex("message"));
            chat.status = cursor.getInt(cursor.getColumnIndex("status"));
            chat.sender = "You";
            // Uses a case-sensitive comparison here, while the chat screens compare sender ids
            // ignoring case.
            if (cursor.getString(cursor.getColumnIndex("senderId")).equals(User.userId)){
                chat.sender = "Me";
            }
            if(chat.dateTime.length() > 0)
                chat.dateTime = Utility.getShortTime(chat.dateTime, calendar);
            else
                chat.dateTime = "";
            chatList.add(chat);
        }
        cursor.close();

        return chatList;
    }

    /**
     * The own userId is read from the user table, falling back to "0" when it is empty.
     * Conversations qualify when their latest message came from someone else, the other user is
     * not muted, and the status is DELIVERED; they are returned oldest first for the
     * notifications.
     */
    public ArrayList<ChatList> getNotificationList() {
        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = this.getWritableDatabase();
        String userId = "0";
        ArrayList<ChatList> notifications = new ArrayList<ChatList>();

        Cursor cursor = db.rawQuery("SELECT userId FROM user", null);
        while (cursor.moveToNext())
            userId = cursor.getString(cursor.getColumnIndex("userId"));
        cursor.close();

        cursor = db.rawQuery("SELECT userId, name, profilePic, messageType, message, messageTime FROM chat_list WHERE senderId != ? AND userId NOT IN (SELECT userId FROM mute) AND status = '"+AppConfig.MESSAGE_DELIVERED+"' ORDER BY id ASC", new String[]{userId});
        while(cursor.moveToNext()) {
            ChatList notification = new ChatList();
            notification.userId = cursor.getString(cursor.getColumnIndex("userId"));
            notification.name = cursor.getString(cursor.getColumnIndex("name"));
            notification.profilePic = cursor.getString(cursor.getColumnIndex("profilePic"));
            notification.messageType = cursor.getString(cursor.getColumnIndex("messageType"));
            notification.message = cursor.getString(cursor.getColumnIndex("message"));
            notification.dateTime = cursor.getString(cursor.getColumnIndex("messageTime"));

            notification.dateTime = Utility.getShortTime(notification.dateTime, calendar);

            notifications.add(notification);
        }
        cursor.close();

        return notifications;
    }

    /**
     * Same filter as getNotificationList, but compares against the static User.userId instead of
     * the stored row; the ORDER BY has no effect on a count.
     */
    public int getNotificationCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        int count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(userId) AS total FROM chat_list WHERE senderId != ? AND userId NOT IN (SELECT userId FROM mute) AND status = '"+AppConfig.MESSAGE_DELIVERED+"' ORDER BY id ASC", new String[]{User.userId});
        if(cursor.moveToFirst())
            count = cursor.getInt(cursor.getColumnIndex("total"));
        cursor.close();

        return count;
    }

    /**
     * Looks up the sender's token in user_contact; when there is no contact row or the token is
     * empty, no read receipt is sent.
     */
    public void sendReadStatus(String messageId, String senderId, String receiverId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT fcmToken FROM user_contact WHERE userId = ?", new String[]{senderId});
        String fcmToken = "";
        while (cursor.moveToNext())
            fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
        cursor.close();

        if(fcmToken.length() > 0)
            sentMessageStatus(fcmToken, messageId, senderId, receiverId, AppConfig.MESSAGE_READED, AppConfig.PRIORITY_MESSAGE_READED);
    }

    /**
     * Same paging as notifyUserDetails: skips offset contacts that have a token and returns at
     * most limit tokens in id order.
     */
    public JSONArray getContactFcmTokens(int offset, int limit) {
        JSONArray recipients = new JSONArray();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT fcmToken FROM user_contact WHERE fcmToken != '' ORDER BY id LIMIT " + offset + ", " + limit, null);
        while (cursor.moveToNext()) {
            recipients.put(cursor.getString(cursor.getColumnIndex("fcmToken")));
        }
        cursor.close();
        return recipients;
    }

    /**
     * Logs a call with duration '00:00:00' and the current local time; token and channelName are
     * what later updates use to find this row, and the call history screen is told to reload.
     */
    public void saveToCallHistory(Context context, Profile profile, String type, String status, String channelName, String token) {
        String callTime = dateFormat.format(Calendar.getInstance().getTime());

        getWritableDatabase().execSQL("INSERT INTO call_history(type, status, duration, channelName, userId, name, gender, location, image, fcmToken, callTime, token) VALUES(?, ?, '00:00:00', ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{type, status, channelName, profile.profileId, profile.name, profile.gender, profile.location, profile.image, profile.fcmToken, callTime, token});

        context.sendBroadcast(new Intent(AppConfig.CALL_HISTORY_ACTIVITY));
    }

    /**
     * Both token and channelName must match; when neither value matches a row nothing changes and
     * no error is raised.
     */
    public void updateCallHistoryStatus(String token, String channelName, String status) {
        getWritableDatabase().execSQL("UPDATE call_history SET status = ? WHERE token = ? AND channelName = ?", new Object[]{status, token, channelName});
    }

    /**
     * Same row matching as updateCallHistoryStatus; duration is stored exactly as the caller
     * formats it.
     */
    public void updateCallHistoryDuration(String token, String channelName, String duration) {
        getWritableDatabase().execSQL("UPDATE call_history SET duration = ? WHERE token = ? AND channelName = ?", new Object[]{duration, token, channelName});
    }

    public void deleteAllCallHistory() {
        getWritableDatabase().execSQL("DELETE FROM call_history");
    }

    /**
     * Deletes every row with this token; different calls created at the same timestamp would share
     * one token.
     */
    public void deleteFromCallHistory(String token) {
        getWritableDatabase().execSQL("DELETE FROM call_history WHERE token = ?", new Object[]{token});
    }

    /**
     * Newest call first by id; callTime is reformatted through Utility.getLongTime with its last
     * flag set to true, as for transactions.
     */
    public ArrayList<CallHistory> getCallHistory() {
        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<CallHistory> callHistory = new ArrayList<CallHistory>();
        Cursor cursor = db.rawQuery("SELECT type, status, duration, userId, name, gender, location, image, fcmToken, callTime, token FROM call_history ORDER BY id DESC", null);
        while(cursor.moveToNext()) {
            CallHistory call = new CallHistory();
            call.type = cursor.getString(cursor.getColumnIndex("type"));
            call.status = cursor.getString(cursor.getColumnIndex("status"));
            call.duration = cursor.getString(cursor.getColumnIndex("duration"));
            call.userId = cursor.getString(cursor.getColumnIndex("userId"));
            call.name = cursor.getString(cursor.getColumnIndex("name"));
            call.gender = cursor.getString(cursor.getColumnIndex("gender"));
            call.location = cursor.getString(cursor.getColumnIndex("location"));
            call.image = cursor.getString(cursor.getColumnIndex("image"));
            call.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
            call.callTime = cursor.getString(cursor.getColumnIndex("callTime"));
            call.token = cursor.getString(cursor.getColumnIndex("token"));
            call.callTime = Utility.getLongTime(call.callTime, calendar, true);
            callHistory.add(call);
        }
        cursor.close();
        return callHistory;
    }

    /**
     * The date is taken from the local clock at insert time; coins and the type values are stored
     * as given, with no checks.
     */
    public void addToTransactionHistory(String transactionType, String type, String coins, String description) {
        String addedDate = dateFormat.format(Calendar.getInstance().getTime());
        getWritableDatabase().execSQL("INSERT INTO transaction_history(transactionType, type, coins, description, addedDate) VALUES (?, ?, ?, ?, ?)", new Object[]{transactionType, type, coins, description, addedDate});
    }

    /**
     * Newest transaction first by id, with the stored date text reformatted for display the same
     * way as call times.
     */
    public ArrayList<Transaction> getTransactionHistory() {
        Calendar calendar = Calendar.getInstance();
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();
        Cursor cursor = db.rawQuery("SELECT transactionType, type, coins, description, addedDate FROM transaction_history ORDER BY id DESC", null);
        while(cursor.moveToNext()) {
            Transaction transaction = new Transaction();
            transaction.transactionType = cursor.getString(cursor.getColumnIndex("transactionType"));
            transaction.type = cursor.getString(cursor.getColumnIndex("type"));
            transaction.coins = cursor.getString(cursor.getColumnIndex("coins"));
            transaction.description = cursor.getString(cursor.getColumnIndex("description"));
            transaction.date = cursor.getString(cursor.getColumnIndex("addedDate"));
            transaction.date = Utility.getLongTime(transaction.date, calendar, true);
            transactions.add(transaction);
        }
        cursor.close();
        return transactions;
    }
}
