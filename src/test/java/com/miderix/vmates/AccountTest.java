/*
 * Robolectric tests that drive the real account screens against a test server reached through
 * inherited members: api, server, form, signUp, storeUser, waitFor and MY_TOKEN. Each test seeds
 * accounts through the API, sometimes stores credentials so the start screen logs in by itself,
 * then types, clicks and waits for the next started activity, alert, field error or toast. Effects
 * on the server are checked by calling the API again, for example by logging in after a password
 * reset. FCM traffic is checked through the messages the server recorded for a token. alert and ok
 * pair up so a test can answer one dialog before expecting the next.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ResponseBodyAccountInfo;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.MyFirebaseInstanceIDService;
import com.miderix.vmates.Utilities.MyFirebaseMessagingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from their screens: start, log in, sign up, OTP, passwords, log out, delete, token refresh. */
public class AccountTest extends AppTestBase {

    /**
     * Sets the text directly on the field; validation runs only when a button is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener synchronously; a network reply still has to be waited
        // for.
        activity.findViewById(id).performClick();
    }

    /**
     * Returns null when the field shows no error, so assertNull shows that the field passed its
     * check.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String next(Activity activity) {
        // Waits until some activity has been started, then takes it off the queue, so a second
        // call sees the activity after it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is showing and has a visible message view, so waiting on
        // it skips dismissed alerts.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
    }

    /** Waits for an alert and returns its message. */
    private static String alert() {
        // Polls until a message appears, then reads it once more to return it.
        waitFor(() -> message() != null);
        return message();
    }

    /** Presses the positive button of the latest alert. */
    private static void ok() {
        // button1 is the dialog's positive button; clicking its view runs the screen's own
        // handler.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> true);
    }

    private static FullscreenActivity start() {
        // setup() takes the activity through create, start and resume, which starts the
        // stored-user check.
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    private String signUpMe() throws Exception {
        // Registers Me with this test's device token and returns the new user id.
        return signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
    }

    /** Me, with Asha as a contact, started as a returning user; returns the home screen. */
    private MainActivity home() throws Exception {
        String me = signUpMe();
        String asha = signUp("Asha", "asha@example.com", "secret", "Female", "token-asha");
        // Makes Asha a contact of Me, so the login reply carries a contact.
        api.addToContact(form("userId", me, "friendId", asha, "interested", "1")).execute();
        // Stored credentials make the start screen log in by itself.
        storeUser("me@example.com", "secret");
        FullscreenActivity start = start();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // Builds home from the exact intent the start screen sent, so it gets the same extras.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** Whether a profile packet from this user with a cleared token went to the token through FCM. */
    private boolean toldLoggedOut(String token, String userId) throws Exception {
        // Looks through every message the server recorded for the token; each entry's packet is
        // JSON text.
        for (Map<String, String> data : server.takeMessages(token)) {
            JSONObject packet = new JSONObject(data.get("packet"));
            // Matches a user-details packet from userId whose fcmToken and onlineStatus are both
            // empty.
            if (data.get("type").equals(AppConfig.RESPONSE_USER_DETAILS) && packet.getString("userId").equals(userId)
                    && packet.getString("fcmToken").isEmpty() && packet.getString("onlineStatus").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Local data and preferences are gone, and the app no longer has a signed-in user. */
    private static void assertSignedOut(Activity activity) {
        // An empty email means no user row is stored.
        assertEquals("", new DBHandler(activity).getUserData().email);
        assertEquals(0, new DBHandler(activity).getContactCount());
        DataProcessor prefs = new DataProcessor(activity);
        // The saved FCM device token must be gone from preferences too.
        assertEquals("", prefs.getString(prefs.FCMDeviceToken, ""));
        // User.userId is static state shared across the app, so it also has to be reset.
        assertEquals("", User.userId);
    }

    @Test
    public void startSendsUnverifiedUserToOtp() throws Exception {
        // Signed up through the API only, so the account stays unverified with userStatus 0.
        api.signUp(form("gender", "Male", "name", "Me", "email", "me@example.com", "password", "secret",
                "fcmToken", MY_TOKEN)).execute();
        storeUser("me@example.com", "secret");
        assertEquals(OTPVerificationActivity.class.getName(), next(start()));
    }

    @Test
    public void startAsksForUpdateWhenServerSaysSo() throws Exception {
        signUpMe();
        storeUser("me@example.com", "secret");
        // Every later login reply carries updateApp 1.
        server.updateApp = 1;
        FullscreenActivity activity = start();
        // The update_app text takes the app name twice.
        assertEquals(activity.getString(R.string.update_app, activity.getString(R.string.app_name),
                activity.getString(R.string.app_name)), alert());
        ok();
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the store page for this package and closes the start screen.
        assertEquals(AppConfig.MARKET_PLACE + activity.getPackageName(), market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithRejectedStoredUserOpensLogin() throws Exception {
        signUpMe();
        // A wrong password and an unknown email both send the start screen to login.
        storeUser("me@example.com", "wrong");
        assertEquals(LoginActivity.class.getName(), next(start()));
        storeUser("gone@example.com", "secret");
        assertEquals(LoginActivity.class.getName(), next(start()));
    }

    @Test
    public void startWithServerUnreachableOpensHomeOffline() {
        storeUser("offline@example.com", "secret");
        // With the server stopped, the stored credentials still open home, and User.email comes
        // from them.
        server.stop();
        assertEquals(MainActivity.class.getName(), next(start()));
        assertEquals("offline@example.com", User.email);
    }

    @Test
    public void logInStoresUserImagesAndContactsAndOpensHome() throws Exception {
        String me = signUpMe();
        String asha = signUp("Asha", "asha@example.com", "secret", "Female", "token-asha");
        api.addToContact(form("userId", me, "friendId", asha, "interested", "1")).execute();
        // Uploads one image straight over HTTP as a multipart form with profilePic 0, so login
        // brings back exactly one image.
        new OkHttpClient().newCall(new Request.Builder().url(AppConfig.WEB_SERVICE_URL + "uploadImage.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userId", me)
                        .addFormDataPart("profilePic", "0").addFormDataPart("file", "a.png",
                                RequestBody.create(MediaType.parse("image/png"), new byte[]{1})).build())
                .build()).execute().close();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.editTextEmail, "me@example.com");
        type(activity, R.id.editTextPassword, "secret");
        click(activity, R.id.buttonLogin);
        assertEquals(MainActivity.class.getName(), next(activity));
        DBHandler db = new DBHandler(activity);
        UserData user = db.getUserData();
        assertEquals(me, user.userId);
        // The password is kept locally so that later starts can log in again.
        assertEquals("secret", user.password);
        assertEquals(1, db.getImages().size());
        // The contact added through the API is stored as a local profile.
        assertEquals(asha, db.getProfile(asha).profileId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logInChecksFieldsAndReportsRejections() throws Exception {
        signUpMe();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // me@example fails the email check, so no request is made.
        type(activity, R.id.editTextEmail, "me@example");
        type(activity, R.id.editTextPassword, "secret");
        click(activity, R.id.buttonLogin);
        assertEquals(activity.getString(R.string.error_email), error(activity, R.id.textInputLayoutEmail));
        type(activity, R.id.editTextEmail, "me@example.com");
        // abc fails the password check, and the corrected email loses its error.
        type(activity, R.id.editTextPassword, "abc");
        click(activity, R.id.buttonLogin);
        assertNull(error(activity, R.id.textInputLayoutEmail));
        assertEquals(activity.getString(R.string.error_password), error(activity, R.id.textInputLayoutPassword));
        // No dialog has appeared yet, so the field checks stopped the login before any request.
        assertNull(ShadowDialog.getLatestDialog());

        // wrong passes the local checks, so this time it is the server that rejects it.
        type(activity, R.id.editTextPassword, "wrong");
        click(activity, R.id.buttonLogin);
        assertEquals(activity.getString(R.string.error_credentials), alert());
        ok();
        // An unknown email gives a different alert from a wrong password.
        type(activity, R.id.editTextEmail, "nobody@example.com");
        click(activity, R.id.buttonLogin);
        assertEquals(activity.getString(R.string.alert_email_not_exist), alert());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Signs Ann up on the sign-up screen with the gender switched; returns the OTP screen it opens. */
    private OTPVerificationActivity signUpOnScreen() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // One click flips the gender switch; the next test expects the account to be Female.
        click(activity, R.id.stickySwitchGender);
        type(activity, R.id.editTextName, "Ann");
        type(activity, R.id.editTextEmail, "ann@example.com");
        type(activity, R.id.editTextPassword, "secret");
        click(activity, R.id.buttonSubmit);
        // Sign-up goes to the server first, so the test waits for the OTP screen to be started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTPVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The OTP screen is built from the intent sign-up sent.
        return Robolectric.buildActivity(OTPVerificationActivity.class, next).setup().get();
    }

    @Test
    public void signUpCreatesUnverifiedAccountAndOpensOtp() throws Exception {
        OTPVerificationActivity otp = signUpOnScreen();
        // The new user is already stored locally when the OTP screen opens.
        assertEquals("ann@example.com", new DBHandler(otp).getUserData().email);
        ResponseBodyAccountInfo info = api.login(form("email", "ann@example.com",
                "password", "secret", "fcmToken", MY_TOKEN)).execute().body();
        assertEquals("Female", info.getGender());
        // The account stays unverified until the OTP is entered.
        assertEquals(0, info.getUserStatus());
    }

    @Test
    public void signUpChecksFieldsLinksAndTakenEmail() throws Exception {
        signUpMe();
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // A single letter fails the name check.
        type(activity, R.id.editTextName, "A");
        click(activity, R.id.buttonSubmit);
        assertEquals(activity.getString(R.string.error_name), error(activity, R.id.textInputLayoutName));
        type(activity, R.id.editTextName, "Me");
        type(activity, R.id.editTextEmail, "me@");
        click(activity, R.id.buttonSubmit);
        assertEquals(activity.getString(R.string.error_email), error(activity, R.id.textInputLayoutEmail));
        type(activity, R.id.editTextEmail, "me@example.com");
        type(activity, R.id.editTextPassword, "abc");
        click(activity, R.id.buttonSubmit);
        // The password error uses alert_password here, not the login screen's error_password.
        assertEquals(activity.getString(R.string.alert_password), error(activity, R.id.textInputLayoutPassword));
        assertNull(ShadowDialog.getLatestDialog());

        // The terms and privacy links open pages under PUBLIC_URL.
        click(activity, R.id.textViewTermsOfService);
        assertEquals(AppConfig.PUBLIC_URL + "TermsConditions.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, R.id.textViewPrivacyPolicy);
        assertEquals(AppConfig.PUBLIC_URL + "PrivacyPolicy.html", shadowOf(activity).getNextStartedActivity().getDataString());

        type(activity, R.id.editTextPassword, "secret");
        click(activity, R.id.buttonSubmit);
        // All fields now pass the local checks, so the taken email is reported by the server as an
        // alert.
        assertEquals(activity.getString(R.string.alert_email_already_exist), alert());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otpVerifiesUserAndOpensGallery() throws Exception {
        OTPVerificationActivity activity = signUpOnScreen();
        // server.lastOtp reads the code the test server issued for that email.
        type(activity, R.id.editTextOTP, server.lastOtp("ann@example.com"));
        click(activity, R.id.buttonVerify);
        assertEquals(MyGalleryActivity.class.getName(), next(activity));
        // Verifying changes userStatus from 0 to 1 on the server.
        assertEquals(1, api.login(form("email", "ann@example.com", "password", "secret", "fcmToken", MY_TOKEN))
                .execute().body().getUserStatus());
    }

    @Test
    public void otpRejectsWrongOneAndResends() throws Exception {
        OTPVerificationActivity activity = signUpOnScreen();
        // An empty OTP gives alert_opt; a wrong code below gives error_opt from the server.
        click(activity, R.id.buttonVerify);
        assertEquals(activity.getString(R.string.alert_opt), alert());
        ok();
        // Prefixing x makes the code wrong, whatever it was.
        type(activity, R.id.editTextOTP, "x" + server.lastOtp("ann@example.com"));
        click(activity, R.id.buttonVerify);
        assertEquals(activity.getString(R.string.error_opt), alert());
        ok();
        click(activity, R.id.textViewResendOTP);
        assertEquals(activity.getString(R.string.otp_sent_to_registered_email), alert());
        // Neither a failed check nor a resend leaves the OTP screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordResetsItOnServer() throws Exception {
        signUpMe();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(activity, R.id.editTextEmail, "me@example.com");
        click(activity, R.id.buttonReset);
        // The confirmation shows, and ok closes the screen.
        assertEquals(activity.getString(R.string.new_password_sent_to_registered_email), alert());
        ok();
        assertTrue(activity.isFinishing());
        // The old password no longer works, so the reset reached the server.
        assertEquals("invalid password", api.login(form("email", "me@example.com", "password", "secret",
                "fcmToken", MY_TOKEN)).execute().body().getStatus());
    }

    @Test
    public void forgotPasswordReportsUnknownEmail() {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(activity, R.id.editTextEmail, "nobody@example.com");
        click(activity, R.id.buttonReset);
        // An unknown email is reported with the same alert as on the login screen.
        assertEquals(activity.getString(R.string.alert_email_not_exist), alert());
    }

    @Test
    public void forgotPasswordLeftWhilePendingShowsNoAlert() throws Exception {
        signUpMe();
        ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        type(screen.get(), R.id.editTextEmail, "me@example.com");
        click(screen.get(), R.id.buttonReset);
        // The progress dialog shown while the request is in flight.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The screen is torn down before the reply arrives.
        screen.pause().stop().destroy();
        // Once the request is done, its answer waits on the main looper.
        Dispatcher requests = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // Waits for OkHttp to finish the call, then runs the callback queued on the main looper.
        waitFor(() -> requests.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No alert replaced the progress dialog, so the reply showed nothing on a destroyed
        // screen.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void changedPasswordLogsInAtNextStart() throws Exception {
        home();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.editTextCurrentPassword, "wrong");
        type(activity, R.id.editTextNewPassword, "better");
        click(activity, R.id.buttonChangePassword);
        // The wrong current password is reported as a field error once the server replies.
        waitFor(() -> error(activity, R.id.textInputLayoutCurrentPassword) != null);
        assertEquals(activity.getString(R.string.error_current_password), error(activity, R.id.textInputLayoutCurrentPassword));
        type(activity, R.id.editTextCurrentPassword, "secret");
        click(activity, R.id.buttonChangePassword);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The next start logs in with the new password and reaches home, so the stored password
        // was updated as well.
        assertEquals(MainActivity.class.getName(), next(start()));
    }

    @Test
    public void logOutClearsServerTokenTellsContactsAndShowsLogin() throws Exception {
        MainActivity main = home();
        String me = User.userId;
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, R.id.textViewLogout);
        // Confirms the log-out prompt.
        ok();
        assertEquals(activity.getString(R.string.logout_success), alert());
        // The server's copy of Me's token is now empty.
        assertEquals("", api.profileInfo(me, "1").execute().body().getFcmToken());
        // Asha's device was sent a profile packet with the token and online status cleared.
        assertTrue(toldLoggedOut("token-asha", me));
        assertSignedOut(activity);
        // Dismissing the success alert opens login and finishes home.
        ok();
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(main.isFinishing());
    }

    @Test
    public void deleteProfileRemovesAccountTellsContactsAndShowsLogin() throws Exception {
        MainActivity main = home();
        String me = User.userId;
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, R.id.textViewDeleteAccount);
        // Confirms the delete prompt.
        ok();
        assertEquals(activity.getString(R.string.profile_deleted_sccessfully), alert());
        // Contacts are told the same way as on log-out.
        assertTrue(toldLoggedOut("token-asha", me));
        assertSignedOut(activity);
        ok();
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(main.isFinishing());
        // The same email signs up again with success, so the account is gone from the server.
        assertEquals("success", api.signUp(form("gender", "Male", "name", "Me", "email", "me@example.com",
                "password", "secret", "fcmToken", MY_TOKEN)).execute().body().getStatus());
    }

    @Test
    public void tokenRefreshIsStoredAndSentForSignedInUser() throws Exception {
        home();
        // FCM issues a token into firebase-iid's own store (sender id from values/strings.xml).
        Field field = FirebaseInstanceId.class.getDeclaredField("store");
        // The store is a private static field, so it is read by reflection.
        field.setAccessible(true);
        Object store = field.get(null);
        Method save = store.getClass().getMethod("saveToken", String.class, String.class, String.class,
                String.class, String.class);
        Method clear = store.getClass().getMethod("deleteAll");
        save.setAccessible(true);
        clear.setAccessible(true);
        // Seeds the store with token-new for the app's sender id.
        save.invoke(store, "", "123456789012", "*", "token-new", "0");
        // The finally block empties the store and restores AppConfig.token so later tests see
        // MY_TOKEN again.
        try {
            // Cleared so that the next started service is the one onNewToken starts.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            // onNewToken starts MyFirebaseInstanceIDService instead of doing the work itself; the
            // test then runs that service by hand.
            Robolectric.buildService(MyFirebaseMessagingService.class).get().onNewToken("token-new");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(MyFirebaseInstanceIDService.class.getName(), started.getComponent().getClassName());
            // Delivers the start command with the intent onNewToken used.
            Robolectric.buildService(MyFirebaseInstanceIDService.class, started).create().startCommand(0, 1);
        } finally {
            clear.invoke(store);
            AppConfig.token = MY_TOKEN;
        }
        DataProcessor prefs = new DataProcessor(RuntimeEnvironment.getApplication());
        // The new token lands in preferences and in the stored user row.
        assertEquals("token-new", prefs.getString(prefs.FCMDeviceToken, ""));
        assertEquals("token-new", new DBHandler(RuntimeEnvironment.getApplication()).getUserData().fcmToken);
        // Sending the token to the server is asynchronous, so profileInfo is polled until it
        // reports the new token.
        waitFor(() -> {
            try {
                return "token-new".equals(api.profileInfo(User.userId, "1").execute().body().getFcmToken());
            } catch (Exception e) {
                // Checked exceptions cannot leave the lambda, so they are rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }
}
