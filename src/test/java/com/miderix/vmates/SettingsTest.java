package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Utilities.AppKillService;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.MyAlarmReceiver;
import com.miderix.vmates.Utilities.MyFirebaseMessagingService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, privacy, notifications and the background job that marks a killed app offline. */
public class SettingsTest extends AppTestBase {
    private static final String ASHA = "7";
    private int packets;

    @Before
    public void noSession() {
        AppConfig.session = "";
    }

    @After
    public void resetUser() {
        AppConfig.session = "";
        User.logout();
        User.userId = "";
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DBHandler db() {
        DBHandler db = new DBHandler(app());
        db.onUpgrade();
        return db;
    }

    /** Hands the app one packet of the given type from Asha, shaped as her app posts it. */
    private void fromAsha(String type) throws Exception {
        JSONObject json = new JSONObject();
        String[] pairs = {"userId", ASHA, "name", "Asha", "profilePic", "", "city", "Pune", "country", "India",
                "gender", "Female", "dob", "00/00/0000", "onlineStatus", "Online", "fcmToken", "token-asha",
                "email", "asha@example.com", "mobile", "", "senderId", ASHA, "receiverId", "1",
                "messageType", AppConfig.MESSAGE_TYPE_TEXT, "message", "Hi", "messageTime", "17-12-2026-10-00",
                "refId", "r" + packets, "refSenderId", ASHA, "refSenderFcmToken", "token-asha",
                "refStatus", "1", "channelName", "VMATE_7_1"};
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        Bundle data = new Bundle();
        data.putString("id", ASHA + "2026121710000" + packets++);
        data.putString("type", type);
        data.putString("packetId", "0");
        data.putString("packet", json.toString());
        data.putString("position", String.valueOf(AppConfig.POSITION_LAST));
        Robolectric.buildService(MyFirebaseMessagingService.class).get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posted notification with this title, or null. */
    private static Notification posted(String title) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private static void clearNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] rows = {R.id.textViewNotification, R.id.textViewLanguage, R.id.textViewPrivacySecurity,
                R.id.textViewChangePassword, R.id.textViewInfo};
        Class<?>[] screens = {NotificationSettingsActivity.class, LanguageActivity.class, PrivacyActivity.class,
                ChangePasswordActivity.class, AboutAppActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
        }
    }

    @Test
    public void notificationSwitchesAreStoredAndDecideWhatIsPosted() throws Exception {
        int[] switches = {R.id.switchMessageNotification, R.id.switchLikeNotification,
                R.id.switchHeartsNotification, R.id.switchMissedCallNotification,
                R.id.switchNewMatchesNotification, R.id.switchPromotionalNotification};
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        for (int id : switches) {
            screen.findViewById(id).performClick();
        }
        NotificationSettingsActivity again = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        for (int id : switches) {
            assertFalse(((android.widget.Switch) again.findViewById(id)).isChecked());
        }
        String[] types = {AppConfig.MESSAGE, AppConfig.LIKE, AppConfig.HEART, AppConfig.VIDEO_CALL_START_REQUEST};
        String[] titles = {app().getString(R.string.app_name), app().getString(R.string.new_like),
                app().getString(R.string.new_heart), app().getString(R.string.new_call)};
        for (int i = 0; i < types.length; i++) {
            fromAsha(types[i]);
            assertNull(types[i], posted(titles[i]));
        }
        for (int i = 0; i < types.length; i++) {
            again.findViewById(switches[i]).performClick();
            fromAsha(types[i]);
            assertNotNull(types[i], posted(titles[i]));
        }
    }

    @Test
    public void eachNotificationShowsTheSenderAndOpensItsScreen() throws Exception {
        signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        storeUser("me@example.com", "secret");
        String[] types = {AppConfig.MESSAGE, AppConfig.LIKE, AppConfig.HEART, AppConfig.VIDEO_CALL_START_REQUEST};
        String[] titles = {app().getString(R.string.app_name), app().getString(R.string.new_like),
                app().getString(R.string.new_heart), app().getString(R.string.new_call)};
        Class<?>[] screens = {ChatListActivity.class, ProfileActivity.class, ProfileActivity.class, ProfileActivity.class};
        for (int i = 0; i < types.length; i++) {
            AppConfig.session = "";
            fromAsha(types[i]);
            Notification n = posted(titles[i]);
            assertTrue(types[i], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Asha"));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(FullscreenActivity.class.getName(), tap.getComponent().getClassName());
            FullscreenActivity start = Robolectric.buildActivity(FullscreenActivity.class, tap).setup().get();
            waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals(types[i], screens[i].getName(), next.getComponent().getClassName());
            if (i > 0) {
                assertEquals(ASHA, next.getStringExtra("profileId"));
            }
            assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
            clearNotifications();
        }
    }
}
