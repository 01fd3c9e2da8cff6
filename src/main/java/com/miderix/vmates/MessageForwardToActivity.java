/*
 * Lets the user forward one chat message, passed in through intent extras, to friends picked from
 * the local database, using Firebase Cloud Messaging. onCreate copies the extras into chat and
 * fills a checkbox list. Each tap adds or removes a friend id in selectedUserIdList, a list that
 * every adapter instance, the search handler and the send button share. A tap on a blocked friend
 * asks to unblock them through the server API instead. The send button collects the selected
 * friends' FCM tokens for sendMessage, which posts the message in packets on a background thread,
 * then stores one local copy per friend it reached and closes the screen.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.miderix.vmates.Adapter.ProfileCheckBoxAdapter;
import com.miderix.vmates.Class.Chat;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.HttpConnection;
import com.miderix.vmates.Utilities.Utility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every network reply is handled on the main thread, so the fields below are read and replaced
 * without locking.
 */
public class MessageForwardToActivity extends AppCompatActivity {

    private DBHandler dbHandler;

    /**
     * Holds the message being forwarded. It is filled only in onCreate and is read when the
     * payload and the stored copies are built.
     */
    private Chat chat;
    /**
     * Used to build the message id suffix, while dateFormat gives the readable local send time.
     * Both are used only on the main thread, before the background task starts.
     */
    private SimpleDateFormat timeStampDateFormat;
    private SimpleDateFormat dateFormat;

    private ApiInterface apiService;
    private ListView listView;
    /**
     * The rows currently shown. A search replaces this list, and tap positions index into
     * whichever list is current.
     */
    private ArrayList<Profile> profileList;
    /**
     * The same list object goes to every adapter instance, so checks survive adapter rebuilds and
     * searches. The number of ids here is what the tap handler compares against RECIPIENT_PER_HIT.
     */
    private ArrayList<String> selectedUserIdList;

    private FloatingActionButton fabSend;

    private ProfileCheckBoxAdapter profileCheckBoxAdapter;
    /**
     * The progress dialog shown while an unblock request runs. hideProgressDialog dismisses it.
     */
    private Dialog dialog;

    public MessageForwardToActivity() {
        timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);
        dateFormat = new SimpleDateFormat(AppConfig.DATETIME_FORMAT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_forward_to);

        // A missing extras bundle makes getExtras() return null, and the exception that follows
        // sends the screen back through onBackPressed.
        try {
            chat = new Chat();
            chat.id = getIntent().getExtras().getString("id");
            chat.messageId = getIntent().getExtras().getString("messageId");
            chat.sender = getIntent().getExtras().getString("sender");
            chat.messageType = getIntent().getExtras().getString("messageType");
            chat.message = getIntent().getExtras().getString("message");
            chat.localMedia = getIntent().getExtras().getString("localMedia");
            chat.dateTime = getIntent().getExtras().getString("dateTime");
            // getInt gives 0 for a missing key, so status and refStatus default to 0 rather than
            // failing.
            chat.status = getIntent().getExtras().getInt("status");
            chat.refId = getIntent().getExtras().getString("refId");
            chat.refSenderId = getIntent().getExtras().getString("refSenderId");
            chat.refSenderFcmToken = getIntent().getExtras().getString("refSenderFcmToken");
            chat.refStatus = getIntent().getExtras().getInt("refStatus");
            chat.metaTitle = getIntent().getExtras().getString("metaTitle");
            chat.metaDescription = getIntent().getExtras().getString("metaDescription");

        } catch (Exception e) {
            onBackPressed();
        }

        // No toolbar is set here, so this is the theme's own action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);
        listView = (ListView) findViewById(R.id.listView);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);

        selectedUserIdList = new ArrayList<>();

        // This is the same query that search uses, with an empty string for the first list.
        profileList = dbHandler.getFriends("");
        profileCheckBoxAdapter = new ProfileCheckBoxAdapter(this, profileList, selectedUserIdList);
        listView.setAdapter(profileCheckBoxAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps are handled while fewer than RECIPIENT_PER_HIT ids are selected. At the
                // limit, a tap on a selected friend still unselects; any other shows the limit alert.
                if (selectedUserIdList.size() < AppConfig.RECIPIENT_PER_HIT || selectedUserIdList.contains(profileList.get(position).profileId)) {

                    Profile profile = profileList.get(position);

                    // A blocked friend is never added to the selection here. The tap only offers
                    // to unblock them.
                    if(dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED) {

                        Spanned name;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The name is decoded twice. The first pass turns escaped entities
                            // into markup text, and the second renders it. For example,
                            // "&lt;b&gt;Ann&lt;/b&gt;" becomes "<b>Ann</b>" and then bold "Ann".
                            // FROM_HTML_MODE_LEGACY only exists from API 24, so older devices use
                            // the one-argument form.
                            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
                        }

                        // The string resource holds a placeholder that takes the decoded name.
                        alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unblock), name), profile);

                    } else {

                        if (selectedUserIdList.contains(profile.profileId)) {
                            selectedUserIdList.remove(profile.profileId);
                        } else {
                            selectedUserIdList.add(profile.profileId);
                        }

                        profileList.set(position, profile);
                        // A new adapter over the same two lists makes the check marks redraw with
                        // the new selection.
                        profileCheckBoxAdapter = new ProfileCheckBoxAdapter(getApplicationContext(), profileList, selectedUserIdList);
                        listView.setAdapter(profileCheckBoxAdapter);

                        // The send button is visible only while at least one friend is selected.
                        if (selectedUserIdList.size() > 0) {
                            showFloatingActionButton(fabSend);
                        } else {
                            hideFloatingActionButton(fabSend);
                        }

                    }

                } else {
                    // The limit goes into the alert text as a string, for example "10" if
                    // RECIPIENT_PER_HIT is 10.
                    alertDialog(String.format(getString(R.string.alert_max_recipient_limit), String.valueOf(AppConfig.RECIPIENT_PER_HIT)));
                }

            }
        });

        // The button starts hidden because nothing is selected yet.
        hideFloatingActionButton(fabSend);

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedUserIdList.size() > 0) {
                    JSONArray fcmTokenList = new JSONArray();
                    // The tokens come back as a list, and their order becomes the order of
                    // registration_ids in every post.
                    ArrayList<String> tokenList = dbHandler.getFriendsWithField(selectedUserIdList, "fcmToken");

                    for (int i=0; i<tokenList.size(); i++) {
                        fcmTokenList.put(tokenList.get(i));
                    }

                    sendMessage(fcmTokenList);

                } else {
                    alertDialog(getString(R.string.alert_select_recipient));
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // The search box needs a menu item with id action_search in the search menu.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Returning false leaves the SearchView to do its default submit handling after
                // the keyboard focus is cleared.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String query) {

                // Each keystroke runs the friend query again with the typed text. Ids that were
                // picked before stay in selectedUserIdList, so they are still sent even when the
                // filter hides their rows.
                profileList = dbHandler.getFriends(query);
                profileCheckBoxAdapter = new ProfileCheckBoxAdapter(getApplicationContext(), profileList, selectedUserIdList);
                listView.setAdapter(profileCheckBoxAdapter);

                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item, so every menu selection counts as handled here.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The screen closes on back, on the home arrow and after a successful forward, because all
        // three paths come here.
        finish();
    }

    /**
     * Auto-hide is turned off so that the Behavior does not change the button's visibility while
     * it should stay hidden. The cast requires the button's parent to be a CoordinatorLayout.
     */
    private void hideFloatingActionButton(FloatingActionButton fab) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        FloatingActionButton.Behavior behavior = (FloatingActionButton.Behavior) layoutParams.getBehavior();
        if (behavior != null) {
            behavior.setAutoHideEnabled(false);
        }
        fab.hide();
    }

    /**
     * Turns auto-hide back on while the button is visible.
     */
    private void showFloatingActionButton(FloatingActionButton fab) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        FloatingActionButton.Behavior behavior = (FloatingActionButton.Behavior) layoutParams.getBehavior();
        if (behavior != null) {
            behavior.setAutoHideEnabled(true);
        }
        fab.show();
    }

    private void sendMessage(final JSONArray fcmTokenList) {
        // The id is the user id with the current time appended in TIMESTAMP_FORMAT. Every packet
        // carries this id, and every stored copy puts the receiver's id in front of it.
        final String messageId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime());
        final String messageTime = dateFormat.format(Calendar.getInstance().getTime());
        // The wire payload carries the UTC time, while the stored copies keep the local
        // messageTime.
        final String messageTimeUTC = Utility.localToUTC(AppConfig.DATETIME_FORMAT, messageTime);

        // Returns the raw reply to the last post, or null if building, posting or parsing failed.
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... strings) {

                // If Utility.packets returns no packets, the task returns this empty string, and
                // parsing it in onPostExecute ends in the sending-failed alert.
                String response = "";

                try {
                    // The sender's details are read from the static User fields at send time.
                    JSONObject jsonMsgObject = new JSONObject();

                    try {
                        jsonMsgObject.put("userId", User.userId);
                        jsonMsgObject.put("email", User.email);
                        jsonMsgObject.put("mobile", User.mobile);
                        jsonMsgObject.put("name", User.name);
                        jsonMsgObject.put("profilePic", User.profilePic);
                        jsonMsgObject.put("fcmToken", AppConfig.token);
                        jsonMsgObject.put("senderId", User.userId);
                        // A single payload goes to many receivers, so no receiver id is set here.
                        // Each stored copy sets its own receiverId instead.
                        jsonMsgObject.put("receiverId", 0);
                        jsonMsgObject.put("messageType", chat.messageType);
                        // The payload carries the message passed through Utility.encode, while the
                        // stored copies keep chat.message as it is.
                        jsonMsgObject.put("message", Utility.encode(chat.message));
                        jsonMsgObject.put("messageTime", messageTimeUTC);
                        jsonMsgObject.put("refId", chat.refId);
                        jsonMsgObject.put("refSenderId", chat.refSenderId);
                        jsonMsgObject.put("refSenderFcmToken", chat.refSenderFcmToken);
                        jsonMsgObject.put("refStatus", chat.refStatus);
                        jsonMsgObject.put("metaTitle", chat.metaTitle);
                        jsonMsgObject.put("metaDescription", chat.metaDescription);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The message is split into packets, each posted to FCM separately
                    ArrayList<String> packets = Utility.packets(jsonMsgObject.toString());

                    for (int i=0; i<packets.size(); i++) {

                        JSONObject jsonObject = new JSONObject();
                        JSONObject data = new JSONObject();
                        // Every packet shares messageId, so a receiver can group the packets, and
                        // packetId gives each packet's index.
                        data.put("id", messageId);
                        data.put("type", AppConfig.FORWARED_MESSAGE);
                        data.put("packetId", String.valueOf(i));
                        data.put("packet", packets.get(i));

                        // Every packet except the last is marked POSITION_FIRST. Three packets
                        // become FIRST, FIRST, LAST, and a single packet is sent only as LAST.
                        if (i < packets.size()-1) {
                            data.put("position", AppConfig.POSITION_FIRST);
                        } else {
                            data.put("position", AppConfig.POSITION_LAST);
                        }

                        jsonObject.put("data", data);
                        // The same array object is sent with every packet, so entries blanked
                        // after one post also apply to the next.
                        jsonObject.put("registration_ids", fcmTokenList);

                        // Each post overwrites response, so the result check below only sees the
                        // reply to the last packet. A friend that a packet missed cannot put the
                        // message together, so later packets go to an empty token in their place
                        // and the last reply counts them failed too.
                        response = HttpConnection.postToFCM(jsonObject.toString());
                        // A reply with no results array throws here, and the task then returns
                        // null.
                        JSONArray results = new JSONObject(response).getJSONArray("results");
                        for (int k = 0; k < results.length(); k++) {
                            if (results.getJSONObject(k).has("error")) {
                                // Replaces the token at index k in place, which keeps every other
                                // friend's index unchanged.
                                fcmTokenList.put(k, "");
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A null reply cannot be parsed in onPostExecute, so the failure ends in the
                    // outer catch there and the sending-failed alert appears.
                    return null;
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // These are the delivery counts from the last post's reply. A missing key
                    // throws, which leads to the failed alert.
                    int success = responseObj.getInt("success");
                    int failure = responseObj.getInt("failure");

                    // One successful delivery is enough to close the screen, and a copy is
                    // stored for each selected friend the message reached.
                    if (success > 0) {
                        // This overload takes the list of ids, not a search string, and returns
                        // the profiles of the selected friends.
                        ArrayList<Profile> profileList = dbHandler.getFriends(selectedUserIdList);
                        // FCM answers the registration ids in their order, which is this list's
                        // (both are read by name), so result i is friend i's.
                        JSONArray results = new JSONArray(responseObj.getString("results"));

                        for (int i=0; i<profileList.size(); i++) {
                            Profile profile = profileList.get(i);
                            // Friends whose token failed get no stored copy.
                            if (results.getJSONObject(i).has("error")) {
                                continue;
                            }

                            JSONObject jsonMessageObject = new JSONObject();

                            try {
                                // For example, profile id "7" with messageId "42…" gives the
                                // stored id "742…", which keeps each receiver's copy separate.
                                jsonMessageObject.put("messageId", profile.profileId + messageId);
                                jsonMessageObject.put("userId", profile.profileId);
                                // Email and mobile are left empty for the receiver's copy.
                                jsonMessageObject.put("email", "");
                                jsonMessageObject.put("mobile", "");
                                jsonMessageObject.put("name", profile.name);
                                jsonMessageObject.put("profilePic", profile.image);
                                jsonMessageObject.put("fcmToken", profile.fcmToken);
                                jsonMessageObject.put("senderId", User.userId);
                                jsonMessageObject.put("receiverId", profile.profileId);
                                jsonMessageObject.put("messageType", chat.messageType);
                                jsonMessageObject.put("message", chat.message);
                                jsonMessageObject.put("localMedia", chat.localMedia);
                                // The stored copy uses the local time text, not the UTC value that
                                // was posted.
                                jsonMessageObject.put("messageTime", messageTime);
                                jsonMessageObject.put("refId", chat.refId);
                                jsonMessageObject.put("refSenderId", chat.refSenderId);
                                jsonMessageObject.put("refSenderFcmToken", chat.refSenderFcmToken);
                                jsonMessageObject.put("refStatus", chat.refStatus);
                                jsonMessageObject.put("metaTitle", chat.metaTitle);
                                jsonMessageObject.put("metaDescription", chat.metaDescription);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Each copy is saved through DBHandler as a sent message, one call per
                            // friend that was reached.
                            dbHandler.saveSendMessage(getApplicationContext(), jsonMessageObject.toString(), 0L, false);
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.message_forwarded), Toast.LENGTH_SHORT).show();
                        // Closing the screen after the toast returns the user to the chat they
                        // forwarded from.
                        onBackPressed();
                        return;
                    }

                    // Only the first result's error is read, and only MessageTooBig produces its
                    // own alert. Any other error, or unreadable results, shows the sending-failed
                    // alert.
                    if (failure > 0) {
                        try {
                            JSONArray results = new JSONArray(responseObj.getString("results"));
                            // If the first result has no error key, getString throws and the catch
                            // below falls through to the general alert.
                            String failureReason = results.getJSONObject(0).getString("error");

                            if (failureReason.equalsIgnoreCase("MessageTooBig")) {
                                alertDialog(getString(R.string.alert_message_is_too_big));
                                return;
                            }

                        } catch (Exception e) {

                        }
                    }
                    // The general failure alert also shows when both counts are zero.
                    alertDialog(getString(R.string.alert_message_sending_failed));

                } catch (Exception e) {
                    e.printStackTrace();
                    alertDialog(getString(R.string.alert_message_sending_failed));
                }
            }
        }.execute();
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Yes sends the unblock request, and No
     * only closes the dialog.
     */
    private void alertDialogYesNo(String message, final Profile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                blockOrUnblock(profile);
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        // A reply can come after the screen is destroyed, for example on rotation, and a
        // destroyed screen cannot show a dialog.
        if (!isDestroyed()) {
            builder.show();
        }
    }

    /**
     * Sends a request that the server uses to toggle block status. The status in the reply, not
     * the local state, decides what is written to the database. Nothing is sent while offline.
     */
    private void blockOrUnblock(final Profile profile) {
        if (ConnectionDetector.isOnline(this)) {

            showProgressDialog();

            Spanned name;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The name is decoded the same way as in the tap handler, because it is reused in
                // the result toasts.
                name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                name = Html.fromHtml(Html.fromHtml(profile.name).toString());
            }

            HashMap<String, RequestBody> requestBodyHashMap = new HashMap<>();
            // Both ids are sent as plain form parts in a multipart request.
            requestBodyHashMap.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
            requestBodyHashMap.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));

            // Retrofit runs the call off the main thread and delivers these callbacks back on it.
            apiService.blockOrUnblock(requestBodyHashMap).enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {

                    if (response.isSuccessful()) {
                        // The progress dialog is closed before the reply is read, so it closes on
                        // every success path.
                        hideProgressDialog();

                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.user_has_been_blocked), name), Toast.LENGTH_SHORT).show();
                            // Blocking also closes the screen, so the blocked friend cannot then
                            // be picked.
                            onBackPressed();

                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            // The list is not rebuilt, but the tap handler reads block state from
                            // the database on every tap, so the friend's next tap selects them.
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            Toast.makeText(getApplicationContext(), String.format(getString(R.string.user_has_been_unblocked), name), Toast.LENGTH_SHORT).show();

                        } else {
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }

                    } else {
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }

                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    hideProgressDialog();
                    // A failed call is reported as having no internet, whatever the cause.
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });

        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    /**
     * The dialog cannot be cancelled, so the user waits for a Retrofit callback. It is kept in the
     * dialog field so that hideProgressDialog can dismiss it.
     */
    private void showProgressDialog() {
        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.please_wait));
        alertDialogBuilder.setView(view);
        dialog = alertDialogBuilder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        // Once the screen is destroyed, its windows are gone and there is nothing to dismiss.
        if (!isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * A single OK alert that cannot be dismissed by touching outside it. It is used for every
     * error and limit message on this screen.
     */
    private void alertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.show();
    }

}
