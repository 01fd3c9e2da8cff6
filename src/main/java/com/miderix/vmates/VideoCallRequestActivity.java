/*
 * Shows an incoming video call: the caller's profile and call channel come from the launching
 * intent, the screen is kept awake, and the phone buzzes until the user answers or rejects.
 * Answering, rejecting, refusing a permission or letting the ringing timer run out all end in
 * responseVideoCall. That method posts the status to the caller's FCM token through
 * HttpConnection.postToFCM. It then opens VideoCallViewActivity if the call was answered, and
 * finishes in every case. A broadcast with a stopped status for the same caller and channel closes
 * the screen, and AppConfig.isInCall stays true from onCreate until onDestroy.
 */
package com.miderix.vmates;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.HttpConnection;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallRequestActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries a different code.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] to [2] as audio, camera
     * and storage, in this order.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Both are filled from the intent extras and together name the call. They are used for the
     * call-history update, the outgoing response and the match against stop broadcasts.
     */
    private String channelName = "", callToken = "";

    private DBHandler dbHandler;
    private ImageView imageViewYourProfilePic;
    private TextView textViewYourName;
    private ImageView buttonAnswer, buttonReject;
    private Profile profile;
    private Vibrator vibrator;

    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);

    private SensorManager sensorManager;
    private PowerManager powerManager;
    private WindowManager windowManager;
    private PowerManager.WakeLock wakeLock;
    private Spanned spannedName;

    /**
     * Ticks every 3000 ms for AppConfig.CALL_REQUEST_RINGING_TIME and buzzes for 1000 ms on each
     * tick, so the phone vibrates one second out of every three.
     */
    CountDownTimer countDownTimer = new CountDownTimer(AppConfig.CALL_REQUEST_RINGING_TIME, 3000) {
        public void onTick(long millisUntilFinished) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(1000);
            }
        }

        // A call nobody answers ends as a rejection, so the caller still gets a response.
        public void onFinish() {
            responseVideoCall(AppConfig.CALL_REJECTED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay();
            // The bright-screen lock keeps the display lit while the call rings; onDestroy
            // releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_video_call_request);


        // getExtras() returning null makes these calls throw, and the catch then finishes the
        // activity.
        try {
            profile = new Profile();
            profile.profileId = getIntent().getExtras().getString("userId");
            profile.name = getIntent().getExtras().getString("name");
            profile.image = getIntent().getExtras().getString("profilePic");
            profile.fcmToken = getIntent().getExtras().getString("fcmToken");
            channelName = getIntent().getExtras().getString("channelName");
            callToken = getIntent().getExtras().getString("callToken");
        } catch (Exception e) {
            finish();
        }

        AppConfig.isInCall = true;
        dbHandler = new DBHandler(this);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        buttonAnswer = findViewById(R.id.buttonAnswer);
        buttonReject = findViewById(R.id.buttonReject);

        imageViewYourProfilePic = findViewById(R.id.imageViewYourProfilePic);
        textViewYourName = findViewById(R.id.textViewYourName);

        // With no image URL the placeholder drawable is loaded directly. With a URL that fails to
        // load, the error drawable shows the same icon.
        if (profile.image != null) {
            Glide.with(this).load(profile.image)
                    .placeholder(R.drawable.ic_person_video_call)
                    .error(R.drawable.ic_person_video_call)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageViewYourProfilePic);
        } else {
            Glide.with(this).load(R.drawable.ic_person_video_call)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_person_video_call)
                    .into(imageViewYourProfilePic);
        }


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Decodes twice so a name escaped twice still shows plainly: "&amp;amp;" becomes
            // "&amp;" and then "&".
            spannedName = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            // Same double decode as above, using the single-argument form available before API 24.
            spannedName = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }
        textViewYourName.setText(spannedName);

        buttonAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled before the network task starts, so a second tap cannot
                // send a second response.
                buttonAnswer.setEnabled(false);
                buttonReject.setEnabled(false);
                buttonAnswer.setImageResource(R.drawable.btn_startcall_pressed);
                buttonReject.setImageResource(R.drawable.btn_endcall_pressed);
                // Answering and rejecting store the same history status; only the status sent to
                // the caller tells them apart.
                dbHandler.updateCallHistoryStatus(callToken, channelName, AppConfig.INCOMING_CALL);

                responseVideoCall(AppConfig.CALL_ANSWERED);
            }
        });

        buttonReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonAnswer.setEnabled(false);
                buttonReject.setEnabled(false);
                buttonAnswer.setImageResource(R.drawable.btn_startcall_pressed);
                buttonReject.setImageResource(R.drawable.btn_endcall_pressed);
                dbHandler.updateCallHistoryStatus(callToken, channelName, AppConfig.INCOMING_CALL);

                responseVideoCall(AppConfig.CALL_REJECTED);
            }
        });

        // Ask for permissions at runtime.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID)
                && checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)
                && checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
        }

        // The timer starts only after the listeners exist, because its onFinish calls
        // responseVideoCall just as the reject button does.
        countDownTimer.start();

        // Registered for the whole life of the activity; onDestroy unregisters it.
        registerReceiver(broadcastReceiver, new IntentFilter(AppConfig.INCOMING_VIDEO_CALL_RESPONSE_ACTIVITY));
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four checks must match. A stop broadcast for another caller or channel is
            // ignored, and so is any status other than CALL_STOPPED.
            if (intent.getAction().equals(AppConfig.INCOMING_VIDEO_CALL_RESPONSE_ACTIVITY) &&
                    intent.getStringExtra("userId").equals(profile.profileId) &&
                    intent.getStringExtra("channelName").equals(channelName) &&
                    intent.getStringExtra("status").equals(AppConfig.CALL_STOPPED)) {
                finish();
            }
        }
    };

    /**
     * Requests the whole REQUESTED_PERMISSIONS array, not only the permission being checked, so
     * the callback always reports three results. Because onCreate chains the calls with &&,
     * checking stops at the first missing permission, and the user sees a single dialog.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            // Declining any one of the three permissions rejects the call, and so does an
            // interrupted request, which hands back no results.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED
                    || grantResults[2] != PackageManager.PERMISSION_GRANTED) {

                // Shows the refusal to the user before the call is rejected.
                showLongToast("Need '" + android.Manifest.permission.RECORD_AUDIO + "', '" +
                        android.Manifest.permission.CAMERA + "', '" +
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE + ", " + "permissions for Video Call");

                responseVideoCall(AppConfig.CALL_REJECTED);
            }
        }
    }

    /**
     * Posts through runOnUiThread, so the method can be called from any thread.
     */
    private void showLongToast(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The empty body disables the back button. The screen can close only through answer, reject,
     * timeout, a stop broadcast or a refused permission.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        AppConfig.isInCall = false;
        // Releasing a lock that is no longer held would throw, so the lock is released only while
        // it is held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        try {
            vibrator.cancel();
        } catch (Exception e) {
        }

        // Cancelling the timer keeps onFinish from sending a rejection after the screen has
        // closed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        try {
            // unregisterReceiver throws if the receiver is not registered; the empty catch lets
            // onDestroy carry on to super.onDestroy().
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Stops the vibration, then sends the status on a background AsyncTask. Once the request
     * returns or fails, it either opens the call screen or finishes. Offline, nothing is sent and
     * the activity simply finishes.
     */
    private void responseVideoCall(final String status) {

        try {
            vibrator.cancel();
        } catch (Exception e) {
        }

        if (ConnectionDetector.isOnline(this)) {
            final JSONArray recipients = new JSONArray();
            // The caller's FCM token is the only recipient.
            recipients.put(profile.fcmToken);

            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // This inner object tells the caller who responded, on which channel,
                            // and with what status.
                            jsonObject.put("userId", User.userId);
                            jsonObject.put("channelName", channelName);
                            jsonObject.put("status", status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The packet id joins this user's id, the current time in
                        // AppConfig.TIMESTAMP_FORMAT and the video-call-response priority suffix,
                        // so two responses from one user differ by their time.
                        String packetId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime());
                        packetId += AppConfig.PRIORITY_VIDEO_CALL_RESPONSE;

                        JSONObject rootObject = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("id", packetId);
                        dataObject.put("type", AppConfig.VIDEO_CALL_RESPONSE);
                        // The inner payload travels as a string under "json", not as a nested
                        // object.
                        dataObject.put("json", jsonObject.toString());

                        rootObject.put("data", dataObject);
                        rootObject.put("registration_ids", recipients);

                        return HttpConnection.postToFCM(rootObject.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Any failure returns null. onPostExecute ignores the result, so the screen
                    // moves on whether or not the post went through.
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    if (status.equals(AppConfig.CALL_ANSWERED)) {
                        // The call screen receives the same profile, channel and token, and
                        // outGoing is false so it treats the call as incoming.
                        Intent intent = new Intent(getBaseContext(), VideoCallViewActivity.class);
                        intent.putExtra("profileId", profile.profileId);
                        intent.putExtra("name", profile.name);
                        intent.putExtra("image", profile.image);
                        intent.putExtra("fcmToken", profile.fcmToken);
                        intent.putExtra("channelName", channelName);
                        intent.putExtra("callToken", callToken);
                        intent.putExtra("outGoing", false);
                        startActivity(intent);
                    }

                    finish();
                }
            }.execute();
        } else {
            // Without a connection no response is sent at all; the user sees a short notice and
            // the screen closes.
            Toast.makeText(getApplicationContext(), getString(R.string.alert_internet_not_avialable), Toast.LENGTH_SHORT).show();

            finish();
        }
    }
}
