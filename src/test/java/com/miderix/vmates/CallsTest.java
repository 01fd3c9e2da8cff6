/*
 * Drives the app's video-call screens under Robolectric against the local server that AppTestBase
 * starts. Each test signs up the device user and a peer, then plays the peer's side by handing FCM
 * messages straight to the messaging service and reading the app's posts to the peer's token back
 * from the server. Outgoing calls go from ProfileActivity or the history details to
 * VideoCallActivity, which rings and, on the peer's answer, opens VideoCallViewActivity; incoming
 * calls reach MainActivity, which opens VideoCallRequestActivity. Tests share static state in User
 * and AppConfig, set afresh in signIn, plus the call history in DBHandler. Ring, wait and
 * per-minute timers are fired by advancing the paused main looper with idleFor.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.miderix.vmates.Class.CallHistory;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.MyFirebaseMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Placing, receiving and holding video calls, and the call history. */
public class CallsTest extends AppTestBase {
    /**
     * The server keeps the app's FCM posts to the peer under this token, which is where posted and
     * takeMessages read them back.
     */
    private static final String PEER_TOKEN = "token-asha";
    /**
     * channelIn names a call the peer places to the device user: the prefix, then the peer's id,
     * "_" and the device user's id; a call the device user places reverses the two ids, as the
     * first test asserts.
     */
    private String me, peer, channelIn;
    private DBHandler db;

    /**
     * JUnit runs this after AppTestBase.startServer, so the server and the device's FCM token
     * already exist when both users sign up.
     */
    @Before
    public void signIn() throws Exception {
        me = signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        peer = signUp("Asha", "asha@example.com", "secret", "Female", PEER_TOKEN);
        storeUser("me@example.com", "secret");
        User.userId = me;
        User.name = "Me";
        // Exactly one minute's worth of coins, so a call may start; coin tests lower or raise the
        // balance from here.
        User.coins = AppConfig.COINS_PER_MINUTE_VIDEO_CALL;
        // A non-empty session counts as signed in; callWhileSignedOutPostsAMissedCallNotification
        // clears it.
        AppConfig.session = "session";
        AppConfig.token = MY_TOKEN;
        // isInCall is static, so it is reset here and each test starts outside a call whatever the
        // previous one left.
        AppConfig.isInCall = false;
        channelIn = AppConfig.VIDEO_CALL_CHANNEL_NAME + peer + "_" + me;
        db = new DBHandler(RuntimeEnvironment.getApplication());
        // With these granted the call screens skip their permission request;
        // interruptedPermissionRequestEndsEitherCallScreen denies the camera again to force it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The extras the profile and call screens read for the peer; the in-call screen also needs
     * channelName and callToken, which callers add.
     */
    private Intent peerExtras(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("profileId", peer).putExtra("name", "Asha")
                .putExtra("age", "25").putExtra("gender", "Female").putExtra("location", "Pune, India")
                .putExtra("fcmToken", PEER_TOKEN).putExtra("onlineStatus", "Online");
    }

    /** The ringing screen as MainActivity opens it for the peer's call. */
    private Intent ringingIntent() {
        // Carries channelIn, so any answer the ringing screen posts names the incoming channel.
        return new Intent(RuntimeEnvironment.getApplication(), VideoCallRequestActivity.class).putExtra("userId", peer)
                .putExtra("name", "Asha").putExtra("fcmToken", PEER_TOKEN).putExtra("channelName", channelIn);
    }

    /** Hands the app one FCM message from the peer. */
    private void fromPeer(String... pairs) {
        Bundle bundle = new Bundle();
        // Each message gets an id built from the peer's id and the current SystemClock time.
        bundle.putString("id", peer + SystemClock.elapsedRealtime());
        // Arguments alternate key and value, e.g. ("type", t, "json", j) gives two entries; an odd
        // count fails at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        // A fresh service handles each message; the idle then runs what it posted to the main
        // thread, such as starting or finishing a screen, so assertions right after see the
        // result.
        Robolectric.buildService(MyFirebaseMessagingService.class).get().onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(String channel, String type, String status) throws Exception {
        // One helper for both replies the peer sends: VIDEO_CALL_RESPONSE with an answered,
        // rejected or busy status, and VIDEO_CALL_END_REQUEST with CALL_STOPPED.
        fromPeer("type", type, "json", new JSONObject().put("userId", peer).put("channelName", channel)
                .put("status", status).toString());
    }

    /** The peer's call request, as VideoCallActivity sends it: one packet, last position. */
    private void incomingCall() throws Exception {
        String json = new JSONObject().put("userId", peer).put("name", "Asha").put("profilePic", "").put("city", "Pune")
                .put("country", "India").put("gender", "Female").put("dob", "00/00/0000").put("onlineStatus", "Online")
                .put("channelName", channelIn).put("fcmToken", PEER_TOKEN).toString();
        fromPeer("type", AppConfig.VIDEO_CALL_START_REQUEST, "packetId", "0", "packet", json, "position", "1");
    }

    /** The app's FCM posts of this type to the peer, once the AsyncTasks queued so far have run. */
    private List<Map<String, String>> posted(String type) throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in the order given, so this latch opens only
        // after every AsyncTask queued earlier has finished and its request has reached the
        // server; the test fails after ten seconds otherwise.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        // Runs the main-thread callbacks those tasks posted when they finished.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, String>> got = new ArrayList<>();
        // takeMessages empties the server's queue for the token, so messages of other types are
        // dropped here and each call sees only posts made since the previous one.
        server.takeMessages(PEER_TOKEN).stream().filter(m -> type.equals(m.get("type"))).forEach(got::add);
        return got;
    }

    private static String status(Map<String, String> message) throws Exception {
        // The status sits in the JSON string under "json"; a message without it throws
        // JSONException.
        return new JSONObject(message.get("json")).getString("status");
    }

    private Intent started(Activity activity) {
        // The start may wait on a server round trip off the main thread, so this polls for up to
        // ten seconds; peek leaves the intent queued and the get below removes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private CallHistory lastCall() {
        // Index 0 is the newest entry, as the history test shows, and an empty history throws
        // here.
        return db.getCallHistory().get(0);
    }

    @Test
    public void callFromProfileRingsAndAnswerOpensTheCallView() throws Exception {
        // The profile's call button must open VideoCallActivity, which on creation logs an
        // OUTGOING_CALL and sends the start request to the peer.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, peerExtras(ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.buttonCall).performClick();
        Intent call = started(profile);
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());

        VideoCallActivity ringing = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
        assertEquals(AppConfig.OUTGOING_CALL, lastCall().status);
        Map<String, String> request = posted(AppConfig.VIDEO_CALL_START_REQUEST).get(0);
        // The channel is read from the packet the app sent, so the answer below names the channel
        // the app is waiting on.
        String channel = new JSONObject(request.get("packet")).getString("channelName");
        assertEquals(AppConfig.VIDEO_CALL_CHANNEL_NAME + me + "_" + peer, channel);

        // The peer answers; the ringing screen must then open the call view marked outGoing and
        // finish itself.
        answer(channel, AppConfig.VIDEO_CALL_RESPONSE, AppConfig.CALL_ANSWERED);
        Intent view = started(ringing);
        assertEquals(VideoCallViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("outGoing", false));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void callAndChatFromHistoryNeedCoinsAndAnUnblockedContact() throws Exception {
        // The details screen is opened from this entry through infoIntent, which reads the newest
        // history row.
        db.saveToCallHistory(RuntimeEnvironment.getApplication(), profile(), AppConfig.VIDEO_CALL, AppConfig.MISSED_CALL, channelIn, "1");
        CallHistoryInfoActivity info = Robolectric.buildActivity(CallHistoryInfoActivity.class, infoIntent()).setup().get();
        // With one minute's coins and no block, call and chat each open their screen.
        shadowOf(info).clickMenuItem(R.id.action_call);
        assertEquals(VideoCallActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        shadowOf(info).clickMenuItem(R.id.action_chat);
        assertEquals(ChatActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // One coin short of a minute sends the call button to PackagesActivity with the video-call
        // package type instead.
        User.coins = AppConfig.COINS_PER_MINUTE_VIDEO_CALL - 1;
        shadowOf(info).clickMenuItem(R.id.action_call);
        Intent packages = shadowOf(info).getNextStartedActivity();
        assertEquals(PackagesActivity.class.getName(), packages.getComponent().getClassName());
        assertEquals(AppConfig.PACKAGE_VIDEO_CALL, packages.getStringExtra("type"));

        // Once the peer is blocked both actions stop at a dialog; the earlier intents were already
        // consumed, so null proves neither blocked action started a screen.
        db.blockOrUnblock(profile(), AppConfig.BLOCKED);
        shadowOf(info).clickMenuItem(R.id.action_call);
        assertEquals("Unblock Asha to continue.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(info).clickMenuItem(R.id.action_chat);
        assertEquals("Unblock Asha to send a message.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void rejectedAndBusyEndTheCallWithTheirMessages() throws Exception {
        // Each row pairs the status the peer answers with the toast the caller must see; every
        // case gets its own calling screen.
        String[][] cases = {{AppConfig.CALL_REJECTED, "Call declined"}, {AppConfig.CALL_BUSY, "Asha is in another call."}};
        for (String[] c : cases) {
            VideoCallActivity ringing = Robolectric.buildActivity(VideoCallActivity.class, peerExtras(VideoCallActivity.class)).setup().get();
            answer(AppConfig.VIDEO_CALL_CHANNEL_NAME + me + "_" + peer, AppConfig.VIDEO_CALL_RESPONSE, c[0]);
            assertTrue(ringing.isFinishing());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(ringing).getNextStartedActivity());
        }
    }

    @Test
    public void unansweredCallEndsOnceAfterTheWaitingTime() {
        VideoCallActivity ringing = Robolectric.buildActivity(VideoCallActivity.class, peerExtras(VideoCallActivity.class)).setup().get();
        // idleFor moves the looper clock: one second before the waiting time the screen is open,
        // two seconds later it has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.CALL_REQUEST_WAITING_TIME - 1000));
        assertFalse(ringing.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ringing.isFinishing());
        // A single toast shows the timeout was handled once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Not answered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interruptedPermissionRequestEndsEitherCallScreen() throws Exception {
        // The denied camera makes the screen ask again; empty result arrays are what an
        // interrupted request returns.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        VideoCallActivity calling = Robolectric.buildActivity(VideoCallActivity.class, peerExtras(VideoCallActivity.class)).setup().get();
        // The result reuses the request code the activity asked with, so its handler treats it as
        // its own request.
        calling.onRequestPermissionsResult(shadowOf(calling).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(calling.isFinishing());

        VideoCallRequestActivity ringing = Robolectric.buildActivity(VideoCallRequestActivity.class, ringingIntent()).setup().get();
        ringing.onRequestPermissionsResult(shadowOf(ringing).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // The calling screen just finishes, while the ringing screen must also tell the peer the
        // call was rejected.
        assertEquals(AppConfig.CALL_REJECTED, status(posted(AppConfig.VIDEO_CALL_RESPONSE).get(0)));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void cancelTellsThePeer() throws Exception {
        VideoCallActivity ringing = Robolectric.buildActivity(VideoCallActivity.class, peerExtras(VideoCallActivity.class)).setup().get();
        // Drains the start request's task and takes its post off the server, so the count below
        // covers only the cancel.
        posted(AppConfig.VIDEO_CALL_START_REQUEST);
        ringing.findViewById(R.id.buttonCancel).performClick();
        assertEquals(1, posted(AppConfig.VIDEO_CALL_TERMINATED_REQUEST).size());
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void incomingCallRingsOverHomeAndAcceptOpensTheCallView() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        incomingCall();
        // The call is logged as missed as soon as it arrives; answering later turns the same entry
        // into INCOMING_CALL.
        assertEquals(AppConfig.MISSED_CALL, lastCall().status);
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoCallRequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(channelIn, request.getStringExtra("channelName"));

        // Builds the ringing screen from the very intent MainActivity started.
        VideoCallRequestActivity ringing = Robolectric.buildActivity(VideoCallRequestActivity.class, request).setup().get();
        ringing.findViewById(R.id.buttonAnswer).performClick();
        assertEquals(AppConfig.CALL_ANSWERED, status(posted(AppConfig.VIDEO_CALL_RESPONSE).get(0)));
        Intent view = started(ringing);
        assertEquals(VideoCallViewActivity.class.getName(), view.getComponent().getClassName());
        // Defaults to true, so the assertion fails if the extra is missing.
        assertFalse(view.getBooleanExtra("outGoing", true));
        assertEquals(AppConfig.INCOMING_CALL, lastCall().status);
    }

    @Test
    public void rejectOrRingTimeoutAnswersRejectedOnce() throws Exception {
        incomingCall();
        // Rejecting by button and letting the ring time run out must each post exactly one
        // CALL_REJECTED.
        ActivityController<VideoCallRequestActivity> rejected = Robolectric.buildActivity(VideoCallRequestActivity.class, ringingIntent()).setup();
        rejected.get().findViewById(R.id.buttonReject).performClick();
        assertEquals(AppConfig.CALL_REJECTED, status(posted(AppConfig.VIDEO_CALL_RESPONSE).get(0)));
        assertTrue(rejected.get().isFinishing());
        assertNull(shadowOf(rejected.get()).getNextStartedActivity());
        // Destroying the first screen leaves only the second ringing during the wait below, whose
        // answers must then number exactly one.
        rejected.destroy();

        Robolectric.buildActivity(VideoCallRequestActivity.class, ringingIntent()).setup();
        // One second past the ringing time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.CALL_REQUEST_RINGING_TIME + 1000));
        List<Map<String, String>> answers = posted(AppConfig.VIDEO_CALL_RESPONSE);
        assertEquals(1, answers.size());
        assertEquals(AppConfig.CALL_REJECTED, status(answers.get(0)));
    }

    @Test
    public void callDuringACallAnswersBusy() throws Exception {
        // The call view opened while the ringing screen exists puts the app in a call; a new
        // request from the peer must then be answered busy on the incoming channel.
        ActivityController<VideoCallRequestActivity> ringing = Robolectric.buildActivity(VideoCallRequestActivity.class, ringingIntent()).setup();
        Robolectric.buildActivity(VideoCallViewActivity.class, peerExtras(VideoCallViewActivity.class)
                .putExtra("channelName", channelIn).putExtra("callToken", "9")).setup();
        ringing.destroy();
        incomingCall();
        Map<String, String> answer = posted(AppConfig.VIDEO_CALL_RESPONSE).get(0);
        assertEquals(AppConfig.CALL_BUSY, status(answer));
        assertEquals(channelIn, new JSONObject(answer.get("json")).getString("channelName"));
    }

    @Test
    public void callWhileSignedOutPostsAMissedCallNotification() throws Exception {
        // Signed out, the incoming call must raise one notification and still be logged as missed.
        AppConfig.session = "";
        incomingCall();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(AppConfig.MISSED_CALL, lastCall().status);
    }

    @Test
    public void whoCanCallMeAndBlockRefuseCalls() throws Exception {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Picks rows 2 and then 1 of the who-can-call dialog; with either in force the peer's call
        // leaves no history entry.
        for (int choice = 2; choice >= 1; choice--) {
            privacy.findViewById(R.id.linearLayoutCall).performClick();
            // This dialog is the androidx AlertDialog, which ShadowAlertDialog does not track,
            // hence getLatestDialog and the cast.
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            // performItemClick(view, position, id) selects that row as a tap would.
            dialog.getListView().performItemClick(null, choice, choice);
            shadowOf(Looper.getMainLooper()).idle();
            incomingCall();
            assertTrue(db.getCallHistory().isEmpty());
        }
        // With row 1 still chosen, recording the peer as unblocked lets the next call through and
        // log one entry.
        db.blockOrUnblock(profile(), AppConfig.UNBLOCKED);
        incomingCall();
        assertEquals(1, db.getCallHistory().size());

        privacy.findViewById(R.id.linearLayoutCall).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // With row 0 chosen and the peer blocked, the call is refused: the history stays at one,
        // and the app posted nothing to the peer in the whole test, refusals included.
        db.blockOrUnblock(profile(), AppConfig.BLOCKED);
        incomingCall();
        assertEquals(1, db.getCallHistory().size());
        assertTrue(server.takeMessages(PEER_TOKEN).isEmpty());
    }

    /** The caller's in-call screen, its call already in the history as VideoCallActivity leaves it. */
    private VideoCallViewActivity outgoingCall(String callToken) {
        String channel = AppConfig.VIDEO_CALL_CHANNEL_NAME + me + "_" + peer;
        // The call token doubles as the history entry's token, so tests telling calls apart use
        // distinct tokens such as "7" and "8".
        db.saveToCallHistory(RuntimeEnvironment.getApplication(), profile(), AppConfig.VIDEO_CALL, AppConfig.OUTGOING_CALL, channel, callToken);
        return Robolectric.buildActivity(VideoCallViewActivity.class, peerExtras(VideoCallViewActivity.class)
                .putExtra("channelName", channel).putExtra("callToken", callToken).putExtra("outGoing", true)).setup().get();
    }

    @Test
    public void callViewShowsTheDurationChargesEachStartedMinuteAndEndsBothSides() throws Exception {
        // Gives the server a balance for the device user; the local balance is set to 200 to match
        // it.
        api.addOrder(form("refId", "r", "userId", me, "packageId", "VC200")).execute();
        User.coins = 200;
        VideoCallViewActivity call = outgoingCall("7");
        // Each started minute costs 5 coins here: 200 becomes 195 at connect and 190 once 61
        // seconds have passed and the second minute has begun; the debit goes through the server,
        // hence waitFor.
        waitFor(() -> User.coins == 195);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> User.coins == 190);
        assertEquals("00:01:01", ((TextView) call.findViewById(R.id.textViewDuration)).getText().toString());
        // One transaction record for each debit.
        assertEquals(2, db.getTransactionHistory().size());

        call.findViewById(R.id.buttonEndCall).performClick();
        Map<String, String> end = posted(AppConfig.VIDEO_CALL_END_REQUEST).get(0);
        // Ending posts the end request on the outgoing channel, saves the duration to the history
        // entry and clears isInCall.
        assertEquals(AppConfig.VIDEO_CALL_CHANNEL_NAME + me + "_" + peer, new JSONObject(end.get("json")).getString("channelName"));
        assertEquals("00:01:01", lastCall().duration);
        assertTrue(call.isFinishing());
        assertFalse(AppConfig.isInCall);
    }

    @Test
    public void callEndsWhenTheNextMinuteCannotBePaid() throws Exception {
        api.addOrder(form("refId", "r", "userId", me, "packageId", "VC200")).execute();
        // Leaves the server exactly one minute: after the connect charge the balance reaches 0, as
        // the wait below expects.
        api.updateCoins(form("userId", me, "minusCoins", "195")).execute();
        VideoCallViewActivity call = outgoingCall("7");
        waitFor(() -> User.coins == 0);
        // At the 60-second mark the second minute cannot be paid, so the call ends after one end
        // request, at 00:01:00, with a single transaction and the no-coins toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, posted(AppConfig.VIDEO_CALL_END_REQUEST).size());
        assertTrue(call.isFinishing());
        assertFalse(AppConfig.isInCall);
        assertEquals("00:01:00", lastCall().duration);
        assertEquals(1, db.getTransactionHistory().size());
        assertEquals(call.getString(R.string.call_ended_no_coins), ShadowToast.getTextOfLatestToast());

        // Coins the server no longer holds: the refused debit at connect ends the call unpaid.
        User.coins = AppConfig.COINS_PER_MINUTE_VIDEO_CALL;
        // The local balance claims a minute the server no longer holds; token "8" keeps this
        // call's history entry apart from the first.
        call = outgoingCall("8");
        waitFor(call::isFinishing);
        assertEquals(1, posted(AppConfig.VIDEO_CALL_END_REQUEST).size());
        assertEquals(1, db.getTransactionHistory().size());
    }

    @Test
    public void peerEndingTheCallEndsItHereWithoutCharge() throws Exception {
        // The device user is the callee here, so the screen is built with outGoing false.
        db.saveToCallHistory(RuntimeEnvironment.getApplication(), profile(), AppConfig.VIDEO_CALL, AppConfig.INCOMING_CALL, channelIn, "9");
        VideoCallViewActivity call = Robolectric.buildActivity(VideoCallViewActivity.class, peerExtras(VideoCallViewActivity.class)
                .putExtra("channelName", channelIn).putExtra("callToken", "9").putExtra("outGoing", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 seconds the peer ends the call; this side records 00:00:05, adds no transaction
        // and sends nothing back.
        answer(channelIn, AppConfig.VIDEO_CALL_END_REQUEST, AppConfig.CALL_STOPPED);
        assertTrue(call.isFinishing());
        assertEquals("00:00:05", lastCall().duration);
        assertTrue(db.getTransactionHistory().isEmpty());
        assertTrue(server.takeMessages(PEER_TOKEN).isEmpty());
    }

    @Test
    public void historyListsCallsOpensDetailsRemovesOneAndClearsAll() {
        // Token "2" is saved last, so it becomes row 0.
        db.saveToCallHistory(RuntimeEnvironment.getApplication(), profile(), AppConfig.VIDEO_CALL, AppConfig.MISSED_CALL, channelIn, "1");
        db.saveToCallHistory(RuntimeEnvironment.getApplication(), profile(), AppConfig.VIDEO_CALL, AppConfig.OUTGOING_CALL, channelIn, "2");
        CallHistoryActivity history = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        View row = list.getChildAt(0);
        // The event lands 5 pixels inside row 0's top-left corner; a quick down and up counts as a
        // tap and opens the details of token "2".
        touch(list, row, MotionEvent.ACTION_DOWN);
        touch(list, row, MotionEvent.ACTION_UP);
        Intent info = shadowOf(history).getNextStartedActivity();
        assertEquals(CallHistoryInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("2", info.getStringExtra("token"));

        touch(list, row, MotionEvent.ACTION_DOWN);
        // Holding the press for a second passes the long-press delay, so the release brings up the
        // row's popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, row, MotionEvent.ACTION_UP);
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.actionRemove));
        assertEquals(1, list.getAdapter().getItemCount());
        // Removing row 0 leaves only the older entry, token "1".
        assertEquals("1", lastCall().token);

        shadowOf(history).clickMenuItem(R.id.action_clear_all);
        confirm();
        assertTrue(db.getCallHistory().isEmpty());
        // Clearing all, once confirmed, empties the history and shows the empty-list layout.
        assertEquals(View.VISIBLE, history.findViewById(R.id.linearLayoutError).getVisibility());
    }

    @Test
    public void detailsMuteUnmuteAndOfferBlockUnlessBlocked() {
        db.saveToCallHistory(RuntimeEnvironment.getApplication(), profile(), AppConfig.VIDEO_CALL, AppConfig.MISSED_CALL, channelIn, "1");
        db.blockOrUnblock(profile(), AppConfig.UNBLOCKED);
        CallHistoryInfoActivity info = Robolectric.buildActivity(CallHistoryInfoActivity.class, infoIntent()).setup().get();
        // A missed call shows a zero duration.
        assertEquals("00:00:00", ((TextView) info.findViewById(R.id.textViewDuration)).getText().toString());
        // Block is offered while the peer is unblocked; mute and unmute write 1 and 0 for the peer
        // after each confirmation.
        assertTrue(menu(info).findItem(R.id.action_block).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_mute);
        confirm();
        assertEquals(1, db.getMuteOrUnmute(peer));
        shadowOf(info).clickMenuItem(R.id.action_unmute);
        confirm();
        assertEquals(0, db.getMuteOrUnmute(peer));

        shadowOf(info).clickMenuItem(R.id.action_block);
        confirm();
        // Blocking goes through the server, so the test waits for the stored state before reading
        // the dialog that reports it.
        waitFor(() -> db.getblockedOrUnblocked(peer) == AppConfig.BLOCKED);
        assertEquals("Asha has been blocked.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays open until that dialog is confirmed, and a reopened screen offers
        // unblock instead.
        assertFalse(info.isFinishing());
        confirm();
        assertTrue(info.isFinishing());
        info = Robolectric.buildActivity(CallHistoryInfoActivity.class, infoIntent()).setup().get();
        assertTrue(menu(info).findItem(R.id.action_unblock).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_unblock);
        confirm();
        waitFor(() -> db.getblockedOrUnblocked(peer) == AppConfig.UNBLOCKED);
    }

    /** The options menu as the screen builds it. */
    private static Menu menu(Activity activity) {
        // A PopupMenu supplies an empty Menu that the activity's onCreateOptionsMenu fills, so
        // item visibility can be read as the screen sets it.
        Menu menu = new PopupMenu(activity, activity.findViewById(android.R.id.content)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void confirm() {
        // Presses the positive button of the newest android.app AlertDialog, then runs what the
        // press posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(RecyclerView list, View row, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal and meta state is 0; each call reads the clock again, so
        // the long press's release is stamped after the second that idleFor added.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 5, row.getTop() + 5, 0));
    }

    private Profile profile() {
        Profile p = new Profile();
        // Same peer data as peerExtras; history, mute and block entries are stored per profileId,
        // which is why lookups by peer find them.
        p.profileId = peer;
        p.name = "Asha";
        p.age = "25";
        p.gender = "Female";
        p.location = "Pune, India";
        p.image = null;
        p.fcmToken = PEER_TOKEN;
        return p;
    }

    private Intent infoIntent() {
        CallHistory c = lastCall();
        // Copies every field of the newest history entry into the extras the details screen reads,
        // so a call must be saved before this runs.
        return new Intent(RuntimeEnvironment.getApplication(), CallHistoryInfoActivity.class).putExtra("type", c.type)
                .putExtra("status", c.status).putExtra("duration", c.duration).putExtra("userId", c.userId)
                .putExtra("name", c.name).putExtra("gender", c.gender).putExtra("location", c.location)
                .putExtra("fcmToken", c.fcmToken).putExtra("callTime", c.callTime).putExtra("token", c.token);
    }
}
