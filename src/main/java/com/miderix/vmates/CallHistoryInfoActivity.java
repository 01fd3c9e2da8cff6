/*
 * Shows the details of one call history row and offers actions on the other user. onCreate
 * rebuilds a CallHistory from the string extras sent by the list screen, copies it into a Profile
 * with age "0" and offline status, and fills in the photo, decoded name, call type icon, duration
 * and time. The same Profile fields are sent as extras to the profile, chat and video call
 * screens. The menu shows Mute or Unmute and Block or Unblock according to the local database.
 * Mute changes stay local, while block and unblock go through a confirmation, a server request and
 * then a database update, with the progress dialog kept in the shared dialog field covering the
 * request.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Class.CallHistory;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Set up call history information activity
 */

public class CallHistoryInfoActivity extends AppCompatActivity {

    private TextView textViewName, textViewType, textViewDuration, textViewTime;
    private CallHistory callHistory;
    private ImageView imageViewProfile;
    private LinearLayout linearLayoutProfile;
    private Dialog dialog;
    private ApiInterface apiService;
    private Profile profile;
    private DBHandler dbHandler;
    private Spanned spannedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Every field is read with getString, so a missing key gives null; if reading throws, for
        // example because the intent has no extras, onBackPressed is called, which finishes the
        // screen.
        try {
            callHistory = new CallHistory();

            callHistory.type = getIntent().getExtras().getString("type");
            callHistory.status = getIntent().getExtras().getString("status");
            callHistory.duration = getIntent().getExtras().getString("duration");
            callHistory.userId = getIntent().getExtras().getString("userId");
            callHistory.name = getIntent().getExtras().getString("name");
            callHistory.gender = getIntent().getExtras().getString("gender");
            callHistory.location = getIntent().getExtras().getString("location");
            callHistory.image = getIntent().getExtras().getString("image");
            callHistory.fcmToken = getIntent().getExtras().getString("fcmToken");
            callHistory.callTime = getIntent().getExtras().getString("callTime");
            callHistory.token = getIntent().getExtras().getString("token");
        } catch (Exception e) {
            onBackPressed();
        }

        // ApiClient supplies the Retrofit client; in this screen the created ApiInterface is used
        // only by blockOrUnblock.
        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);

        linearLayoutProfile = (LinearLayout) findViewById(R.id.linearLayoutProfile);
        imageViewProfile = (ImageView) findViewById(R.id.imageViewProfile);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewType = (TextView) findViewById(R.id.textViewType);
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        textViewTime = (TextView) findViewById(R.id.textViewTime);

        profile = new Profile();

        // The extras carry no age or presence, so the profile gets age "0" and STATUS_OFFLINE, and
        // these are what the profile, chat and call screens receive.
        profile.profileId = callHistory.userId;
        profile.name = callHistory.name;
        profile.age = "0";
        profile.gender = callHistory.gender;
        profile.location = callHistory.location;
        profile.image = callHistory.image;
        profile.fcmToken = callHistory.fcmToken;
        profile.onlineStatus = AppConfig.STATUS_OFFLINE;

        // With an image address, the photo is loaded and cropped to a circle, with the profile
        // circle drawable shown while loading and on error; without one, the drawable itself is
        // loaded. The gender branches pass the same options.
        if (callHistory.image != null){
            if (callHistory.gender.equals("Female")){
                Glide.with(this)
                        .load(callHistory.image)
                        .placeholder(R.drawable.ic_profile_circle)
                        .error(R.drawable.ic_profile_circle)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imageViewProfile);
            }else {
                Glide.with(this)
                        .load(callHistory.image)
                        .placeholder(R.drawable.ic_profile_circle)
                        .error(R.drawable.ic_profile_circle)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imageViewProfile);
            }
        }else if (callHistory.gender.equals("Female")){
            Glide.with(this)
                    .load(R.drawable.ic_profile_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_profile_circle)
                    .into(imageViewProfile);
        }else {
            Glide.with(this)
                    .load(R.drawable.ic_profile_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_profile_circle)
                    .into(imageViewProfile);
        }

        // Decode HTML entities in the name for display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Decodes twice so names stored with double-escaped entities display correctly. For
            // example, "&amp;amp;" becomes "&amp;" and then "&". The flags overload exists only
            // from API 24.
            spannedName = Html.fromHtml(Html.fromHtml(callHistory.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            // Before API 24 the one-argument overload is used, with the same double decoding.
            spannedName = Html.fromHtml(Html.fromHtml(callHistory.name).toString());
        }

        textViewName.setText(spannedName);

        // Status is compared ignoring case; any value other than the missed and incoming
        // constants, including an unexpected one, gets the outgoing icon.
        if (callHistory.status.equalsIgnoreCase(AppConfig.MISSED_CALL)){
            textViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_call_missed, 0, 0, 0);
        }else if (callHistory.status.equalsIgnoreCase(AppConfig.INCOMING_CALL)){
            textViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_call_incoming, 0, 0, 0);
        }else {
            textViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_call_outgoing, 0, 0, 0);
        }

        // Duration and call time are shown as the stored strings, with no formatting here.
        textViewDuration.setText(callHistory.duration);
        textViewTime.setText(callHistory.callTime);

        // Tapping the header opens the same profile screen, with the same extras, as the View
        // profile menu item.
        linearLayoutProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                intent.putExtra("profileId", profile.profileId);
                intent.putExtra("name", profile.name);
                intent.putExtra("age", profile.age);
                intent.putExtra("gender", profile.gender);
                intent.putExtra("location", profile.location);
                intent.putExtra("image", profile.image);
                intent.putExtra("fcmToken", profile.fcmToken);
                intent.putExtra("onlineStatus", profile.onlineStatus);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.call_history_info, menu);

        MenuItem menuMute = menu.findItem(R.id.action_mute);
        MenuItem menuUnmute = menu.findItem(R.id.action_unmute);
        MenuItem menuBlock = menu.findItem(R.id.action_block);
        MenuItem menuUnblock = menu.findItem(R.id.action_unblock);

        // Both items are hidden first and then exactly one is shown: a mute value of 0 shows Mute,
        // and any other value shows Unmute. The database is read each time the menu is created.
        menuMute.setVisible(false);
        menuUnmute.setVisible(false);
        if (dbHandler.getMuteOrUnmute(callHistory.userId) == 0){
            menuMute.setVisible(true);
        }else {
            menuUnmute.setVisible(true);
        }

        // The same pattern applies to Block and Unblock. Any value but BLOCKED shows Block.
        menuBlock.setVisible(false);
        menuUnblock.setVisible(false);
        if (dbHandler.getblockedOrUnblocked(callHistory.userId) != AppConfig.BLOCKED){
            menuBlock.setVisible(true);
        }else {
            menuUnblock.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and every item is reported as handled by returning
        // true.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        switch (id){
            case R.id.action_view_profile:

                Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                intent.putExtra("profileId", profile.profileId);
                intent.putExtra("name", profile.name);
                intent.putExtra("age", profile.age);
                intent.putExtra("gender", profile.gender);
                intent.putExtra("location", profile.location);
                intent.putExtra("image", profile.image);
                intent.putExtra("fcmToken", profile.fcmToken);
                intent.putExtra("onlineStatus", profile.onlineStatus);
                startActivity(intent);
                break;

            case R.id.action_chat:
                // The block state is read from the database at tap time; when the user is blocked,
                // the alert includes the decoded name, which String.format turns into plain text.
                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED){
                    alertDialog(String.format(getString(R.string.alert_unblock_to_send_message), spannedName));
                }else {
                    Intent intents = new Intent(getBaseContext(), ChatActivity.class);
                    intents.putExtra("backToProfile", false);
                    intents.putExtra("profileId", profile.profileId);
                    intents.putExtra("name", profile.name);
                    intents.putExtra("age", profile.age);
                    intents.putExtra("gender", profile.gender);
                    intents.putExtra("location", profile.location);
                    intents.putExtra("image", profile.image);
                    intents.putExtra("fcmToken", profile.fcmToken);
                    intents.putExtra("onlineStatus", profile.onlineStatus);
                    startActivity(intents);
                }
                break;

            case R.id.action_call:

                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED){
                    alertDialog(String.format(getString(R.string.alert_unblock_to_call), spannedName));
                }else {
                    // A call needs at least one minute's worth of coins: with a cost of 10 per
                    // minute, 10 coins start the call and 9 open PackagesActivity for video call
                    // packages instead.
                    if (User.coins >= AppConfig.COINS_PER_MINUTE_VIDEO_CALL){
                        Intent intenta = new Intent(getBaseContext(), VideoCallActivity.class);
                        intenta.putExtra("profileId", profile.profileId);
                        intenta.putExtra("name", profile.name);
                        intenta.putExtra("age", profile.age);
                        intenta.putExtra("gender", profile.gender);
                        intenta.putExtra("location", profile.location);
                        intenta.putExtra("image", profile.image);
                        intenta.putExtra("fcmToken", profile.fcmToken);
                        intenta.putExtra("onlineStatus", profile.onlineStatus);
                        startActivity(intenta);
                    }else {
                        Intent packageActivity = new Intent(getBaseContext(), PackagesActivity.class);
                        packageActivity.putExtra("type", AppConfig.PACKAGE_VIDEO_CALL);
                        startActivity(packageActivity);
                    }
                }
                break;

            // Mute, Unmute, Block and Unblock only ask for confirmation here; alertDialogYesNo
            // carries out the action named by the string passed.
            case R.id.action_mute:
                alertDialogYesNo(String.format(getString(R.string.do_you_want_to_mute), spannedName), "MUTE");
                break;

            case R.id.action_unmute:
                alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unmute), spannedName), "UNMUTE");
                break;

            case R.id.action_block:
                alertDialogYesNo(String.format(getString(R.string.do_you_want_to_block), spannedName), "BLOCK");
                break;

            case R.id.action_unblock:
                alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unblock), spannedName), "UNBLOCK");
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Runs the action on Yes only, matching the action string ignoring case. MUTE and UNMUTE
     * change only the local database, while BLOCK and UNBLOCK both call blockOrUnblock, which
     * sends the same request carrying only the two ids and takes the resulting state from the
     * server's reply.
     */
    private void alertDialogYesNo(String message, final String action) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (action.equalsIgnoreCase("MUTE")){
                            dbHandler.mute(profile.profileId);
                        }else if (action.equalsIgnoreCase("UNMUTE")){
                            dbHandler.unmute(profile.profileId);
                        }else if (action.equalsIgnoreCase("BLOCK")){
                            blockOrUnblock();
                        }else if (action.equalsIgnoreCase("UNBLOCK")){
                            blockOrUnblock();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Checks connectivity first, so when offline only an alert is shown and no progress dialog is
     * opened. The request sends the current user's id and the other user's id as form parts and
     * runs asynchronously.
     */
    private void blockOrUnblock() {

        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();

            HashMap<String, RequestBody> data = new HashMap<>();
            data.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
            data.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));

            Call<ResponseBodyStatus> call = apiService.blockOrUnblock(data);
            // Retrofit delivers these callbacks on Android's main thread, so they can work with
            // dialogs and the database handler directly; each path first hides the progress dialog
            // opened above.
            call.enqueue(new Callback<ResponseBodyStatus>() {

                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {

                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        // The reply status is compared ignoring case: "blocked" stores BLOCKED
                        // with the profile, "unblocked" stores UNBLOCKED, and any other status
                        // only shows a generic error, leaving the database unchanged.
                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            // After a successful block this screen is closed, once the user has
                            // read the alert and dismissed it.
                            alertDialog(String.format(getString(R.string.user_has_been_blocked), spannedName)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    onBackPressed();
                                }
                            });
                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            alertDialog(String.format(getString(R.string.user_has_been_unblocked), spannedName));
                        } else {
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    } else {
                        // A reply outside the 2xx range is reported as server maintenance.
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    // onFailure covers requests that got no usable reply, such as network errors,
                    // and reports them as missing internet.
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    /**
     * Builds a non-cancelable dialog around layout_progress and keeps it in the dialog field,
     * replacing any earlier reference; hideProgressDialog dismisses whatever that field holds.
     */
    private void showProgressDialog() {

        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.please_wait));
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        // dialog is assigned only in showProgressDialog, so this must follow a call to it.
        // Once the screen is destroyed, its windows are gone and there is nothing to dismiss.
        if (!isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns the dialog so a caller can attach listeners, as the block result does with its
     * dismiss listener.
     */
    private AlertDialog alertDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // A reply can come after the screen is destroyed, for example on rotation, and a
        // destroyed screen cannot show a dialog: the alert is then made but not shown.
        return isDestroyed() ? builder.create() : builder.show();
    }
}
