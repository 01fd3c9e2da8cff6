/*
 * Shows a running call and, for the caller only, bills it by the minute. onCreate reads the call's
 * extras, marks AppConfig.isInCall, wires the end button and a receiver for the peer's stop
 * broadcast, then starts a once-a-second ticker on the main looper. The end button, the peer's
 * broadcast, an unpaid minute and the screen's own onDestroy all go through endCall, whose ended
 * flag makes it act once. endCall saves the duration to call history, clears isInCall and, unless
 * the peer ended the call, sends the peer an FCM end packet before finishing.
 */
package com.miderix.vmates;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.MyCoins;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.HttpConnection;
import com.miderix.vmates.Utilities.Logs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The in-call screen: the peer's name and picture, the running duration and an end button.
 * The caller pays COINS_PER_MINUTE_VIDEO_CALL for each started minute; a minute that can't be
 * paid ends the call.
 */
public class VideoCallViewActivity extends AppCompatActivity {
    private static String TAG = VideoCallViewActivity.class.getSimpleName();

    /**
     * Filled from the intent extras in onCreate; image may stay null, and then the plain
     * placeholder is drawn.
     */
    private String profileId = "", name = "", image, fcmToken = "", channelName = "", callToken = "";
    /**
     * ended turns true once the call is over and is never cleared. The ticker, the lifecycle
     * callback, onDestroy, endCall and endUnpaid all check it.
     */
    private boolean outGoing, ended = false;
    private TextView textViewYourName, textViewDuration;
    private ImageView imageViewYourProfilePic, buttonEndCall;
    private DBHandler dbHandler;
    private ApiInterface apiService;
    /**
     * Bound to the main looper, so ticks and their view updates run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Base for the call clock in elapsed-realtime milliseconds, which keep counting through deep
     * sleep and ignore wall-clock changes.
     */
    private long startTime;
    /**
     * Minutes charged so far; the ticker keeps it one ahead of the completed minutes.
     */
    private int paidMinutes = 0;
    /**
     * Formats the timestamp part of the end packet's id with AppConfig's pattern.
     */
    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // A tick already posted before the call ended does nothing and does not repost itself.
            if (ended) {
                return;
            }
            textViewDuration.setText(duration());
            // Charging is in advance: at 0 s, 0 < 0/60+1 charges minute one; at 59 s, 1 < 1 is
            // false; at 60 s, 1 < 2 charges minute two. Only the caller pays.
            if (outGoing && paidMinutes < seconds() / 60 + 1) {
                // Counted before the request goes out, so a slow reply is not charged a second
                // time on the next tick.
                paidMinutes++;
                chargeMinute();
            }
            // The next tick lands on the next whole second of the call.
            handler.postDelayed(this, 1000 - (SystemClock.elapsedRealtime() - startTime) % 1000);
        }
    };

    // The ringing screen clears isInCall in its onDestroy, after this screen has started.
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            // While the call is live, any activity's destroy sets the flag back to true, so an
            // earlier screen clearing it on teardown cannot leave the app believing no call runs.
            if (!ended) {
                AppConfig.isInCall = true;
            }
        }

        // The remaining callbacks are required by the interface and do nothing.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a stop for this peer and this channel ends the call. endCall(false) sends no
            // end packet back, since the stop came from the other side.
            if (intent.getAction().equals(AppConfig.VIDEO_CALL_STOPPED_ACTIVITY) &&
                    profileId.equals(intent.getStringExtra("userId")) &&
                    channelName.equals(intent.getStringExtra("channelName"))) {
                endCall(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call_view);

        // Set before the extras are read; the failure branch below clears it again.
        AppConfig.isInCall = true;
        // Registered on the application so it sees every activity's destroy, not only this one's;
        // onDestroy removes it.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        try {
            profileId = getIntent().getExtras().getString("profileId");
            name = getIntent().getExtras().getString("name");
            image = getIntent().getExtras().getString("image");
            fcmToken = getIntent().getExtras().getString("fcmToken");
            channelName = getIntent().getExtras().getString("channelName");
            callToken = getIntent().getExtras().getString("callToken");
            outGoing = getIntent().getExtras().getBoolean("outGoing");
        } catch (Exception e) {
            // Without extras the getString calls throw. Setting ended keeps onDestroy from calling
            // endCall, which would need dbHandler, still null here, and stops the lifecycle
            // callback from restoring isInCall.
            ended = true;
            AppConfig.isInCall = false;
            finish();
            return;
        }

        dbHandler = new DBHandler(this);
        // Uses ApiClient's shared client, so the current WEB_SERVICE_URL applies.
        apiService = ApiClient.getClient().create(ApiInterface.class);

        imageViewYourProfilePic = (ImageView) findViewById(R.id.imageViewYourProfilePic);
        textViewYourName = (TextView) findViewById(R.id.textViewYourName);
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        buttonEndCall = (ImageView) findViewById(R.id.buttonEndCall);

        // A null image loads the placeholder drawable itself; otherwise that drawable shows while
        // loading and on error, and both paths crop to a circle.
        if (image != null) {
            Glide.with(this).load(image).
                    placeholder(R.drawable.ic_person_video_call).error(R.drawable.ic_person_video_call).
                    apply(RequestOptions.circleCropTransform()).into(imageViewYourProfilePic);
        } else {
            Glide.with(this).load(R.drawable.ic_person_video_call).
                    apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_person_video_call).into(imageViewYourProfilePic);
        }
        // The name is decoded twice: first to turn entities into markup text, then to render that
        // markup, so "&lt;b&gt;Ann" shows Ann in bold. Android N and later take the legacy mode
        // flag; older releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewYourName.setText(Html.fromHtml(Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewYourName.setText(Html.fromHtml(Html.fromHtml(name).toString()));
        }

        buttonEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so extra taps do nothing; endCall would also ignore a repeat.
                buttonEndCall.setEnabled(false);
                buttonEndCall.setImageResource(R.drawable.btn_endcall_pressed);
                endCall(true);
            }
        });

        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(AppConfig.VIDEO_CALL_STOPPED_ACTIVITY), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The clock starts here, after the screen is laid out.
        startTime = SystemClock.elapsedRealtime();
        // Runs the first tick at once: it shows 00:00:00 and, for the caller, charges the first
        // minute before any time has passed.
        ticker.run();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks first, so none runs while the screen is torn down.
        handler.removeCallbacks(ticker);
        // Unregistering throws if the receiver was never registered, as on the missing-extras
        // path; that exception is swallowed.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }
        // A destroy that did not come through endCall still saves the duration and tells the peer.
        if (!ended) {
            endCall(true);
        }
        // Removed only after endCall has set ended and cleared isInCall.
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onDestroy();
    }

    /**
     * Back is ignored; the call ends with the end button or when the peer ends it.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Whole seconds since startTime, truncated, so 1999 ms counts as 1.
     */
    private long seconds() {
        return (SystemClock.elapsedRealtime() - startTime) / 1000;
    }

    private String duration() {
        long s = seconds();
        // Hours are not wrapped: 3725 s gives 01:02:05, and 100 hours shows 100:00:00.
        // Locale.ENGLISH keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /**
     * Stores the duration and closes; notifyPeer sends VIDEO_CALL_END to the peer first.
     */
    private void endCall(boolean notifyPeer) {
        // Guards against repeats, since the button, the peer's broadcast, endUnpaid and onDestroy
        // can each reach this method.
        if (ended) {
            return;
        }
        ended = true;
        // With the ticker removed, no further minute is charged.
        handler.removeCallbacks(ticker);
        // Computed once, so the logged and stored durations agree.
        String callDuration = duration();
        Logs.d(TAG, "Call ended " + channelName + " " + callDuration);
        // The history row is found by callToken and channelName; a CALL_HISTORY_ACTIVITY broadcast
        // follows so listeners can reload.
        dbHandler.updateCallHistoryDuration(callToken, channelName, callDuration);
        sendBroadcast(new Intent(AppConfig.CALL_HISTORY_ACTIVITY));
        // Cleared after ended is set, so the lifecycle callback will not set it back.
        AppConfig.isInCall = false;

        // When offline, or when the peer already ended the call, the screen closes at once without
        // a packet.
        if (notifyPeer && ConnectionDetector.isOnline(this)) {
            final JSONArray deviceToken = new JSONArray();
            // The packet is addressed only to the peer's FCM token.
            deviceToken.put(fcmToken);
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        JSONObject callBackdata = new JSONObject();
                        // The sender id and the channel name travel as a JSON string nested inside
                        // the data payload.
                        callBackdata.put("userId", User.userId);
                        callBackdata.put("channelName", channelName);
                        // The packet id joins the sender id, the formatted current time and the
                        // stop-request priority.
                        String packetId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime()) + AppConfig.PRIORITY_VIDEO_CALL_STOP_REQUEST;
                        JSONObject endDataObj = new JSONObject();
                        JSONObject endDataObj1 = new JSONObject();
                        endDataObj1.put("id", packetId);
                        endDataObj1.put("type", AppConfig.VIDEO_CALL_END_REQUEST);
                        endDataObj1.put("json", callBackdata.toString());
                        endDataObj.put("data", endDataObj1);
                        endDataObj.put("registration_ids", deviceToken);
                        // Returns the FCM reply text. Any failure, including an HTTP error status,
                        // is printed and yields null.
                        return HttpConnection.postToFCM(endDataObj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    // Runs whatever the send returned, so a failed notice still closes the screen,
                    // though only after the attempt.
                    finish();
                }
            }.execute();
        } else {
            finish();
        }
    }

    /**
     * Debits one minute through updateCoins.php and records it, as ProfileActivity does for a
     * phone number. With too few coins, offline or when the debit is refused, the call ends.
     */
    private void chargeMinute() {
        // Checked locally first: with User.coins below one minute's price, or with no network, no
        // request is made and the call ends.
        if (User.coins < AppConfig.COINS_PER_MINUTE_VIDEO_CALL || !ConnectionDetector.isOnline(this)) {
            endUnpaid("coins " + User.coins);
            return;
        }
        HashMap<String, RequestBody> data = new HashMap<>();
        // Sent as multipart form parts; minusCoins is the per-minute price.
        data.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
        data.put("minusCoins", RequestBody.create(MultipartBody.FORM, String.valueOf(AppConfig.COINS_PER_MINUTE_VIDEO_CALL)));
        apiService.updateCoins(data).enqueue(new Callback<MyCoins>() {
            @Override
            public void onResponse(Call<MyCoins> call, Response<MyCoins> response) {
                // On success the server's balance replaces the local one instead of being
                // subtracted locally, so the two stay in step.
                if (response.isSuccessful() && response.body().getStatus().equalsIgnoreCase("success")) {
                    User.coins = response.body().getCoins();
                    String message = String.format(getString(R.string.used_n_coins_for_video_call), AppConfig.COINS_PER_MINUTE_VIDEO_CALL);
                    // Each paid minute adds one debit row to the transaction history.
                    dbHandler.addToTransactionHistory(AppConfig.DEBIT, AppConfig.PACKAGE_VIDEO_CALL, String.valueOf(AppConfig.COINS_PER_MINUTE_VIDEO_CALL), message);
                } else {
                    // The logged reason is the server's status word on a 2xx reply, otherwise the
                    // HTTP code.
                    endUnpaid(response.isSuccessful() ? response.body().getStatus() : String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<MyCoins> call, Throwable t) {
                // A transport failure ends the call as well.
                endUnpaid(t.getMessage());
            }
        });
    }

    /**
     * The next minute can't be paid: the call ends as the end button ends it and the caller is told.
     */
    private void endUnpaid(String reason) {
        // Logged even when the call has already ended, so a late reply still leaves a trace.
        Logs.d(TAG, "Minute not charged: " + reason);
        // A refusal that arrives after the call ended shows no toast.
        if (!ended) {
            Toast.makeText(getApplicationContext(), getString(R.string.call_ended_no_coins), Toast.LENGTH_LONG).show();
            endCall(true);
        }
    }
}
