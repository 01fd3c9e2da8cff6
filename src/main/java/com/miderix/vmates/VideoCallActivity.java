/*
 * Places an outgoing video call and waits for the callee to answer. onCreate reads the callee's
 * profile from intent extras, builds a channel name and a call token, logs the attempt to call
 * history and shows the callee's picture and name. It then either sends the call request or asks
 * for camera permission, and onRequestPermissionsResult resumes the flow once permission is
 * granted. A looping ring tone plays while a broadcast receiver waits for a reply that matches
 * both the callee id and the channel. An answer opens VideoCallViewActivity, and any other
 * matching reply shows a toast and closes the screen. A countdown timer, the cancel button or a
 * reply can end the wait, and onDestroy clears the static AppConfig.isInCall flag and releases the
 * wake lock, player, timer and receiver.
 */
package com.miderix.vmates;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.HttpConnection;
import com.miderix.vmates.Utilities.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate fixes channelName and callToken once, and the send tasks, the receiver and the call
 * screen all reuse them; mediaPlayer is only set when ringing() runs.
 */
public class VideoCallActivity extends AppCompatActivity {
    /**
     * Request code that lets onRequestPermissionsResult tell this activity's permission request
     * apart from any other.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Only the camera is requested, and the checks below read it as index 0.
     */
    private static final String[] REQUESTED_PERMISSIONS = {

            Manifest.permission.CAMERA,
    };
    private SensorManager sensorManager;
    private PowerManager powerManager;
    private WindowManager windowManager;
    /**
     * Acquired in onCreate and released in onDestroy only if it is still held.
     */
    private PowerManager.WakeLock wakeLock;
    private ImageView buttonCancel;
    private ImageView imageViewYourProfilePic;
    private TextView textViewYourName;
    /**
     * The decoded name is kept so the toasts can insert it with String.format.
     */
    private Spanned spannedName;
    private Profile profile;
    /**
     * Stays null until ringing() runs, which is why every stop or release call on it is wrapped in
     * a try/catch.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Keys the response matching in the receiver and is sent in both the start and the stop
     * requests.
     */
    private String channelName = "";
    private String callToken = "";
    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);
    private DBHandler dbHandler;
    //CountDown timer for call to disconnect automatically if other side not answered
    CountDownTimer countDownTimer = new CountDownTimer(AppConfig.CALL_REQUEST_WAITING_TIME, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            finish();
            // The toast uses the application context, so it still shows after finish() closes the
            // activity.
            Toast.makeText(getApplicationContext(), getString(R.string.not_answered), Toast.LENGTH_SHORT).show();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay();
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen lit while waiting. Any failure here is
            // caught, so the layout is still set up.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        } catch (Exception e){
            e.printStackTrace();
        }
        setContentView(R.layout.activity_video_call);
        try {
            profile = new Profile();
            // A missing extras bundle throws here and the catch calls finish(). finish() does not
            // leave onCreate, so the steps below still run with whichever fields were set.
            profile.profileId = getIntent().getExtras().getString("profileId");
            profile.name = getIntent().getExtras().getString("name");
            profile.age = getIntent().getExtras().getString("age");
            profile.gender = getIntent().getExtras().getString("gender");
            profile.location = getIntent().getExtras().getString("location");
            profile.image = getIntent().getExtras().getString("image");
            profile.fcmToken = getIntent().getExtras().getString("fcmToken");
            profile.onlineStatus = getIntent().getExtras().getString("onlineStatus");
        } catch (Exception e) {
            finish();
        }
        // A static flag shared across the app; onDestroy sets it back to false.
        AppConfig.isInCall = true;
        //Generate Channel Name & Call Token
        channelName = AppConfig.VIDEO_CALL_CHANNEL_NAME +User.userId+ "_" +profile.profileId;
        // The token is the current time in AppConfig.TIMESTAMP_FORMAT and is passed on to
        // VideoCallViewActivity when the call is answered.
        callToken = timeStampDateFormat.format(Calendar.getInstance().getTime());
        //Save to call history
        dbHandler = new DBHandler(this);
        // Logged before the permission and network checks, so every opened attempt is recorded as
        // an outgoing video call.
        dbHandler.saveToCallHistory(this, profile, AppConfig.VIDEO_CALL, AppConfig.OUTGOING_CALL, channelName, callToken);
        buttonCancel = (ImageView) findViewById(R.id.buttonCancel);
        imageViewYourProfilePic = (ImageView) findViewById(R.id.imageViewYourProfilePic);
        textViewYourName = (TextView) findViewById(R.id.textViewYourName);
        //Load profile image with default profile pic
        if(profile.image != null) {
            // The placeholder shows while loading and the error drawable shows if the URL fails,
            // both cropped to a circle.
            Glide.with(this).load(profile.image).
                    placeholder(R.drawable.ic_person_video_call).error(R.drawable.ic_person_video_call).
                    apply(RequestOptions.circleCropTransform()).into(imageViewYourProfilePic);
        } else {
            // With no image URL, the default drawable itself is loaded through Glide so it gets
            // the same circular crop.
            Glide.with(this).load(R.drawable.ic_person_video_call).
                    apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_person_video_call).into(imageViewYourProfilePic);
        }
        //Set name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The name is HTML-decoded twice, so a name escaped twice still shows as plain text.
            // For example, "Tom &amp;amp; Jerry" becomes "Tom &amp; Jerry" and then "Tom & Jerry".
            spannedName = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            // Older releases use the Html.fromHtml overload that takes no flags, with the same two
            // decoding passes.
            spannedName = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }
        textViewYourName.setText(spannedName);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopVideoCall();
            }
        });
        //Request permission to make call
        if (ActivityCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            // Without a token for the callee there is nobody to send the request to, so the user
            // is told and the screen closes.
            if (profile.fcmToken.length() > 0) {
                requestVideoCall();
            } else {
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.alert_user_not_using_app_for_call), spannedName), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // The answer arrives in onRequestPermissionsResult, which starts the call from there.
            // The timer and receiver below are set up on both branches.
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, PERMISSION_REQ_ID);
        }
        countDownTimer.start();
        //Register receiver to get call status (Answered or not) from other side
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(AppConfig.OUTGOING_VIDEO_CALL_RESPONSE_ACTIVITY), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQ_ID) {
            // An interrupted request hands back no results, which counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is checked again with the system before the request is sent.
                if (ActivityCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    requestVideoCall();
                } else {
                    // If the system still reports the camera as missing, the permission set from
                    // AppConfig is requested under the same request code, which brings control
                    // back into this method.
                    ActivityCompat.requestPermissions(this,
                            AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS,
                            PERMISSION_REQ_ID);
                }
            }
            // An empty result or a denial closes the screen after the toast.
            if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showLongToast("Need 'android.permission.RECORD_AUDIO', 'android.permission.CAMERA', 'android.permission.WRITE_EXTERNAL_STORAGE, permissions for Video Call");
                finish();
            }
        }

    }
    private void showLongToast(final String msg) {
        // Posting to the UI thread lets this be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    protected void onDestroy() {
        AppConfig.isInCall = false;
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        // mediaPlayer is null when ringing never started, and that exception is deliberately
        // swallowed. Otherwise the player is released along with the screen.
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {

        }
        // Cancelling keeps onFinish from firing and showing "not answered" after the screen is
        // gone.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        try {
            // Any exception from unregistering is swallowed so that super.onDestroy() still runs.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e){

        }
        super.onDestroy();
    }

    /**
     * The empty body disables the back button, so the screen only closes through cancel, the timer
     * or a reply.
     */
    @Override
    public void onBackPressed() {

    }

    //Send video call request to other side
    private void requestVideoCall() {
        // When offline, nothing rings and nothing is sent; a toast shows and the screen closes.
        if (ConnectionDetector.isOnline(VideoCallActivity.this)) {
            // The ring starts before the request goes out, so the caller hears it while the
            // network call is in flight.
            ringing();
            buttonCancel.setImageResource(R.drawable.btn_endcall_normal);
            // A one-element list holding only the callee's token.
            JSONArray deviceToken = new JSONArray();
            deviceToken.put(profile.fcmToken);
            // The network posts run off the main thread. The result is ignored, so a failed send
            // just leaves the timer running.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        JSONObject callBackdata = new JSONObject();
                        try {
                            callBackdata.put("userId", User.userId);
                            callBackdata.put("name", User.name);
                            callBackdata.put("profilePic", User.profilePic);
                            callBackdata.put("city", User.city);
                            callBackdata.put("country", User.country);
                            callBackdata.put("gender", User.gender);
                            callBackdata.put("dob", User.dob);
                            callBackdata.put("onlineStatus", AppConfig.STATUS_ONLINE);
                            callBackdata.put("channelName", channelName);
                            // The caller's own token goes to the callee, presumably so the reply
                            // can be sent back to this device.
                            callBackdata.put("fcmToken", AppConfig.token);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //Split the data into packets and send to other side
                        String uniquePacketId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime());
                        String packetId = uniquePacketId+ AppConfig.PRIORITY_VIDEO_CALL_START_REQUEST;
                        // The serialized caller data is split by Utility.packets, and each entry
                        // it returns becomes one post.
                        ArrayList<String> packets = Utility.packets(callBackdata.toString());
                        String postData ="";
                        // One post is made per packet. postData keeps only the last response.
                        for(int i=0;i<packets.size();i++) {
                            //Create data object
                            JSONObject startRequestDataObj = new JSONObject();
                            JSONObject startRequestDataObj1 = new JSONObject();
                            startRequestDataObj1.put("id", packetId);
                            startRequestDataObj1.put("type",AppConfig.VIDEO_CALL_START_REQUEST);
                            // The index is sent as a string, "0", "1" and so on, giving the
                            // packets their order.
                            startRequestDataObj1.put("packetId",String.valueOf(i));
                            startRequestDataObj1.put("packet", packets.get(i));
                            // With three packets, indexes 0 and 1 get POSITION_FIRST and index 2
                            // gets POSITION_LAST. A single packet is sent only as POSITION_LAST.
                            if(i<packets.size()-1)
                                startRequestDataObj1.put("position",AppConfig.POSITION_FIRST);
                            else
                                startRequestDataObj1.put("position",AppConfig.POSITION_LAST);

                            startRequestDataObj.put("data",startRequestDataObj1);
                            // Each post targets the callee's token under registration_ids, with
                            // the packet under data.
                            startRequestDataObj.put("registration_ids", deviceToken);
                            postData = HttpConnection.postToFCM(startRequestDataObj.toString());
                        }
                        return postData;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An exception anywhere in the send returns null, which onPostExecute ignores.
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                }
            }.execute();
        } else {
            //Internet is not available
            Toast.makeText(getApplicationContext(), getString(R.string.alert_internet_not_avialable),Toast.LENGTH_SHORT).show();
            finish();
        }

    }
    //Cancel button clicked from self side: notify other side and close
    private void stopVideoCall(){
        // The ring stops first. If ringing never started, the null player throws and the exception
        // is swallowed.
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }
        // When online, the screen closes only after the stop request has been attempted. When
        // offline, it closes at once without telling the callee.
        if (ConnectionDetector.isOnline(VideoCallActivity.this)){
            // The pressed image shows while the stop request is being sent.
            buttonCancel.setImageResource(R.drawable.btn_endcall_pressed);
            JSONArray deviceToken = new JSONArray();
            deviceToken.put(profile.fcmToken);
            new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        JSONObject callBackdata = new JSONObject();
                        try {
                            callBackdata.put("userId", User.userId);
                            callBackdata.put("channelName", channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String uniquePacketId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime());
                        // Same id scheme as the start request, but with the stop-request priority
                        // suffix.
                        String packetId = uniquePacketId+ AppConfig.PRIORITY_VIDEO_CALL_STOP_REQUEST;
                        JSONObject callRespDataObj = new JSONObject();
                        JSONObject callRespDataObj1 = new JSONObject();
                        callRespDataObj1.put("id", packetId);
                        callRespDataObj1.put("type",AppConfig.VIDEO_CALL_TERMINATED_REQUEST);
                        // Unlike the start request, the small payload is sent whole as a JSON
                        // string in one post, without splitting it into packets.
                        callRespDataObj1.put("json", callBackdata.toString());
                        callRespDataObj.put("data",callRespDataObj1);
                        callRespDataObj.put("registration_ids", deviceToken);
                        return HttpConnection.postToFCM(callRespDataObj.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    // Runs whether the post succeeded or returned null.
                    finish();
                }
            }.execute();
        } else {
            finish();
        }
    }
    //Broadcast Receiver
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConfig.OUTGOING_VIDEO_CALL_RESPONSE_ACTIVITY)) {
                // The reply must come from this callee and carry this call's channel name, so
                // replies meant for other calls are ignored.
                if(intent.getStringExtra("userId").equals(profile.profileId) && intent.getStringExtra("channelName").equals(channelName)) {
                    if(intent.getStringExtra("status").equals(AppConfig.CALL_ANSWERED)){
                        //Call connected
                        Intent callIntent = new Intent(getBaseContext(), VideoCallViewActivity.class);
                        callIntent.putExtra("profileId", profile.profileId);
                        callIntent.putExtra("name",profile.name);
                        callIntent.putExtra("image", profile.image);
                        callIntent.putExtra("fcmToken", profile.fcmToken);
                        callIntent.putExtra("channelName", channelName);
                        callIntent.putExtra("callToken", callToken);
                        callIntent.putExtra("outGoing", true);
                        // The call screen gets the same channel name and token, and outGoing marks
                        // this side as the caller.
                        startActivity(callIntent);
                    } else {
                        //otherside call disaccepted OR  busy
                        if(intent.getStringExtra("status").equals(AppConfig.CALL_BUSY)){
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.is_in_another_call), spannedName), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.call_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Every matching reply closes this screen, whether it was answered, busy or
                    // denied.
                    finish();
                }
            }
        }
    };
    //Play the ringing sound
    private void ringing() {
        try {
            AssetFileDescriptor descriptor = null;
            // The ring tone is read from the app's assets.
            String soundFileName = "sound/ringing.mp3";
            try {
                // On failure the descriptor stays null, so the next use throws. The outer catch
                // swallows that, and the call goes ahead silently with an unprepared player.
                descriptor = getResources().getAssets().openFd(soundFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Assigned to the field so that stopVideoCall and onDestroy can stop it.
            mediaPlayer = new MediaPlayer();
            try {
                // The start offset and length pick the sound out of the packaged asset file. The
                // descriptor can be closed once the data source is set.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Prepared synchronously, since the source is a local asset.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
            // Looping keeps the ring going until stopVideoCall or onDestroy stops it.
            mediaPlayer.setLooping(true);
        } catch (Exception e) {

        }
    }
}
