/*
 * Robolectric tests of the home swipe deck, the profile screen and its photo slider, the liked and
 * interested lists, and the blocked list with its contact picker. people builds three server
 * accounts, one with a full profile, an order and an uploaded photo and one with no location, and
 * makes the first the logged-in user on this device. Each test then acts through a screen and
 * checks the result in the local DBHandler, on the server through contactOnServer or api, and in
 * the push messages drained by sent. Some tests have this device take on another user to send or
 * answer messages, which deliver then passes on to the token they are addressed to.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ResponseBodyAccountInfo;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import java.time.LocalDate;
import java.time.Period;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home deck, profile screen, photo slider, liked/interested lists and the block lists. */
public class ProfilesTest extends AppTestBase {

    /**
     * Tokens that identify where the test server keeps push messages for each account.
     */
    private static final String ASHA_TOKEN = "token-asha";
    private static final String RAVI_TOKEN = "token-ravi";
    /**
     * Server ids set by people; db is the local handler it creates, which every test reads back.
     */
    private String me;
    private String asha;
    private String ravi;
    private DBHandler db;

    /** Me signed in on the device; Asha (VIP, full profile, one photo) and Ravi (no location) on the server. */
    private void people() throws Exception {
        me = signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        asha = signUp("Asha", "asha@example.com", "secret", "Female", ASHA_TOKEN);
        ravi = signUp("Ravi", "ravi@example.com", "secret", "Male", RAVI_TOKEN);
        // The date of birth is sent as year-month-day; screens show an age computed from it, which
        // the tests compute the same way.
        api.updateUser(form("userId", asha, "dob", "2000-01-01", "about", "Loves hills", "mobile", "98765",
                "lifeStyle", "[{\"title\":\"Smoking\",\"selected\":\"No\"},{\"title\":\"Diet\",\"selected\":\"Not Mentioned\"}]",
                "hobbies", "[\"Music\",\"Trekking\"]")).execute();
        // Empty city and country give this account no location, and its card falls back to a
        // greeting text as its subtitle.
        api.updateUser(form("userId", ravi, "city", "", "country", "")).execute();
        // This order is what makes the account show the VIP badge on its card.
        api.addOrder(form("userId", asha, "packageId", "V7", "refId", "r1")).execute();
        // profilePic "0" uploads the image as a gallery photo rather than as the profile picture.
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url(AppConfig.WEB_SERVICE_URL + "uploadImage.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userId", asha)
                        .addFormDataPart("profilePic", "0").addFormDataPart("image", "a.jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1})).build())
                .build()).execute().close();
        db = new DBHandler(RuntimeEnvironment.getApplication());
        // onUpgrade is run on the handler before the device's own user row is inserted below.
        db.onUpgrade();
        UserData user = new UserData();
        user.userId = me;
        user.name = "Me";
        user.gender = "Male";
        user.fcmToken = MY_TOKEN;
        user.onlineStatus = AppConfig.STATUS_ONLINE;
        db.insertUser(user);
        User.userId = me;
        User.coins = 0;
        // The app's own token is set to mine, so messages addressed back to this user go to
        // MY_TOKEN.
        AppConfig.token = MY_TOKEN;
    }

    /**
     * Builds a local contact row; status "1" and "2" match the server's unblocked and blocked
     * states checked in the tests.
     */
    private static Profile contact(String id, String name, String token, String status) {
        Profile profile = new Profile();
        profile.profileId = id;
        profile.name = name;
        profile.fcmToken = token;
        profile.status = status;
        return profile;
    }

    private ProfileActivity openAsha() {
        // The extras a card or list row passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profileId", asha)
                .putExtra("name", "Asha").putExtra("age", "0").putExtra("gender", "Female").putExtra("location", "")
                .putExtra("image", "").putExtra("fcmToken", ASHA_TOKEN).putExtra("onlineStatus", "");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The about text appears only after the server's details arrive, so the wait marks the
        // screen as loaded.
        waitFor(() -> ((TextView) activity.findViewById(R.id.textViewAbout)).getText().toString().equals("Loves hills"));
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" instead of null when no alert exists, so alert().equals(...) can be used
        // inside waitFor.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The types of the FCM messages kept for a token (the messages are removed). */
    private List<String> sent(String token) {
        // Each call drains the messages, so repeated calls inside waitFor see only what arrived
        // since the previous call.
        return server.takeMessages(token).stream().map(m -> m.get("type")).toList();
    }

    private ResponseBodyAccountInfo.Contact contactOnServer(String friendId) throws Exception {
        // Logs in again and scans the returned contacts for the friend id, returning null when the
        // server has no such contact.
        for (ResponseBodyAccountInfo.Contact c : api.login(form("email", "me@example.com", "password", "secret"))
                .execute().body().getContacts()) {
            if (c.getUserId().equals(friendId)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void homeDeckShowsProfilesAndActsOnThem() throws Exception {
        people();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipePlaceHolderView deck = home.findViewById(R.id.swipeView);
        // Cards load asynchronously; the top card is the last child, so child 1 is the first
        // profile and child 0 the one beneath it.
        waitFor(() -> deck.getChildCount() == 2);
        View top = deck.getChildAt(1);
        // The expected age is the whole years since the stored birth date, so the assertion stays
        // right whatever the current date.
        int age = Period.between(LocalDate.of(2000, 1, 1), LocalDate.now()).getYears();
        assertEquals("Asha, " + age, ((TextView) top.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Pune, India", ((TextView) top.findViewById(R.id.textViewSubTitle)).getText().toString());
        assertEquals(View.VISIBLE, top.findViewById(R.id.imageViewVIP).getVisibility());
        View second = deck.getChildAt(0);
        assertEquals("Hey there! I am using " + home.getString(R.string.app_name) + ".",
                ((TextView) second.findViewById(R.id.textViewSubTitle)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.imageViewVIP).getVisibility());

        top.findViewById(R.id.cardView).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        // The card passes the profile id in the extras that ProfileActivity reads.
        assertEquals(asha, open.getStringExtra("profileId"));

        // Dislike: Asha goes under Ravi and comes round again.
        top.findViewById(R.id.fabDislike).performClick();
        assertEquals(2, deck.getChildCount());
        assertEquals("Ravi", ((TextView) deck.getChildAt(1).findViewById(R.id.textViewTitle)).getText().toString());

        deck.getChildAt(1).findViewById(R.id.fabLike).performClick();
        assertEquals("You liked Ravi.", ShadowToast.getTextOfLatestToast());
        // Liking records a non-zero liked status locally, sends a LIKE message to that user and
        // removes the card, leaving 1.
        assertNotEquals(0, db.getLikedStatus(ravi));
        waitFor(() -> sent(RAVI_TOKEN).contains(AppConfig.LIKE));
        assertEquals(1, deck.getChildCount());

        // The favourite button on the last card empties the deck, marks the contact interested
        // locally and as "1" on the server, and sends a HEART.
        deck.getChildAt(0).findViewById(R.id.fabFavourite).performClick();
        waitFor(() -> deck.getChildCount() == 0);
        assertEquals(AppConfig.INTERESTED, db.getInterested(asha));
        assertEquals("1", contactOnServer(asha).getInterested());
        waitFor(() -> sent(ASHA_TOKEN).contains(AppConfig.HEART));
    }

    @Test
    public void profileScreenShowsServerDetailsAndAsksThePeer() throws Exception {
        people();
        ProfileActivity profile = openAsha();
        int age = Period.between(LocalDate.of(2000, 1, 1), LocalDate.now()).getYears();
        assertEquals("Asha, " + age, text(profile, R.id.textViewTitle));
        assertEquals("Pune, India", text(profile, R.id.textViewSubTitle));
        // Two lifestyle entries were saved but only one is listed; the other has the value "Not
        // Mentioned".
        assertEquals(1, ((GridView) profile.findViewById(R.id.gridViewList)).getAdapter().getCount());
        ViewGroup tags = profile.findViewById(R.id.tagView);
        assertEquals(2, tags.getChildCount());
        assertEquals("#Music", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.viewPagerSlider)).getAdapter().getCount());
        // The phone button shows because the account has a mobile number.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageButtonPhoneCall).getVisibility());
        // Opening a profile sends exactly one message to its owner: a request for her user
        // details.
        assertEquals(List.of(AppConfig.REQUEST_USER_DETAILS), sent(ASHA_TOKEN));

        // Without a profileId extra the screen shows profile_not_found and finishes at once.
        ProfileActivity none = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.profile_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoOpensFullScreenAtTheTappedPhoto() throws Exception {
        people();
        ProfileActivity profile = openAsha();
        ViewPager pager = profile.findViewById(R.id.viewPagerSlider);
        // The slider's pages are added asynchronously; both must exist before page 1 can be
        // tapped.
        waitFor(() -> pager.getChildCount() == 2);
        pager.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageSliderActivity.class.getName(), intent.getComponent().getClassName());
        ImageSliderActivity slider = Robolectric.buildActivity(ImageSliderActivity.class, intent).setup().get();
        ViewPager full = slider.findViewById(R.id.viewPagerSlider);
        assertEquals(2, full.getAdapter().getCount());
        // The full-screen slider opens on the tapped photo, index 1 of the two.
        assertEquals(1, full.getCurrentItem());
    }

    @Test
    public void peerAnswerUpdatesProfileAndContactWithinItsPrivacy() throws Exception {
        people();
        // She is stored as a local contact first, so that her answer has a contact row to update.
        db.addToContact(RuntimeEnvironment.getApplication(), contact(asha, "Asha", ASHA_TOKEN, "1"), false);
        ProfileActivity profile = openAsha();

        // This device answers as Asha's: her details, her photo hidden from everybody.
        UserData her = new UserData();
        her.userId = asha;
        her.name = "Asha K";
        her.gender = "Female";
        her.about = "Back from the hills";
        her.profilePic = "http://127.0.0.1/p.jpg";
        her.onlineStatus = AppConfig.STATUS_ONLINE;
        her.fcmToken = ASHA_TOKEN;
        // Born on this day in a year whose leap day differs from this year's (from March on).
        LocalDate today = LocalDate.now();
        int born = today.getYear() - 20;
        // From March on, born steps back until its leap status differs from this year's. For a
        // current year one past a leap year, born starts one past a leap year too, then steps once
        // to a leap year, so the expected age is 21.
        while (today.getMonthValue() > 2 && Year.isLeap(born) == today.isLeapYear()) {
            born--;
        }
        // The birthday is today, in day/month/year form, so the age counts that year in full.
        her.dob = String.format("%02d/%02d/%d", today.getDayOfMonth(), today.getMonthValue(), born);
        db.insertUser(her);
        DataProcessor prefs = new DataProcessor(RuntimeEnvironment.getApplication());
        // Her privacy setting hides her picture from everybody, so her answer carries no image.
        prefs.setString(prefs.WhoCanSeenMyProfilePic, AppConfig.NOBODY);
        // Exactly one message is pending for her token, the details request sent when the profile
        // opened; this device answers it as her, and the reply is then delivered to my token.
        assertEquals(1, deliver(ASHA_TOKEN));
        waitFor(() -> deliver(MY_TOKEN) > 0);

        assertEquals("Back from the hills", text(profile, R.id.textViewAbout));
        assertEquals(profile.getString(R.string.online), text(profile, R.id.textViewOnlineStatus));
        assertEquals("Asha K", db.getProfile(asha).name);
        // The contact's age is the year difference, since her birthday is today.
        assertEquals(String.valueOf(today.getYear() - born), db.getProfile(asha).age);
        // The hidden picture reaches the contact row as an empty image.
        assertEquals("", db.getProfile(asha).image);
    }

    @Test
    public void likeAndInterestFromProfile() throws Exception {
        people();
        ProfileActivity profile = openAsha();
        View panel = profile.findViewById(R.id.linearLayoutLike);
        assertEquals(View.VISIBLE, panel.getVisibility());
        profile.findViewById(R.id.fabLike).performClick();
        assertEquals("You liked Asha.", ShadowToast.getTextOfLatestToast());
        // After liking, the like panel hides so the profile cannot be liked twice from it.
        assertEquals(View.GONE, panel.getVisibility());
        assertNotEquals(0, db.getLikedStatus(asha));

        profile.findViewById(R.id.fabFavourite).performClick();
        waitFor(() -> alert().equals("You showed interest in Asha."));
        assertEquals(AppConfig.INTERESTED, db.getInterested(asha));
        assertEquals("1", contactOnServer(asha).getInterested());
        // Showing interest also puts her in the unblocked contacts list.
        assertEquals(asha, db.getBlockedOrUnblockedList(AppConfig.UNBLOCKED).get(0).profileId);
        List<String> types = new ArrayList<>();
        // Messages are drained on each read, so the types are gathered across polls until both
        // LIKE and HEART have been seen.
        waitFor(() -> {
            types.addAll(sent(ASHA_TOKEN));
            return types.containsAll(List.of(AppConfig.LIKE, AppConfig.HEART));
        });
        profile.findViewById(R.id.fabFavourite).performClick();
        // A second tap only gives the "already shown interest" alert.
        assertEquals("You have already shown interest.", alert());
    }

    @Test
    public void blockRefusesChatAndCallUntilUnblocked() throws Exception {
        people();
        ProfileActivity profile = openAsha();
        profile.findViewById(R.id.imageViewBlock).performClick();
        yes();
        waitFor(() -> alert().equals("Profile blocked."));
        assertEquals(AppConfig.BLOCKED, db.getblockedOrUnblocked(asha));
        // Blocking sets the contact to BLOCKED locally and to status "2" on the server.
        assertEquals("2", contactOnServer(asha).getStatus());
        profile.findViewById(R.id.buttonChat).performClick();
        assertEquals("Unblock Asha to send a message.", alert());
        profile.findViewById(R.id.buttonCall).performClick();
        assertEquals("Unblock Asha to continue.", alert());
        // While blocked, chat and call only show alerts and start no activity.
        assertEquals(null, shadowOf(profile).getNextStartedActivity());

        profile.findViewById(R.id.imageViewBlock).performClick();
        yes();
        waitFor(() -> alert().equals("Profile unblocked."));
        assertEquals(AppConfig.UNBLOCKED, db.getblockedOrUnblocked(asha));
        // Tapping the block icon again unblocks, setting status "1" on the server.
        assertEquals("1", contactOnServer(asha).getStatus());
    }

    @Test
    public void serverDownLeavesInterestAndBlockAsTheyWere() throws Exception {
        people();
        ProfileActivity profile = openAsha();
        // With the server stopped, neither change is stored: interest shows the maintenance alert,
        // and blocking shows the no-internet alert.
        server.stop();
        profile.findViewById(R.id.fabFavourite).performClick();
        waitFor(() -> alert().equals(profile.getString(R.string.alert_server_maintenance)));
        assertEquals(AppConfig.NOT_INTERESTED, db.getInterested(asha));
        profile.findViewById(R.id.imageViewBlock).performClick();
        yes();
        waitFor(() -> alert().equals(profile.getString(R.string.alert_internet_not_avialable)));
        // 0 means no block status has been recorded for her.
        assertEquals(0, db.getblockedOrUnblocked(asha));
    }

    @Test
    public void phoneNumberCostsCoinsOrOpensPackages() throws Exception {
        people();
        // This order, together with the balance of 100 set next, gives the account coins for
        // revealing the number.
        api.addOrder(form("userId", me, "packageId", "C100", "refId", "r2")).execute();
        User.coins = 100;
        ProfileActivity profile = openAsha();
        waitFor(() -> profile.findViewById(R.id.imageButtonPhoneCall).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.imageButtonPhoneCall).performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:98765", dial.getDataString());
        // Revealing the number costs 10 coins: 100 becomes 90 locally and on the server, with one
        // debit row of type CONTACT_NUMBER.
        waitFor(() -> User.coins == 90);
        assertEquals(90, api.myCoins(me, AppConfig.timeStamp()).execute().body().getCoins());
        assertEquals(AppConfig.DEBIT, db.getTransactionHistory().get(0).transactionType);
        assertEquals(AppConfig.CONTACT_NUMBER, db.getTransactionHistory().get(0).type);

        ConnectivityManager network = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialler still opens, but the no-internet alert is shown and
        // no coins are taken.
        shadowOf(network).setActiveNetworkInfo(null);
        profile.findViewById(R.id.imageButtonPhoneCall).performClick();
        assertEquals("tel:98765", shadowOf(profile).getNextStartedActivity().getDataString());
        assertEquals(profile.getString(R.string.alert_internet_not_avialable), alert());

        // 9 coins are not enough for the 10 the number costs, so the packages screen opens
        // instead.
        User.coins = 9;
        profile.findViewById(R.id.imageButtonPhoneCall).performClick();
        Intent packages = shadowOf(profile).getNextStartedActivity();
        assertEquals(PackagesActivity.class.getName(), packages.getComponent().getClassName());
        // Only the first debit was recorded; the offline reveal and the short balance added no
        // rows.
        assertEquals(1, db.getTransactionHistory().size());
    }

    @Test
    public void likedListTogglesLike() throws Exception {
        people();
        db.addToLiked(RuntimeEnvironment.getApplication(), contact(ravi, "Ravi", RAVI_TOKEN, "1"));
        LikedProfileActivity liked = Robolectric.buildActivity(LikedProfileActivity.class).setup().get();
        ListView list = liked.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        TextView label = row.findViewById(R.id.textViewLike);
        assertEquals("Unlike?", label.getText().toString());
        // Whatever the list sends to Ravi when it opens is drained here, so the final check sees
        // only messages sent by the toggles.
        waitFor(() -> sent(RAVI_TOKEN).size() > 0);

        // Each tap flips the like: the status goes to 0 with the label "Like?", then back to
        // non-zero with "Unlike?".
        row.findViewById(R.id.relativeLayoutLike).performClick();
        assertEquals(0, db.getLikedStatus(ravi));
        assertEquals("Like?", label.getText().toString());
        row.findViewById(R.id.relativeLayoutLike).performClick();
        assertNotEquals(0, db.getLikedStatus(ravi));
        assertEquals("Unlike?", label.getText().toString());
        waitFor(() -> sent(RAVI_TOKEN).contains(AppConfig.LIKE));
    }

    @Test
    public void interestedListTogglesInterestAndKeepsTheBlock() throws Exception {
        people();
        api.addToContact(form("userId", me, "friendId", asha, "interested", "1")).execute();
        // Blocking on the server after marking interest leaves a contact that is both interested
        // and blocked.
        api.blockOrUnblock(form("userId", me, "friendId", asha)).execute();
        Profile hers = contact(asha, "Asha", ASHA_TOKEN, "2");
        hers.interested = AppConfig.INTERESTED;
        db.addToContact(RuntimeEnvironment.getApplication(), hers, false);
        InterestedProfileActivity screen = Robolectric.buildActivity(InterestedProfileActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        TextView label = row.findViewById(R.id.textViewInterested);
        assertEquals("Not interested?", label.getText().toString());

        // The label changes only after the server answers, and the server's interested flag
        // follows: "0" after this tap, "1" after the next.
        row.findViewById(R.id.relativeLayoutInterested).performClick();
        waitFor(() -> label.getText().toString().equals("Interested?"));
        assertEquals(AppConfig.NOT_INTERESTED, db.getInterested(asha));
        assertEquals("0", contactOnServer(asha).getInterested());

        row.findViewById(R.id.relativeLayoutInterested).performClick();
        waitFor(() -> label.getText().toString().equals("Not interested?"));
        assertEquals(AppConfig.INTERESTED, db.getInterested(asha));
        assertEquals("1", contactOnServer(asha).getInterested());
        waitFor(() -> sent(ASHA_TOKEN).contains(AppConfig.HEART));
        // Toggling interest back and forth leaves the contact blocked.
        assertEquals(AppConfig.BLOCKED, db.getblockedOrUnblocked(asha));
    }

    @Test
    public void blockedListUnblocksAndPickerBlocks() throws Exception {
        people();
        api.blockOrUnblock(form("userId", me, "friendId", asha)).execute();
        api.addToContact(form("userId", me, "friendId", ravi, "interested", "0")).execute();
        // Asha is stored as blocked (status "2") and Ravi as unblocked, matching what the server
        // was told above.
        db.addToContact(RuntimeEnvironment.getApplication(), contact(asha, "Asha", ASHA_TOKEN, "2"), false);
        db.addToContact(RuntimeEnvironment.getApplication(), contact(ravi, "Ravi", RAVI_TOKEN, "1"), false);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.linearLayoutBlocked).performClick();
        BlockedListActivity blocked = Robolectric.buildActivity(BlockedListActivity.class,
                shadowOf(privacy).getNextStartedActivity()).setup().get();
        ListView list = blocked.findViewById(R.id.listView);
        // Only the blocked contact is listed; tapping it and confirming unblocks her, and the list
        // becomes empty.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        yes();
        waitFor(() -> alert().equals("Asha has been unblocked."));
        assertEquals(AppConfig.UNBLOCKED, db.getblockedOrUnblocked(asha));
        assertEquals("1", contactOnServer(asha).getStatus());
        assertEquals(0, ((ListView) blocked.findViewById(R.id.listView)).getAdapter().getCount());

        shadowOf(blocked).clickMenuItem(R.id.action_add);
        ContactToBlockedListActivity picker = Robolectric.buildActivity(ContactToBlockedListActivity.class,
                shadowOf(blocked).getNextStartedActivity()).setup().get();
        ListView contacts = picker.findViewById(R.id.listView);
        // The picker lists both contacts, so position 1 is Ravi.
        assertEquals(2, contacts.getAdapter().getCount());
        contacts.performItemClick(null, 1, 1);
        yes();
        waitFor(() -> alert().equals("Ravi has been blocked."));
        // The picker stays open until the "has been blocked" alert is dismissed, and only then
        // finishes.
        assertFalse(picker.isFinishing());
        yes();
        waitFor(picker::isFinishing);
        assertEquals(AppConfig.BLOCKED, db.getblockedOrUnblocked(ravi));
        assertEquals("2", contactOnServer(ravi).getStatus());
    }

    @Test
    public void receivedLikeAndHeartNotifyAndCountOnHome() throws Exception {
        people();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This device sends as Asha, then receives what she sent.
        UserData her = new UserData();
        her.userId = asha;
        her.name = "Asha";
        her.gender = "Female";
        her.fcmToken = ASHA_TOKEN;
        db.insertUser(her);
        for (String type : new String[]{AppConfig.LIKE, AppConfig.HEART, AppConfig.LIKE}) {
            // Each send goes to my token, and deliver hands it to this device before the next send
            // starts.
            db.sendLikesOrHearts(home, MY_TOKEN, type);
            waitFor(() -> deliver(MY_TOKEN) > 0);
        }
        // Two LIKEs from the same sender are counted once, so the counts are per friend, not per
        // message.
        assertEquals(1, db.getNumberOfFriendsAction(AppConfig.LIKE));
        assertEquals(1, db.getNumberOfFriendsAction(AppConfig.HEART));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        android.view.Menu menu = shadowOf(home).getOptionsMenu();
        // The menu titles carry these counts: likes under Liked, and hearts under Interested.
        assertEquals("Liked (1)", menu.findItem(R.id.action_liked).getTitle().toString());
        assertEquals("Interested (1)", menu.findItem(R.id.action_interested).getTitle().toString());
    }
}
