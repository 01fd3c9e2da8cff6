package com.miderix.vmates;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.MyFirebaseMessagingService;
import com.miderix.vmates.server.StandInServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server, points AppConfig at it, and lets the app's threads and looper run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        // Retrofit hands callbacks to the main looper only on Android's VM, which it knows by this name.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** The FCM token of the app under test. */
    protected static final String MY_TOKEN = "token-me";
    protected StandInServer server;
    protected ApiInterface api;

    @Before
    public void startServer() throws Exception {
        // Android starts the manifest's content providers with the app; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        server = StandInServer.start(0);
        AppConfig.WEB_SERVICE_URL = "http://127.0.0.1:" + server.port() + "/";
        AppConfig.FCM_SERVER_URL = AppConfig.WEB_SERVICE_URL + "fcm/send";
        api = ApiClient.getClient().create(ApiInterface.class);
        DataProcessor prefs = new DataProcessor(RuntimeEnvironment.getApplication());
        prefs.setString(prefs.FCMDeviceToken, MY_TOKEN);
    }

    protected static Map<String, RequestBody> form(String... pairs) {
        Map<String, RequestBody> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], RequestBody.create(MultipartBody.FORM, pairs[i + 1]));
        }
        return data;
    }

    /** Signs a user up on the server and verifies the OTP it issued; returns the user's id. */
    protected String signUp(String name, String email, String password, String gender, String token) throws Exception {
        String userId = api.signUp(form("gender", gender, "name", name, "email", email, "password", password,
                "fcmToken", token, "latitude", "0.0", "longitude", "0.0", "city", "Pune", "country", "India"))
                .execute().body().getUserId();
        api.OTPVerification(form("userId", userId, "email", email, "name", name, "otp", server.lastOtp(email),
                "fcmToken", token)).execute();
        return userId;
    }

    /** Stores a returning user on the device, as a login leaves it. */
    protected static void storeUser(String email, String password) {
        DBHandler dbHandler = new DBHandler(RuntimeEnvironment.getApplication());
        dbHandler.onUpgrade();
        UserData user = new UserData();
        user.email = email;
        user.password = password;
        dbHandler.insertUser(user);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Hands the FCM messages kept for this token to the app's messaging service, as FCM would. */
    protected int deliver(String token) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        int n = 0;
        for (Map<String, String> data : server.takeMessages(token)) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : data.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
            service.onMessageReceived(new RemoteMessage(bundle));
            n++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }
}
