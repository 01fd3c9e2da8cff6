/*
 * Drives the settings screens and the push-message path in Robolectric, then checks what they
 * change: stored preferences, the local database, posted notifications and scheduled alarms. Each
 * test builds activities with setup(), clicks views, and reads the next started intent or the
 * shadowed system services. Incoming pushes go through fromAsha, which feeds
 * MyFirebaseMessagingService one packet and idles the main looper so that posted work has run
 * before any assert. AppConfig.session is cleared before and after every test, and the user is
 * logged out afterwards, so session state does not leak from one test into the next.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings, privacy, notifications and the background job that marks a killed app offline. */
public class SettingsTest extends AppTestBase {
    /**
     * Id of the single remote sender that every pushed packet uses; it equals the profileId that
     * asha() builds, so packets and stored contacts refer to the same person.
     */
    private static final String ASHA = "7";
    /**
     * Counts packets sent by this test instance so that each packet gets its own id and refId: the
     * first call gives refId "r0", the next "r1".
     */
    private int packets;

    @Before
    public void noSession() {
        // Each test starts with an empty session; the killed-app test shows the alarm marks the
        // user offline only while the session is empty.
        AppConfig.session = "";
    }

    @After
    public void resetUser() {
        AppConfig.session = "";
        // Logging out alone is not relied on to clear the id, so userId is also emptied
        // explicitly.
        User.logout();
        User.userId = "";
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DBHandler db() {
        // Returns a new handle on every call, and onUpgrade runs on each one before use; the tests
        // call db() again for every query.
        DBHandler db = new DBHandler(app());
        db.onUpgrade();
        return db;
    }

    /** Hands the app one packet of the given type from Asha, shaped as her app posts it. */
    private void fromAsha(String type) throws Exception {
        JSONObject json = new JSONObject();
        // Flat key/value list read two at a time by the loop below, so it must have an even length
        // or pairs[i + 1] runs past the end.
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
        // refId above and this id read the same counter value, because the post-increment happens
        // only here; the id ends in that counter.
        data.putString("id", ASHA + "2026121710000" + packets++);
        data.putString("type", type);
        data.putString("packetId", "0");
        data.putString("packet", json.toString());
        data.putString("position", String.valueOf(AppConfig.POSITION_LAST));
        // A new service instance handles each packet, and the RemoteMessage is built straight from
        // the Bundle.
        Robolectric.buildService(MyFirebaseMessagingService.class).get().onMessageReceived(new RemoteMessage(data));
        // Runs the work the service posted to the main thread before the caller inspects
        // notifications or the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posted notification with this title, or null. */
    private static Notification posted(String title) {
        // The title goes through String.valueOf, so a notification without a title compares as
        // "null" and does not match; the first match wins.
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
        // rows and screens are parallel arrays: index i pairs a settings row with the activity it
        // must start.
        int[] rows = {R.id.textViewNotification, R.id.textViewLanguage, R.id.textViewPrivacySecurity,
                R.id.textViewChangePassword, R.id.textViewInfo};
        Class<?>[] screens = {NotificationSettingsActivity.class, LanguageActivity.class, PrivacyActivity.class,
                ChangePasswordActivity.class, AboutAppActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Also launches each target with the exact intent it received, so a screen that fails
            // to start from that intent fails the test.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }
    }

    @Test
    public void notificationSwitchesAreStoredAndDecideWhatIsPosted() throws Exception {
        // The first four switches line up by index with types and titles below; the last two are
        // only checked for being saved.
        int[] switches = {R.id.switchMessageNotification, R.id.switchLikeNotification,
                R.id.switchHeartsNotification, R.id.switchMissedCallNotification,
                R.id.switchNewMatchesNotification, R.id.switchPromotionalNotification};
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        for (int id : switches) {
            // One click must leave each switch unchecked after a reload, so each one starts
            // checked.
            screen.findViewById(id).performClick();
        }
        // A second instance reads the stored values back, which shows the clicks were saved and
        // not only displayed.
        NotificationSettingsActivity again = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        for (int id : switches) {
            assertFalse(((Switch) again.findViewById(id)).isChecked());
        }
        String[] types = {AppConfig.MESSAGE, AppConfig.LIKE, AppConfig.HEART, AppConfig.VIDEO_CALL_START_REQUEST};
        String[] titles = {app().getString(R.string.app_name), app().getString(R.string.new_like),
                app().getString(R.string.new_heart), app().getString(R.string.new_call)};
        for (int i = 0; i < types.length; i++) {
            fromAsha(types[i]);
            // With every switch off, no notification with the matching title appears.
            assertNull(types[i], posted(titles[i]));
        }
        for (int i = 0; i < types.length; i++) {
            // Turning one switch back on is enough for its type to post again.
            again.findViewById(switches[i]).performClick();
            fromAsha(types[i]);
            assertNotNull(types[i], posted(titles[i]));
        }
    }

    @Test
    public void eachNotificationShowsTheSenderAndOpensItsScreen() throws Exception {
        // Registers and stores a logged-in user, so tapping a notification leads through the start
        // screen to the target screens.
        signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        storeUser("me@example.com", "secret");
        String[] types = {AppConfig.MESSAGE, AppConfig.LIKE, AppConfig.HEART, AppConfig.VIDEO_CALL_START_REQUEST};
        String[] titles = {app().getString(R.string.app_name), app().getString(R.string.new_like),
                app().getString(R.string.new_heart), app().getString(R.string.new_call)};
        // A message tap leads to the chat list, while like, heart and call taps lead to ASHA's
        // profile; that is why profileId is checked only from i = 1.
        Class<?>[] screens = {ChatListActivity.class, ProfileActivity.class, ProfileActivity.class, ProfileActivity.class};
        for (int i = 0; i < types.length; i++) {
            // Reset on every pass so each push meets the same empty session as the first.
            AppConfig.session = "";
            fromAsha(types[i]);
            Notification n = posted(titles[i]);
            assertTrue(types[i], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Asha"));
            // The saved intent shows where a tap would go without sending the PendingIntent.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(FullscreenActivity.class.getName(), tap.getComponent().getClassName());
            FullscreenActivity start = Robolectric.buildActivity(FullscreenActivity.class, tap).setup().get();
            // The start screen moves on asynchronously, so the test polls until it has started
            // something.
            waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals(types[i], screens[i].getName(), next.getComponent().getClassName());
            if (i > 0) {
                assertEquals(ASHA, next.getStringExtra("profileId"));
            }
            // After the target screen, the start screen also starts MainActivity, which is read as
            // the second started intent.
            assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
            clearNotifications();
        }
    }

    /**
     * Minimal profile whose id and token match the packets fromAsha sends.
     */
    private static Profile asha() {
        Profile asha = new Profile();
        asha.profileId = ASHA;
        asha.name = "Asha";
        asha.fcmToken = "token-asha";
        asha.status = "1";
        return asha;
    }

    /** Picks a row of PrivacyActivity's "who can call me" chooser. */
    private static void whoCanCallMe(PrivacyActivity screen, int row) {
        // Opens the chooser; the title check makes sure the latest dialog is this chooser and not
        // some other dialog.
        screen.findViewById(R.id.linearLayoutCall).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(screen.getString(R.string.privacy_call), title.getText().toString());
        // Picks by position. The test below shows row 2 means nobody, row 1 accepts a call only
        // once the sender is a contact, and row 0 accepts everyone.
        dialog.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void privacyShowsBlockedCountAndWhoCanCallMeDecidesIncomingCalls() throws Exception {
        ActivityController<PrivacyActivity> controller =
                Robolectric.buildActivity(PrivacyActivity.class).setup();
        PrivacyActivity screen = controller.get();
        TextView call = screen.findViewById(R.id.textViewCall);
        // Defaults: everybody may call, and the blocked count is zero.
        assertEquals(AppConfig.EVERYBODY, call.getText().toString());
        assertEquals("0", ((TextView) screen.findViewById(R.id.textViewBlocked)).getText().toString());

        whoCanCallMe(screen, 2);
        assertEquals(AppConfig.NOBODY, call.getText().toString());
        DataProcessor prefs = new DataProcessor(app());
        // The choice is saved under WhoCanCallMe in preferences as well as shown on screen.
        assertEquals(AppConfig.NOBODY, prefs.getString(prefs.WhoCanCallMe, ""));
        fromAsha(AppConfig.VIDEO_CALL_START_REQUEST);
        // An empty call history means the request was refused.
        assertTrue(db().getCallHistory().isEmpty());

        whoCanCallMe(screen, 1);
        fromAsha(AppConfig.VIDEO_CALL_START_REQUEST);
        assertTrue(db().getCallHistory().isEmpty());
        // Under row 1 the same request is refused until ASHA is added as a contact, and then it is
        // recorded.
        db().addToContact(app(), asha(), false);
        fromAsha(AppConfig.VIDEO_CALL_START_REQUEST);
        assertEquals(1, db().getCallHistory().size());

        whoCanCallMe(screen, 0);
        // Even with everybody allowed, a blocked sender's call is not recorded, so the history
        // stays at one entry.
        db().blockOrUnblock(asha(), AppConfig.BLOCKED);
        // Pausing and resuming makes the screen recount blocked users, which now gives 1.
        controller.pause().resume();
        assertEquals("1", ((TextView) screen.findViewById(R.id.textViewBlocked)).getText().toString());
        fromAsha(AppConfig.VIDEO_CALL_START_REQUEST);
        assertEquals(1, db().getCallHistory().size());
    }

    @Test
    public void languageListsTheAppsLanguagesAndAboutOpensTheTerms() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        ListView list = language.findViewById(R.id.listView);
        // Exactly one language row, English, and its image view is visible.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("English", ((TextView) row.findViewById(R.id.textViewItem)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView).getVisibility());
        // Choosing the row closes the screen.
        list.performItemClick(row, 0, 0);
        assertTrue(language.isFinishing());

        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        about.findViewById(R.id.textViewTermsOfService).performClick();
        // The terms and privacy rows open URLs built by appending a page name to
        // AppConfig.PUBLIC_URL.
        assertEquals(AppConfig.PUBLIC_URL + "TermsConditions.html", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        assertEquals(AppConfig.PUBLIC_URL + "PrivacyPolicy.html", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void killedAppMarksTheStoredUserOfflineAndTellsContacts() throws Exception {
        // The stored user starts online and ASHA is a contact, so there is someone to notify when
        // the status changes.
        UserData me = new UserData();
        me.userId = "1";
        me.name = "Me";
        me.onlineStatus = AppConfig.STATUS_ONLINE;
        db().insertUser(me);
        db().addToContact(app(), asha(), false);
        AppKillService service = Robolectric.buildService(AppKillService.class).create().get();
        // Removing the task schedules an alarm whose PendingIntent targets MyAlarmReceiver; the
        // test fires it by hand twice.
        service.onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        PendingIntent tick = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(MyAlarmReceiver.class.getName(), shadowOf(tick).getSavedIntent().getComponent().getClassName());

        // A session equal to the package name makes a tick leave the user online.
        AppConfig.session = app().getPackageName();
        tick.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConfig.STATUS_ONLINE, db().getUserData().onlineStatus);

        // With an empty session, the tick marks the stored user offline and sends
        // RESPONSE_USER_DETAILS with offline status to the contact's token.
        AppConfig.session = "";
        tick.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppConfig.STATUS_OFFLINE, db().getUserData().onlineStatus);
        List<Map<String, String>> told = new ArrayList<>();
        // addAll returns true only when it added something, so the wait polls until at least one
        // message for that token has arrived.
        waitFor(() -> told.addAll(server.takeMessages("token-asha")));
        assertEquals(AppConfig.RESPONSE_USER_DETAILS, told.get(0).get("type"));
        assertEquals(AppConfig.STATUS_OFFLINE, new JSONObject(told.get(0).get("packet")).getString("onlineStatus"));
    }
}
