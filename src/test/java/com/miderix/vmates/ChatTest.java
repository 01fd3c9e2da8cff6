/*
 * Exercises the chat feature end to end under Robolectric. Three accounts are signed up against
 * the test server, and the app is switched between them by giving each its own database name and
 * FCM token. Posts one device makes are kept by the server under the receiver's token. The tests
 * take those posts and feed them to the messaging service while acting as the receiving device, so
 * messages, delivery, read and profile details travel back and forth as between phones. Helpers
 * query the app's SQLite chat_room table directly to check stored rows and status. The static
 * AppConfig fields these tests change are saved on construction and put back after each test, once
 * background tasks have drained.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.MyFirebaseMessagingService;
import com.miderix.vmates.Utilities.Utility;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Chat between users of one stand-in server; each user has its own database, as on its own device. */
public class ChatTest extends AppTestBase {
    /**
     * FCM tokens Bina and Cy sign up with. The server's queued posts are looked up by token, so
     * each must differ from the others and from MY_TOKEN.
     */
    private static final String B_TOKEN = "token-b";
    private static final String C_TOKEN = "token-c";
    /**
     * Values of static AppConfig settings as they were before this test ran, so restore can undo
     * the changes some tests make to them.
     */
    private final String dbName = AppConfig.DB_NAME;
    private final long maxFree = AppConfig.MAX_FREE_SEND_MESSAGE;
    private final int perHit = AppConfig.RECIPIENT_PER_HIT;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Ids returned by signUp, used as profileId extras and compared with the senderId and
     * receiverId columns of chat_room.
     */
    private String meId;
    private String binaId;
    private String cyId;

    @Before
    public void contacts() throws Exception {
        // Me, Bina and Cy are made anew before every test, and Me becomes a contact of both others
        // in each direction with interested set to 1.
        meId = signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        binaId = signUp("Bina", "bina@example.com", "secret", "Female", B_TOKEN);
        cyId = signUp("Cy", "cy@example.com", "secret", "Female", C_TOKEN);
        for (String friend : new String[]{binaId, cyId}) {
            api.addToContact(form("userId", meId, "friendId", friend, "interested", "1")).execute();
            api.addToContact(form("userId", friend, "friendId", meId, "interested", "1")).execute();
        }
    }

    @After
    public void restore() {
        // Tasks from the test may still write to the database DB_NAME names, so they are drained
        // before the name is switched back.
        finishTasks();
        AppConfig.DB_NAME = dbName;
        AppConfig.MAX_FREE_SEND_MESSAGE = maxFree;
        AppConfig.RECIPIENT_PER_HIT = perHit;
    }

    /** Lets the AsyncTasks queued so far run to their end on the main looper. */
    private static void finishTasks() {
        // The countdown is queued behind every task already on the serial executor, so a zero
        // count means their background work has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // onPostExecute callbacks are posted to the main looper, so idling it after the latch lets
        // them run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the app this user's device (own database and token), logged in through the start screen. */
    private void become(String email, String token) {
        // Draining first keeps the previous user's pending work from landing in the next user's
        // database.
        finishTasks();
        AppConfig.DB_NAME = dbName + email;
        DataProcessor prefs = new DataProcessor(app);
        prefs.setString(prefs.FCMDeviceToken, token);
        storeUser(email, "secret");
        // The start screen finishes once it has handled the stored login, so waiting for
        // isFinishing marks the login as done.
        FullscreenActivity start = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        waitFor(start::isFinishing);
    }

    private ChatActivity openChat(String id, String name, String token) {
        // Only the id, name and FCM token change between calls. The other extras ChatActivity
        // reads are fixed.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("backToProfile", false)
                .putExtra("profileId", id).putExtra("name", name).putExtra("age", "20").putExtra("gender", "Female")
                .putExtra("location", "").putExtra("image", "").putExtra("fcmToken", token).putExtra("onlineStatus", "");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editTextMessage)).setText(text);
        chat.findViewById(R.id.imageButtonSend).performClick();
    }

    /** Sends and waits until the FCM reply has marked the message sent. */
    private static void sendAndWait(ChatActivity chat, String text) {
        // The count is taken before sending, so the wait needs exactly one new item and the newest
        // stored row in sent status.
        int n = list(chat).getAdapter().getItemCount();
        send(chat, text);
        waitFor(() -> list(chat).getAdapter().getItemCount() == n + 1 && last()[1].equals(AppConfig.MESSAGE_SENT));
    }

    /** The newest chat_room row: messageId, status, message. */
    private static String[] last() {
        // Ordering by id descending with LIMIT 1 picks the row inserted last. On an empty table
        // the result is null, so callers read it only after a row exists.
        Cursor c = new DBHandler(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT messageId, status, message FROM chat_room ORDER BY id DESC LIMIT 1", null);
        String[] row = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        return row;
    }

    private static int count(String sql, String... args) {
        // Meant for single-value queries such as COUNT(*). It reads column 0 of the first row. The
        // args bind to the ? placeholders in order.
        Cursor c = new DBHandler(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The drawable beside the time of my bubble at this row. */
    private static int tick(ChatActivity chat, int row) {
        // row is a child index of the RecyclerView, so it counts visible rows. Index 2 of the
        // compound drawables is the end drawable, where the status icon sits.
        TextView date = list(chat).getChildAt(row).findViewById(R.id.textViewDateMe);
        // The resource id the icon was created from, compared with the ic_context_send,
        // ic_context_delivered and ic_context_readed drawables.
        return shadowOf(date.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /** Taps or long-presses a list row as a finger would. */
    private static void touch(RecyclerView list, int index, boolean longPress) {
        View row = list.getChildAt(index);
        // The event lands at the row's centre, so it hits the row even after layout shifts.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the main looper one second while the finger is down lets the long-press
            // timeout fire before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Handlers posted by the click or long click run here, so the popup or next screen exists
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserting visibility first makes a test fail when the menu hides an action, instead of
        // invoking a hidden one.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        // The listener is called with the item as a tap would, bypassing the popup's own view
        // hierarchy.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alertText() {
        // Reads the message of the most recently shown alert, which may belong to an earlier step
        // if no new one was shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posts, such as the next dialog or a database
        // change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has posted this many messages of a type to the token; returns all it took. */
    private List<Map<String, String>> posted(String token, String type, int count) {
        // Each poll's posts are added to one list, so posts of other types taken along are
        // returned too. Callers filter by type where they need one packet.
        List<Map<String, String>> all = new ArrayList<>();
        waitFor(() -> {
            // takeMessages hands back the posts taken off the server's queue. A later call for the
            // same token therefore sees only newer posts.
            all.addAll(server.takeMessages(token));
            return all.stream().filter(m -> type.equals(m.get("type"))).count() >= count;
        });
        return all;
    }

    /** Hands these FCM messages to the app's messaging service, as FCM would. */
    private static void handOver(List<Map<String, String>> messages) {
        // One service instance handles every message in turn, in list order.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        for (Map<String, String> data : messages) {
            Bundle bundle = new Bundle();
            // Each entry becomes a string in the Bundle, from which RemoteMessage exposes it as
            // message data.
            data.forEach(bundle::putString);
            service.onMessageReceived(new RemoteMessage(bundle));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int notifications() {
        // Counts notifications currently posted through this app's NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void sentMessageIsPostedToTheContactAndShownSentWithItsLinks() throws Exception {
        become("me@example.com", MY_TOKEN);
        ChatActivity chat = openChat(binaId, "Bina", B_TOKEN);
        String text = "Call 650-253-0000 or mail bina@example.com";
        send(chat, text);
        // The row is stored as sending before the send's reply arrives. It turns to sent only
        // after waitFor.
        assertEquals(AppConfig.MESSAGE_SENDING, last()[1]);
        waitFor(() -> last()[1].equals(AppConfig.MESSAGE_SENT));
        assertEquals(R.drawable.ic_context_send, tick(chat, 0));

        // Other post types to Bina may be queued too, so the first MESSAGE post is picked out.
        Map<String, String> packet = posted(B_TOKEN, AppConfig.MESSAGE, 1).stream()
                .filter(m -> m.get("type").equals(AppConfig.MESSAGE)).findFirst().get();
        assertEquals(last()[0], packet.get("id"));
        // A short text is posted as a single packet at position 1.
        assertEquals("1", packet.get("position"));
        // The message inside the JSON packet is encoded. Utility.decode has to return the exact
        // text typed.
        assertEquals(text, Utility.decode(new JSONObject(packet.get("packet")).getString("message")));

        TextView bubble = list(chat).getChildAt(0).findViewById(R.id.textViewMessageMe);
        URLSpan[] links = ((Spanned) bubble.getText()).getSpans(0, bubble.length(), URLSpan.class);
        // The phone number and the email address become one URLSpan each, so the bubble must hold
        // two links.
        assertEquals(2, links.length);
    }

    @Test
    public void sentSoundReleasesItsPlayerOnceItHasPlayed() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player reports a 500 ms duration with no preparation delay, so the send sound
        // completes within the one second idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Records the shadow of each MediaPlayer the app creates, to count the players and read
        // their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        become("me@example.com", MY_TOKEN);
        sendAndWait(openChat(binaId, "Bina", B_TOKEN), "hi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, players.size());
        // Reaching END means release was called after playback completed.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void longMessageArrivesWholeAndTheSenderSeesItDeliveredAndRead() throws Exception {
        become("me@example.com", MY_TOKEN);
        ChatActivity mine = openChat(binaId, "Bina", B_TOKEN);
        // 5000 characters is long enough for the text to go as more than one packet. Two MESSAGE
        // posts are awaited below.
        String text = "x".repeat(5000);
        sendAndWait(mine, text);
        String messageId = last()[0];

        become("bina@example.com", B_TOKEN);
        // As Bina, both packets are handed over. The receiver must store them as one row with the
        // sender's messageId and the whole text.
        handOver(posted(B_TOKEN, AppConfig.MESSAGE, 2));
        assertEquals(messageId, last()[0]);
        assertEquals(text, last()[2]);
        // Exactly one notification is expected for the message, not one per packet.
        assertEquals(1, notifications());
        // Bina's device posts a status back to Me on receipt. These are the delivery posts, kept
        // for later.
        List<Map<String, String>> delivered = posted(MY_TOKEN, AppConfig.MESSAGE_STATUS, 1);

        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        waitFor(() -> list(chats).getChildCount() == 1);
        touch(list(chats), 0, false);
        // Tapping the chat row starts a ChatActivity. Building it from that intent marks Bina's
        // stored message as read.
        Robolectric.buildActivity(ChatActivity.class, shadowOf(chats).getNextStartedActivity()).setup();
        assertEquals(AppConfig.MESSAGE_READED, last()[1]);
        // posted has already taken the delivery post off the queue, so this list holds only the
        // later read status.
        List<Map<String, String>> read = posted(MY_TOKEN, AppConfig.MESSAGE_STATUS, 1);

        become("me@example.com", MY_TOKEN);
        // Back on Me's device, statuses are handed over in order, delivered then read. After each,
        // both the row and the tick icon of the still-open chat follow.
        handOver(delivered);
        assertEquals(AppConfig.MESSAGE_DELIVERED, last()[1]);
        assertEquals(R.drawable.ic_context_delivered, tick(mine, 0));
        handOver(read);
        assertEquals(AppConfig.MESSAGE_READED, last()[1]);
        assertEquals(R.drawable.ic_context_readed, tick(mine, 0));
    }

    @Test
    public void contactWithTheDummyTokenGetsTheMessageThroughSaveMessage() throws Exception {
        // Dee registers with the dummy token and is added as Me's contact from Me's side only.
        String deeId = signUp("Dee", "dee@example.com", "secret", "Female", AppConfig.DUMMY_FCM_TOKEN);
        api.addToContact(form("userId", meId, "friendId", deeId, "interested", "1")).execute();
        become("me@example.com", MY_TOKEN);
        send(openChat(deeId, "Dee", AppConfig.DUMMY_FCM_TOKEN), "hi");
        // A message to a dummy-token contact is recorded through the server's save-message call
        // instead of an FCM post.
        waitFor(() -> server.savedMessages().size() == 1);
        assertEquals(deeId, server.savedMessages().get(0).get("receiverId"));
        assertEquals("hi", server.savedMessages().get(0).get("message"));
    }

    @Test
    public void freeUserPastTheLimitIsOfferedVipAndAsVipSendsOn() throws Exception {
        become("me@example.com", MY_TOKEN);
        ChatActivity chat = openChat(binaId, "Bina", B_TOKEN);
        // Fills Me's free allowance for this one recipient, waiting for each message to be marked
        // sent.
        for (int i = 0; i < AppConfig.MAX_FREE_SEND_MESSAGE_PER_RECIPIENT; i++) {
            sendAndWait(chat, "m" + i);
        }
        send(chat, "one more");
        // The item count is the loop's messages only, so the refused send added no item.
        assertEquals(5, list(chat).getAdapter().getItemCount());
        assertEquals(chat.getString(R.string.alert_become_vip_profile), alertText());
        // Accepting the VIP offer opens PackagesActivity with the VIP package type.
        yes();
        Intent packages = shadowOf(chat).getNextStartedActivity();
        assertEquals(PackagesActivity.class.getName(), packages.getComponent().getClassName());
        assertEquals(AppConfig.PACKAGE_VIP, packages.getStringExtra("type"));

        // The order is placed through the api directly. Reopening the chat must pick it up, shown
        // by User.featured turning 1.
        api.addOrder(form("userId", meId, "packageId", "V7", "refId", "r1")).execute();
        ChatActivity again = openChat(binaId, "Bina", B_TOKEN);
        waitFor(() -> User.featured == 1);
        sendAndWait(again, "one more");
        // The message refused before is now stored, making one more item than before.
        assertEquals(6, list(again).getAdapter().getItemCount());
    }

    @Test
    public void overallFreeLimitCountsMessagesToEveryContact() {
        // An overall free limit of one is used up by the message to Bina, so the first message to
        // Cy is refused.
        AppConfig.MAX_FREE_SEND_MESSAGE = 1;
        become("me@example.com", MY_TOKEN);
        sendAndWait(openChat(binaId, "Bina", B_TOKEN), "hi");
        ChatActivity other = openChat(cyId, "Cy", C_TOKEN);
        send(other, "hi");
        // No item is shown in Cy's chat, so the refused message was never added.
        assertEquals(0, list(other).getAdapter().getItemCount());
        assertEquals(other.getString(R.string.alert_become_vip_profile), alertText());
    }

    @Test
    public void chatListShowsNewestFirstWithUnreadMarksAndItsMenuActs() {
        become("bina@example.com", B_TOKEN);
        // Bina's device sends Me a message and Me's device sends one to Cy, so Me has one incoming
        // and one outgoing chat.
        sendAndWait(openChat(meId, "Me", MY_TOKEN), "hi");
        become("me@example.com", MY_TOKEN);
        sendAndWait(openChat(cyId, "Cy", C_TOKEN), "yo");
        deliver(MY_TOKEN);

        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        waitFor(() -> list(chats).getChildCount() == 2);
        // Bina's chat is listed first and marked new. The chat holding only Me's own message has
        // no mark.
        assertEquals("Bina", ((TextView) list(chats).getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        assertEquals(View.VISIBLE, list(chats).getChildAt(0).findViewById(R.id.textViewNew).getVisibility());
        assertEquals(View.GONE, list(chats).getChildAt(1).findViewById(R.id.textViewNew).getVisibility());

        // Each action is reached by its own long press, since choosing an item closes the popup.
        touch(list(chats), 0, true);
        choose(R.id.actionMarkAsReaded);
        assertEquals(View.GONE, list(chats).getChildAt(0).findViewById(R.id.textViewNew).getVisibility());
        touch(list(chats), 0, true);
        choose(R.id.actionMarkAsUnreaded);
        assertEquals(View.VISIBLE, list(chats).getChildAt(0).findViewById(R.id.textViewNew).getVisibility());
        touch(list(chats), 0, true);
        choose(R.id.actionMute);
        // Mute and unmute each ask for confirmation before the flag is stored.
        yes();
        assertEquals(1, new DBHandler(app).getMuteOrUnmute(binaId));
        touch(list(chats), 0, true);
        choose(R.id.actionUnMute);
        yes();
        assertEquals(0, new DBHandler(app).getMuteOrUnmute(binaId));
        touch(list(chats), 0, true);
        choose(R.id.actionDeleteChat);
        yes();
        // Deleting Bina's chat leaves one list item and removes every row Bina sent.
        assertEquals(1, list(chats).getAdapter().getItemCount());
        assertEquals(0, count("SELECT COUNT(*) FROM chat_room WHERE senderId = ?", binaId));
    }

    @Test
    public void blockFromTheChatListIsStoredWhenTheListIsGoneBeforeTheReply() {
        become("me@example.com", MY_TOKEN);
        sendAndWait(openChat(binaId, "Bina", B_TOKEN), "hi");
        ActivityController<ChatListActivity> chats = Robolectric.buildActivity(ChatListActivity.class).setup();
        waitFor(() -> list(chats.get()).getChildCount() == 1);
        touch(list(chats.get()), 0, true);
        choose(R.id.actionBlock);
        // The confirmation and the list's destruction run while the test holds the server's
        // monitor, so that, as the test name says, the screen is gone before the block reply.
        synchronized (server) {
            yes();
            chats.pause().stop().destroy();
        }
        // The dialog count is taken once the screen is gone, to compare after the block is stored.
        int shown = ShadowDialog.getShownDialogs().size();
        // The block is still written to the database though the list that asked for it no longer
        // exists.
        waitFor(() -> new DBHandler(app).getblockedOrUnblocked(binaId) == AppConfig.BLOCKED);
        // A device gives a destroyed screen no window, so no alert may be shown for it.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void messageCanBeCopiedSharedForwardedAndRemoved() {
        become("me@example.com", MY_TOKEN);
        ChatActivity chat = openChat(binaId, "Bina", B_TOKEN);
        sendAndWait(chat, "I'll say hello");
        // The long-press menu is opened from the bubble's layout, not from the row.
        View bubble = list(chat).getChildAt(0).findViewById(R.id.linearLayout);
        assertEquals("I'll say hello", ((TextView) list(chat).getChildAt(0).findViewById(R.id.textViewMessageMe)).getText().toString());

        bubble.performLongClick();
        choose(R.id.actionViewCopy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the plain text on the clipboard as the first clip item.
        assertEquals("I'll say hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        bubble.performLongClick();
        choose(R.id.actionViewShare);
        // Share starts an activity whose EXTRA_TEXT is the plain message.
        assertEquals("I'll say hello", shadowOf(chat).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        bubble.performLongClick();
        choose(R.id.actionViewForward);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageForwardToActivity.class.getName(), forward.getComponent().getClassName());
        // The forward extra carries the apostrophe as the &apos; entity, unlike the shown, copied
        // and shared text.
        assertEquals("I&apos;ll say hello", forward.getStringExtra("message"));
        bubble.performLongClick();
        choose(R.id.actionViewRemove);
        // Remove asks for confirmation, then drops both the list item and the stored row.
        yes();
        assertEquals(0, list(chat).getAdapter().getItemCount());
        assertEquals(0, count("SELECT COUNT(*) FROM chat_room"));
    }

    @Test
    public void chatMenuOpensTheProfileClearsTheChatAndBlocksTheContact() throws Exception {
        become("me@example.com", MY_TOKEN);
        ChatActivity chat = openChat(binaId, "Bina", B_TOKEN);
        sendAndWait(chat, "hello");
        // The overflow button opens a fresh popup each time, so every action is chosen from its
        // own popup.
        chat.findViewById(R.id.imageViewMore).performClick();
        choose(R.id.actionViewProfile);
        assertEquals(ProfileActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        chat.findViewById(R.id.imageViewMore).performClick();
        choose(R.id.actionClearChat);
        yes();
        assertEquals(0, list(chat).getAdapter().getItemCount());

        chat.findViewById(R.id.imageViewMore).performClick();
        choose(R.id.actionBlock);
        yes();
        // After blocking, a second alert reports it. The screen stays open until that alert is
        // accepted.
        waitFor(() -> alertText().equals("Bina has been blocked."));
        assertFalse(chat.isFinishing());
        yes();
        assertTrue(chat.isFinishing());
        assertEquals(AppConfig.BLOCKED, new DBHandler(app).getblockedOrUnblocked(binaId));
        ChatActivity again = openChat(binaId, "Bina", B_TOKEN);
        // Sending to a blocked contact is not carried out. The user is asked to unblock instead.
        send(again, "hi");
        assertEquals(String.format(again.getString(R.string.do_you_want_to_unblock), "Bina"), alertText());
        yes();
        // Accepting the unblock offer changes the stored block status away from BLOCKED.
        waitFor(() -> new DBHandler(app).getblockedOrUnblocked(binaId) != AppConfig.BLOCKED);
    }

    @Test
    public void contactDetailsRefreshAnOpenChat() throws Exception {
        become("me@example.com", MY_TOKEN);
        ChatActivity chat = openChat(binaId, "Bina", B_TOKEN);
        // Opening a chat posts a request for the contact's details to that contact's token.
        List<Map<String, String>> request = posted(B_TOKEN, AppConfig.REQUEST_USER_DETAILS, 1);
        // The name is changed on the server after the request is posted, so Bina's reply can carry
        // the new name.
        api.updateUser(form("userId", binaId, "name", "Bina Rao")).execute();
        become("bina@example.com", B_TOKEN);
        handOver(request);
        List<Map<String, String>> details = posted(MY_TOKEN, AppConfig.RESPONSE_USER_DETAILS, 1);
        become("me@example.com", MY_TOKEN);
        // The reply is handed to Me's device while the first ChatActivity is still open, and its
        // header must show the new name.
        handOver(details);
        TextView header = chat.findViewById(R.id.textViewProfileName);
        waitFor(() -> header.getText().toString().equals("Bina Rao"));
    }

    /** Sends "hello" to Bina and opens the forward screen from the bubble's menu. */
    private MessageForwardToActivity forwardHello() {
        become("me@example.com", MY_TOKEN);
        ChatActivity chat = openChat(binaId, "Bina", B_TOKEN);
        sendAndWait(chat, "hello");
        list(chat).getChildAt(0).findViewById(R.id.linearLayout).performLongClick();
        choose(R.id.actionViewForward);
        return Robolectric.buildActivity(MessageForwardToActivity.class, shadowOf(chat).getNextStartedActivity())
                .setup().get();
    }

    private static boolean chosen(MessageForwardToActivity forward, int row) {
        // The row is built afresh from the adapter, so the marker reflects the adapter's selection
        // state, not a recycled view.
        ListView friends = forward.findViewById(R.id.listView);
        return friends.getAdapter().getView(row, null, friends).findViewById(R.id.imageViewProfileSelected)
                .getVisibility() == View.VISIBLE;
    }

    private static void tapFriend(MessageForwardToActivity forward, int row) {
        ListView friends = forward.findViewById(R.id.listView);
        // Clicks the row position with no view and id 0.
        friends.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardedMessageReachesEveryChosenFriendAndIsStoredInEachChat() throws Exception {
        MessageForwardToActivity forward = forwardHello();
        String helloId = last()[0];
        // The hello posts are discarded, so the FCM posts awaited for Bina later are only the
        // forward.
        server.takeMessages(B_TOKEN);
        tapFriend(forward, 0);
        Menu menu = new MenuBuilder(forward);
        forward.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Filtering by "Cy" leaves one row, so the next tap at row 0 chooses Cy while Bina, chosen
        // before, is filtered out.
        search.setQuery("Cy", false);
        assertEquals(1, ((ListView) forward.findViewById(R.id.listView)).getAdapter().getCount());
        tapFriend(forward, 0);
        search.setQuery("", false);
        // With the query cleared, both rows are still marked, so choices survive the filter.
        assertTrue(chosen(forward, 0) && chosen(forward, 1));
        // Message ids end in the second they are made: forward in a later second than "hello".
        waitFor(() -> !helloId.equals(meId + new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT).format(new Date())));
        forward.findViewById(R.id.fabSend).performClick();
        waitFor(forward::isFinishing);
        assertEquals(forward.getString(R.string.message_forwarded), ShadowToast.getTextOfLatestToast());
        // The forward must be posted as a forwarded-message type to each chosen friend's token.
        List<Map<String, String>> toB = posted(B_TOKEN, AppConfig.FORWARED_MESSAGE, 1);
        posted(C_TOKEN, AppConfig.FORWARED_MESSAGE, 1);
        String id = toB.stream().filter(m -> m.get("type").equals(AppConfig.FORWARED_MESSAGE)).findFirst().get().get("id");
        for (String friend : new String[]{binaId, cyId}) {
            // The sender stores one row per friend, with messageId built as the friend's id
            // followed by the forward id.
            waitFor(() -> count("SELECT COUNT(*) FROM chat_room WHERE messageId = ? AND receiverId = ? AND message = 'hello'",
                    friend + id, friend) == 1);
        }
        // The forward got an id of its own, not the hello's.
        assertFalse(id.equals(helloId));

        become("bina@example.com", B_TOKEN);
        handOver(toB);
        // Bina's device stores the forward with its own id put before the same posted id.
        assertEquals(binaId + id, last()[0]);
        assertEquals("hello", last()[2]);
    }

    @Test
    public void forwardIsStoredOnlyInTheChatsOfFriendsItReached() throws Exception {
        // Cy's token is blanked on the server, so the forward can't be posted to Cy.
        api.updateFirebaseToken(form("userId", cyId, "fcmToken", "")).execute();
        MessageForwardToActivity forward = forwardHello();
        tapFriend(forward, 0);
        tapFriend(forward, 1);
        forward.findViewById(R.id.fabSend).performClick();
        waitFor(forward::isFinishing);
        // Bina's two rows are the hello and the forward. Cy gets none because the forward never
        // reached Cy.
        assertEquals(2, count("SELECT COUNT(*) FROM chat_room WHERE receiverId = ?", binaId));
        assertEquals(0, count("SELECT COUNT(*) FROM chat_room WHERE receiverId = ?", cyId));
    }

    @Test
    public void atTheForwardLimitAChosenFriendCanBeUnchosenButNoOtherChosen() {
        // With one recipient allowed per send, choosing a second friend is refused.
        AppConfig.RECIPIENT_PER_HIT = 1;
        MessageForwardToActivity forward = forwardHello();
        tapFriend(forward, 0);
        tapFriend(forward, 1);
        // The alert names the limit, formatted from RECIPIENT_PER_HIT.
        assertEquals(String.format(forward.getString(R.string.alert_max_recipient_limit), "1"), alertText());
        assertFalse(chosen(forward, 1));
        assertTrue(chosen(forward, 0));
        tapFriend(forward, 0);
        // Unchoosing the friend already chosen is still allowed at the limit.
        assertFalse(chosen(forward, 0));
    }

    @Test
    public void blockedFriendIsOfferedUnblockInsteadOfBeingChosen() throws Exception {
        // Cy is blocked on the server before the forward screen loads its friends.
        api.blockOrUnblock(form("userId", meId, "friendId", cyId)).execute();
        MessageForwardToActivity forward = forwardHello();
        // A tap on the blocked friend offers an unblock instead of choosing.
        tapFriend(forward, 1);
        assertFalse(chosen(forward, 1));
        yes();
        waitFor(() -> new DBHandler(app).getblockedOrUnblocked(cyId) != AppConfig.BLOCKED);
        // Once the stored status is no longer BLOCKED, a tap chooses Cy.
        tapFriend(forward, 1);
        assertTrue(chosen(forward, 1));
    }

    /** What Me's device posts to Bina for one message. */
    private List<Map<String, String>> helloToBina() {
        become("me@example.com", MY_TOKEN);
        sendAndWait(openChat(binaId, "Bina", B_TOKEN), "hello");
        // The list returned may include posts of other types sent along with the message.
        return posted(B_TOKEN, AppConfig.MESSAGE, 1);
    }

    @Test
    public void anOpenChatShowsANewMessageOnceAndARepeatedIdIsDropped() {
        List<Map<String, String>> packets = helloToBina();
        become("bina@example.com", B_TOKEN);
        ChatActivity chat = openChat(meId, "Me", MY_TOKEN);
        // The same packets are handed over twice. The repeated message id must add neither a list
        // item nor a row.
        handOver(packets);
        handOver(packets);
        assertEquals(1, list(chat).getAdapter().getItemCount());
        assertEquals(1, count("SELECT COUNT(*) FROM chat_room"));
    }

    @Test
    public void senderWhosePictureFailsToLoadIsNotifiedWithTheDefaultIcon() {
        become("me@example.com", MY_TOKEN);
        // Port 1 on the loopback address refuses connections, so loading the sender's picture
        // fails.
        User.profilePic = "http://127.0.0.1:1/me.png";
        sendAndWait(openChat(binaId, "Bina", B_TOKEN), "hello");
        List<Map<String, String>> packets = posted(B_TOKEN, AppConfig.MESSAGE, 1);
        become("bina@example.com", B_TOKEN);
        handOver(packets);
        // The notification is still posted, with the default icon.
        waitFor(() -> notifications() == 1);
    }

    @Test
    public void mutedChatNotificationsOffAndBlockedSenderPostNoNotification() {
        List<Map<String, String>> packets = helloToBina();
        become("bina@example.com", B_TOKEN);
        DBHandler db = new DBHandler(app);
        // A muted sender's message is still stored but posts no notification.
        db.mute(meId);
        handOver(packets);
        assertEquals(1, count("SELECT COUNT(*) FROM chat_room"));
        assertEquals(0, notifications());

        // Logging in as Bina again before each case drains the previous case's tasks.
        become("bina@example.com", B_TOKEN);
        db.unmute(meId);
        DataProcessor prefs = new DataProcessor(app);
        // With message notifications turned off in the preferences, none is posted.
        prefs.setBoolean(prefs.NotificationMessage, false);
        handOver(packets);
        assertEquals(0, notifications());

        become("bina@example.com", B_TOKEN);
        prefs.setBoolean(prefs.NotificationMessage, true);
        Profile me = new Profile();
        me.profileId = meId;
        db.blockOrUnblock(me, AppConfig.BLOCKED);
        // Deleting Me's chat clears the first case's row, so the zero count shows a blocked
        // sender's message is not stored at all.
        db.deleteChat(app, meId);
        handOver(packets);
        assertEquals(0, count("SELECT COUNT(*) FROM chat_room"));
        assertEquals(0, notifications());
    }

    @Test
    public void refusedOrUnreachableSendIsMarkedFailed() {
        become("me@example.com", MY_TOKEN);
        // The contact id "99" has no account, and its token is empty. Its send ends as failed
        // without an alert.
        ChatActivity chat = openChat("99", "Nobody", "");
        send(chat, "hi");
        waitFor(() -> last()[1].equals(AppConfig.MESSAGE_SENDING_FAILED));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // FCM posts go to a port that refuses connections, so the send can't be made at all.
        AppConfig.FCM_SERVER_URL = "http://127.0.0.1:1/fcm/send";
        ChatActivity offline = openChat(binaId, "Bina", B_TOKEN);
        send(offline, "hi");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An unreachable FCM server shows the sending-failed alert and marks the row failed.
        assertEquals(offline.getString(R.string.alert_message_sending_failed), alertText());
        assertEquals(AppConfig.MESSAGE_SENDING_FAILED, last()[1]);
    }
}
