/*
 * Handles a new Firebase device token. onStartCommand runs onTokenRefresh, which fetches the
 * current token and passes it to sendRegistrationToServer. That method first writes the token to
 * the local database, to the FCMDeviceToken preference and to AppConfig.token. It then sends the
 * token through ApiInterface.updateFirebaseToken, but only when the device is online and a user id
 * is set.
 */
package com.miderix.vmates.Utilities;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import android.content.Intent;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    /**
     * Started by MyFirebaseMessagingService.onNewToken, since FCM calls no onTokenRefresh itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        // stopSelf(startId) stops the service only if no later start request has arrived.
        // START_NOT_STICKY keeps the system from restarting the service after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the InstanceID token is created or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logs.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the token locally and sends it to the app server for the current user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The local copies are updated before the online and user checks, so they hold the newest
        // token even when the upload is skipped.
        new DBHandler(this).updateFcmToken(this,User.userId, token);
        DataProcessor mDataProcessor = new DataProcessor(this);
        mDataProcessor.setString(mDataProcessor.FCMDeviceToken, token);
        AppConfig.token = token;
        if(ConnectionDetector.isOnline(this)) {
            // With an empty User.userId the upload is skipped.
            if (User.userId.length() > 0) {
                HashMap<String, RequestBody> hashMap = new HashMap<>();
                hashMap.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
                hashMap.put("fcmToken", RequestBody.create(MultipartBody.FORM, token));
                ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
                Call<ResponseBodyStatus> call = apiInterface.updateFirebaseToken(hashMap);
                call.enqueue(new Callback<ResponseBodyStatus>() {
                    @Override
                    public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                        // The reply and any failure are both ignored, and this class never resends
                        // the token later.
                        response.isSuccessful();
                    }

                    @Override
                    public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {

                    }
                });
            }
        }
    }
}
