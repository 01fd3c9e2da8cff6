package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccount;
import com.miderix.vmates.Retrofit.ResponseBodyAccountInfo;
import com.miderix.vmates.server.StandInServer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account calls through ApiInterface against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        AppConfig.WEB_SERVICE_URL = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<String, RequestBody> form(String... pairs) {
        Map<String, RequestBody> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], RequestBody.create(MultipartBody.FORM, pairs[i + 1]));
        }
        return data;
    }

    @Test
    public void signUpVerifyAndLogIn() throws Exception {
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        ResponseBodyAccount account = api.signUp(form("gender", "Male", "name", "Ann", "email", "ann@example.com",
                "password", "secret", "fcmToken", "t1", "latitude", "0.0", "longitude", "0.0", "city", "",
                "country", "")).execute().body();
        assertEquals("success", account.getStatus());
        String otp = server.lastOtp("ann@example.com");
        assertNotNull(otp);

        assertEquals("invalid otp", api.OTPVerification(form("userId", account.getUserId(), "email",
                "ann@example.com", "name", "Ann", "otp", "x" + otp, "fcmToken", "t1")).execute().body().getStatus());
        assertEquals("success", api.OTPVerification(form("userId", account.getUserId(), "email", "ann@example.com",
                "name", "Ann", "otp", otp, "fcmToken", "t1")).execute().body().getStatus());

        ResponseBodyAccountInfo info = api.login(form("email", "ann@example.com", "password", "secret",
                "fcmToken", "t1")).execute().body();
        assertEquals("success", info.getStatus());
        assertEquals(account.getUserId(), info.getUserId());
        assertEquals(1, info.getUserStatus());
        assertEquals("invalid password", api.login(form("email", "ann@example.com", "password", "wrong",
                "fcmToken", "t1")).execute().body().getStatus());
    }
}
