/*
 * Shows a one-to-one chat with another profile and sends text messages to it. onCreate reads the
 * profile from the launching intent's extras, loads stored messages from DBHandler into a
 * RecyclerView and registers two broadcast receivers: one applies list changes through
 * getMessages, the other refreshes the header through getUserDetails. Sending saves each message
 * locally with a sending status, posts it in packets through HttpConnection.postToFCM on a
 * background task, then rewrites the stored status from the reply. The menu, header and buttons go
 * through confirmation dialogs to clear, mute, block or open other screens, while free users
 * (User.featured == 0) hit send limits, with banner and interstitial ads alongside.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderix.vmates.Adapter.ChatRecyclerViewAdapter;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.MyPackage;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.HttpConnection;
import com.miderix.vmates.Utilities.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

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
 * State is shared across callbacks. profile is filled from the intent and later overwritten by
 * getUserDetails, and name caches its decoded display form for the header and for dialog texts.
 */
public class ChatActivity extends AppCompatActivity {
    private ApiInterface apiService;
    private DBHandler dbHandler;
    private ImageView imageViewBack;
    private ImageView imageViewProfile;
    private LinearLayout linearLayoutProfileInfo;
    private TextView textViewProfileName;
    private TextView textViewProfileLastSeen;
    private ImageView imageViewMore;
    private ImageView imageViewVideoCall;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ChatRecyclerViewAdapter chatRecyclerViewAdapter;
    private ImageView imageViewEmoji;
    private EmojIconActions emojIcon;
    private EmojiconEditText editTextMessage;
    private ImageButton imageButtonSend;
    /**
     * The other party of this chat. Its profileId keys every database lookup and server call, and
     * filters incoming broadcasts.
     */
    private Profile profile;
    /**
     * When true, tapping the header or choosing View profile finishes this screen instead of
     * starting a new ProfileActivity.
     */
    private Boolean backToProfile = false;
    /**
     * Builds the message and notification id as User.userId plus a timestamp. dateFormat gives the
     * local sent time that is stored with the message.
     */
    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);
    private SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.DATETIME_FORMAT);
    /**
     * Null until a load succeeds, and set back to null when a load fails. alertBecomeVIPProfile
     * checks it before showing an ad.
     */
    private InterstitialAd interstitialAd;
    /**
     * Allows one showing per loaded ad. It is set when the ad is shown and cleared only when the
     * next ad finishes loading.
     */
    private Boolean interstitialAdShown = false;
    private AdView adView;
    /**
     * Decoded display name. It is set in onCreate and again by getUserDetails, and used for the
     * header text and as the format argument of the mute, block and call dialogs.
     */
    private Spanned name;
    /**
     * Set by showProgressDialog, so hideProgressDialog may only run after showProgressDialog has
     * run.
     */
    private Dialog dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Any failure while reading the extras, such as a launch with no extras bundle, calls
        // onBackPressed, which finishes the screen.
        try {
            profile = new Profile();
            // getBoolean gives false when the key is absent, so the default is to open a new
            // profile screen.
            backToProfile = getIntent().getExtras().getBoolean("backToProfile");
            profile.profileId = getIntent().getExtras().getString("profileId");
            profile.name = getIntent().getExtras().getString("name");
            profile.age = getIntent().getExtras().getString("age");
            profile.gender = getIntent().getExtras().getString("gender");
            profile.location = getIntent().getExtras().getString("location");
            profile.image = getIntent().getExtras().getString("image");
            profile.fcmToken = getIntent().getExtras().getString("fcmToken");
            profile.onlineStatus = getIntent().getExtras().getString("onlineStatus");

        } catch (Exception e) {
            onBackPressed();
        }

        // The banner loads right away. Its pause, resume and destroy are forwarded from the
        // lifecycle methods below.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        AdRequest adRequest2 = new AdRequest.Builder().build();

        // Loading is asynchronous: the callback stores the ad in the field, and nothing is shown
        // here.
        InterstitialAd.load(this, getString(R.string.admob_interstitial_ad_unit_id), adRequest2,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);
        // Resets this profile's online status in the chat list to offline when the chat opens. The
        // header later shows whatever status the stored contact details hold.
        dbHandler.updateChatListOnlineStatus(profile.profileId, AppConfig.STATUS_OFFLINE);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewProfile = (ImageView) findViewById(R.id.imageViewProfile);
        linearLayoutProfileInfo = (LinearLayout) findViewById(R.id.linearLayoutProfileInfo);
        textViewProfileName = (TextView) findViewById(R.id.textViewProfileName);
        textViewProfileLastSeen = (TextView) findViewById(R.id.textViewProfileLastSeen);
        imageViewMore = (ImageView) findViewById(R.id.imageViewMore);
        imageViewVideoCall = (ImageView) findViewById(R.id.imageViewVideoCall);
        rootView = (View) findViewById(R.id.relativeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        imageViewEmoji = (ImageView) findViewById(R.id.imageViewEmoji);
        editTextMessage = (EmojiconEditText) findViewById(R.id.editTextMessage);
        imageButtonSend = (ImageButton) findViewById(R.id.imageButtonSend);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The name is decoded twice, so entities that were escaped twice end up as plain
            // characters. For example, "Tom &amp;amp; Jerry" becomes "Tom &amp; Jerry" after the
            // first pass and "Tom & Jerry" after the second.
            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }

        textViewProfileName.setText(name);
        // Hidden until getUserDetails finds a status to show.
        textViewProfileLastSeen.setVisibility(View.GONE);

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Items fill from the bottom, so a short conversation sits next to the input box with the
        // newest message last.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // An empty adapter is attached first. getMessages("init") at the end of onCreate replaces
        // it with the stored messages.
        chatRecyclerViewAdapter = new ChatRecyclerViewAdapter(this, profile.profileId, new ArrayList<>());
        recyclerView.setAdapter(chatRecyclerViewAdapter);
        chatRecyclerViewAdapter.notifyDataSetChanged();

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imageViewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Boolean.equals(true) unboxes the comparison. The field starts false, so a
                // missing extra still takes the else branch.
                if (backToProfile.equals(true)) {
                    onBackPressed();
                } else {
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
            }
        });

        // The name area behaves the same as the profile picture above.
        linearLayoutProfileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backToProfile.equals(true)) {
                    onBackPressed();
                } else {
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
            }
        });

        imageViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is rebuilt on every tap, so the mute and block entries reflect the
                // current database state each time it opens.
                PopupMenu popupMenu = new PopupMenu(getBaseContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.chat, popupMenu.getMenu());
                MenuItem actionMute = popupMenu.getMenu().findItem(R.id.actionMute);
                MenuItem actionUnMute = popupMenu.getMenu().findItem(R.id.actionUnMute);
                MenuItem actionBlock = popupMenu.getMenu().findItem(R.id.actionBlock);
                MenuItem actionUnBlock = popupMenu.getMenu().findItem(R.id.actionUnBlock);

                // A stored value of 1 means muted, so only Unmute is offered; any other value
                // offers only Mute.
                if (dbHandler.getMuteOrUnmute(profile.profileId) == 1) {
                    actionMute.setVisible(false);
                    actionUnMute.setVisible(true);
                } else {
                    actionMute.setVisible(true);
                    actionUnMute.setVisible(false);
                }

                // A stored value of BLOCKED offers Unblock, and any other value offers Block.
                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED) {
                    actionBlock.setVisible(false);
                    actionUnBlock.setVisible(true);
                } else {
                    actionBlock.setVisible(true);
                    actionUnBlock.setVisible(false);
                }

                // Each item passes an action keyword to alertDialogYesNo, and nothing changes
                // until the user confirms. Returning true marks every click as handled, including
                // unknown ids.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.actionViewProfile) {
                            if (backToProfile.equals(true)) {
                                onBackPressed();
                            } else {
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
                        } else if (id == R.id.actionClearChat) {
                            alertDialogYesNo(getString(R.string.do_you_want_to_cear_chat), "CLEAR");
                        } else if (id == R.id.actionMute) {
                            alertDialogYesNo(String.format(getString(R.string.do_you_want_to_mute), name), "MUTE");
                        } else if (id == R.id.actionUnMute) {
                            alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unmute), name), "UNMUTE");
                        } else if (id == R.id.actionBlock) {
                            alertDialogYesNo(String.format(getString(R.string.do_you_want_to_block), name), "BLOCK");
                        } else if (id == R.id.actionUnBlock) {
                            alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unblock), name), "UNBLOCK");
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        imageViewVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks are made in order: a blocked profile gets an alert to unblock first;
                // otherwise the coin balance must cover one minute. For instance, if a minute
                // costs 10 coins, a balance of 10 starts the call and a balance of 9 opens the
                // packages screen for video-call packages.
                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED) {
                    alertDialog(String.format(getString(R.string.alert_unblock_to_call), name));
                } else if (User.coins >= AppConfig.COINS_PER_MINUTE_VIDEO_CALL) {
                    Intent intent = new Intent(getBaseContext(), VideoCallActivity.class);
                    intent.putExtra("profileId", profile.profileId);
                    intent.putExtra("name", profile.name);
                    intent.putExtra("age", profile.age);
                    intent.putExtra("gender", profile.gender);
                    intent.putExtra("location", profile.location);
                    intent.putExtra("image", profile.image);
                    intent.putExtra("fcmToken", profile.fcmToken);
                    intent.putExtra("onlineStatus", profile.onlineStatus);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), PackagesActivity.class);
                    intent.putExtra("type", AppConfig.PACKAGE_VIDEO_CALL);
                    startActivity(intent);
                }
            }
        });

        // The emoji panel is tied to the root view, the message box and the emoji button. It
        // starts closed and uses system emoji in both the panel and the text field.
        emojIcon = new EmojIconActions(this, rootView, editTextMessage, imageViewEmoji);
        emojIcon.closeEmojIcon();
        emojIcon.setUseSystemEmoji(true);
        editTextMessage.setUseSystemDefault(true);
        emojIcon.addEmojiconEditTextList(editTextMessage);

        // Returning false leaves the touch unconsumed, so the view's normal touch handling still
        // runs after the panel opens.
        imageViewEmoji.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                emojIcon.ShowEmojIcon();
                return false;
            }
        });

        // Opening the soft keyboard closes the emoji panel, so both never cover the screen at
        // once. Closing the keyboard needs no action.
        emojIcon.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                emojIcon.closeEmojIcon();
            }

            @Override
            public void onKeyboardClose() {

            }
        });

        imageButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send rules: a blocked profile gets an unblock prompt instead of a send, and an
                // empty box does nothing. Free users need both the per-recipient count and the
                // overall count under their limits; with a per-recipient limit of 5, a fifth
                // message is allowed at count 4 and the VIP alert appears at count 5. Featured
                // users skip both checks.
                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED) {
                    alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unblock), name), "UNBLOCK");
                } else if (editTextMessage.getText().toString().length() > 0) {
                    // The per-recipient count is read before sending and handed to sendMessage,
                    // which passes it on to saveSendMessage.
                    long messageCount = dbHandler.getSendMessageCount(profile.profileId);
                    if (User.featured == 0) {
                        if (messageCount < AppConfig.MAX_FREE_SEND_MESSAGE_PER_RECIPIENT) {
                            if (dbHandler.getSendMessageCount() < AppConfig.MAX_FREE_SEND_MESSAGE) {
                                // Text is escaped here, before it is stored locally or encoded for
                                // the wire.
                                sendMessage(AppConfig.MESSAGE_TYPE_TEXT, Utility.escape(editTextMessage.getText().toString()), messageCount);
                            } else {
                                alertBecomeVIPProfile();
                            }
                        } else {
                            alertBecomeVIPProfile();
                        }
                    } else {
                        sendMessage(AppConfig.MESSAGE_TYPE_TEXT, Utility.escape(editTextMessage.getText().toString()), messageCount);
                    }
                }
            }
        });
        // Loads the full stored history and fills the header from stored contact details before
        // any broadcast can arrive.
        getMessages("init", "", 0);
        getUserDetails();

        // Only free users ask the server. The reply updates User.featured for later sends, not for
        // checks already made.
        if (User.featured == 0) {
            getVIPstatus();
        }

        // Registered last, after the adapter and views exist, because both receivers touch them.
        // onDestroy unregisters them.
        registerReceiver(broadcastReceiverMessage, new IntentFilter(AppConfig.CHAT_ACTIVITY));
        registerReceiver(broadcastReceiverUserDetails, new IntentFilter(AppConfig.CHAT_ACTIVITY_USER_INFO));
    }

    /**
     * Also called from code paths (failed extras, header taps, the blocked alert's dismissal), and
     * each of them ends this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the front, the other device is asked for fresh details,
        // but only when a token is known.
        if (profile.fcmToken.length() > 0) {
            requestUserDetails();
        }
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each unregister is wrapped on its own, so a receiver that was never registered
        // (unregisterReceiver then throws) does not stop the other unregister or super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        try {
            unregisterReceiver(broadcastReceiverMessage);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(broadcastReceiverUserDetails);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Reacts only to broadcasts whose userId matches this chat and forwards action, messageId and
     * position to getMessages. Any exception, such as a missing userId or action, is swallowed, so
     * a malformed broadcast is simply ignored.
     */
    BroadcastReceiver broadcastReceiverMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(AppConfig.CHAT_ACTIVITY)) {
                    if (intent.getStringExtra("userId").equals(profile.profileId)) {
                        String action = intent.getExtras().getString("action");
                        String messageId = "";
                        // Defaults stand when the extras lack a key: position 0, and an empty
                        // messageId if the try fails.
                        int position = 0;
                        try {
                            position = intent.getExtras().getInt("position");
                        } catch (Exception e) {
                        }
                        try {
                            messageId = intent.getExtras().getString("messageId");
                        } catch (Exception e) {
                        }
                        getMessages(action, messageId, position);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Refreshes the header from the database when this profile's details change. Unlike the
     * message receiver, it has no try around the extras.
     */
    BroadcastReceiver broadcastReceiverUserDetails = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConfig.CHAT_ACTIVITY_USER_INFO)) {
                if (intent.getStringExtra("userId").equals(profile.profileId)) {
                    getUserDetails();
                }
            }
        }
    };

    /**
     * Action keywords, matched ignoring case: init and clear rebuild the adapter from all stored
     * messages; remove drops the item at position; add and new append the single stored message
     * with messageId; update replaces it in place. The three that change the tail scroll to the
     * last item, and unknown actions do nothing.
     */
    private void getMessages(String action, String messageId, int position) {
        if (action.equalsIgnoreCase("init") || action.equalsIgnoreCase("clear")) {
            // A new adapter is built rather than refilled, so a clear shows exactly what the
            // database now holds.
            chatRecyclerViewAdapter = new ChatRecyclerViewAdapter(this, profile.profileId, dbHandler.getMessages(this, profile.profileId));
            recyclerView.setAdapter(chatRecyclerViewAdapter);
            chatRecyclerViewAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(chatRecyclerViewAdapter.getItemCount() - 1);
        } else if (action.equalsIgnoreCase("remove")) {
            chatRecyclerViewAdapter.removeItem(position);
        } else if (action.equalsIgnoreCase("add")) {
            chatRecyclerViewAdapter.addItem(dbHandler.getChat(this, profile.profileId, messageId));
            chatRecyclerViewAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(chatRecyclerViewAdapter.getItemCount() - 1);
        } else if (action.equalsIgnoreCase("new")) {
            chatRecyclerViewAdapter.addItem(dbHandler.getChat(this, profile.profileId, messageId));
            chatRecyclerViewAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(chatRecyclerViewAdapter.getItemCount() - 1);
        } else if (action.equalsIgnoreCase("update")) {
            // setItem receives only the message, so the adapter must locate the entry itself; no
            // scroll follows, since the list length is unchanged.
            chatRecyclerViewAdapter.setItem(dbHandler.getChat(this, profile.profileId, messageId));
        }
    }

    /**
     * Merges stored contact details into profile. The name and picture are replaced only when the
     * stored name is non-empty, and the token only when the stored token is non-empty, so values
     * from the intent survive an empty record. The online status is always copied.
     */
    private void getUserDetails() {
        UserData userData = dbHandler.getContactDetails(profile.profileId);
        if ((userData.name).length() > 0) {
            profile.name = userData.name;
            profile.image = userData.profilePic;
        }
        if ((userData.fcmToken).length() > 0) {
            profile.fcmToken = userData.fcmToken;
        }
        profile.onlineStatus = userData.onlineStatus;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }

        // Without an image URL, the placeholder drawable itself is loaded, with the same circle
        // crop.
        if (profile.image != null) {
            Glide.with(this)
                    .load(profile.image)
                    .placeholder(R.drawable.ic_profile_circle).error(R.drawable.ic_profile_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageViewProfile);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_profile_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_profile_circle)
                    .into(imageViewProfile);
        }

        textViewProfileName.setText(name);
        // The text is set before the offline check. An offline status is then cleared and the view
        // hidden, so an offline status is never displayed; for example, an online status shows,
        // while STATUS_OFFLINE hides the line.
        textViewProfileLastSeen.setText(profile.onlineStatus);
        if (profile.onlineStatus.equalsIgnoreCase(AppConfig.STATUS_OFFLINE)) {
            profile.onlineStatus = "";
        }

        if (profile.onlineStatus.length() > 0) {
            textViewProfileLastSeen.setVisibility(View.VISIBLE);
        } else {
            textViewProfileLastSeen.setVisibility(View.GONE);
        }
    }

    /**
     * Sends this user's own token to the other device as a REQUEST_USER_DETAILS data message. The
     * id is User.userId plus a timestamp plus the priority suffix, and the reply string is
     * ignored.
     */
    private void requestUserDetails() {
        // The recipient list is built on the main thread and captured by the background task.
        final JSONArray recipients = new JSONArray();
        recipients.put(profile.fcmToken);

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    JSONObject rootObject = new JSONObject();
                    JSONObject dataObject = new JSONObject();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("fcmToken", AppConfig.token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A format of its own: SimpleDateFormat is not thread-safe, and sendMessage
                    // uses timeStampDateFormat on the main thread meanwhile.
                    String id = User.userId + new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT).format(Calendar.getInstance().getTime());
                    dataObject.put("id", id + AppConfig.PRIORITY_REQUEST_USER_DETAILS);
                    dataObject.put("type", AppConfig.REQUEST_USER_DETAILS);
                    dataObject.put("json", jsonObject.toString());
                    rootObject.put("data", dataObject);
                    rootObject.put("registration_ids", recipients);
                    return HttpConnection.postToFCM(rootObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute();
    }

    /**
     * Steps: build an id from User.userId and a timestamp, which serves as messageId and refId;
     * store the message as MESSAGE_SENDING and clear the input; post packets on a background
     * thread; then set the stored status from the reply. Every later update finds the record by
     * this id together with profile.profileId.
     */
    private void sendMessage(String messageType, String message, long messageCount) {
        final JSONArray recipients = new JSONArray();
        recipients.put(profile.fcmToken);
        final String notificationId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime());
        final String sentTime = dateFormat.format(Calendar.getInstance().getTime());

        // UTC time of the message
        String messageTimeUTC = Utility.localToUTC(AppConfig.DATETIME_FORMAT, sentTime);

        // Save the message in the database
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("messageId", notificationId);
            jsonObject.put("userId", profile.profileId);
            jsonObject.put("name", profile.name);
            jsonObject.put("email", "");
            jsonObject.put("mobile", "");
            jsonObject.put("name", profile.name);
            jsonObject.put("profilePic", profile.image);
            jsonObject.put("fcmToken", profile.fcmToken);
            jsonObject.put("senderId", User.userId);
            jsonObject.put("receiverId", profile.profileId);
            jsonObject.put("messageType", messageType);
            jsonObject.put("message", message);
            jsonObject.put("localMedia", "");
            jsonObject.put("messageTime", sentTime);
            jsonObject.put("refId", notificationId);
            jsonObject.put("refSenderId", User.userId);
            jsonObject.put("refSenderFcmToken", AppConfig.token);
            jsonObject.put("refStatus", AppConfig.ACTIVE);
            jsonObject.put("status", AppConfig.MESSAGE_SENDING);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The local record is written before any network call, so the status updates below always
        // find a row to change.
        dbHandler.saveSendMessage(getApplicationContext(), jsonObject.toString(), messageCount, true);
        // Clearing is safe here because the text already lives in the message parameter.
        editTextMessage.setText("");

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    JSONObject messageJson = new JSONObject();
                    JSONObject messageWholeJson = new JSONObject();
                    JSONObject templateJson = new JSONObject();
                    try {
                        messageWholeJson.put("userId", User.userId);
                        messageWholeJson.put("email", User.email);
                        messageWholeJson.put("mobile", User.mobile);
                        messageWholeJson.put("name", User.name);
                        messageWholeJson.put("profilePic", User.profilePic);
                        messageWholeJson.put("fcmToken", AppConfig.token);
                        messageWholeJson.put("senderId", User.userId);
                        messageWholeJson.put("receiverId", profile.profileId);
                        messageWholeJson.put("messageType", messageType);
                        // The wire copy carries the encoded text and the UTC time, while the
                        // stored copy keeps the local sent time.
                        messageWholeJson.put("message", Utility.encode(message));
                        messageWholeJson.put("messageTime", messageTimeUTC);
                        messageWholeJson.put("refId", notificationId);
                        messageWholeJson.put("refSenderId", User.userId);
                        messageWholeJson.put("refSenderFcmToken", AppConfig.token);
                        messageWholeJson.put("refStatus", AppConfig.ACTIVE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The payload is split by Utility.packets, and each piece is posted with the
                    // same id and its index as packetId. Every piece except the last is marked
                    // POSITION_FIRST and the last POSITION_LAST; for example, three pieces give
                    // ids 0, 1 and 2 with positions FIRST, FIRST, LAST, and a single piece is
                    // LAST. Only the reply to the last post is returned.
                    ArrayList<String> packets = Utility.packets(messageWholeJson.toString());
                    String returnString = "";
                    for (int i = 0; i < packets.size(); i++) {
                        messageJson = new JSONObject();
                        templateJson = new JSONObject();
                        templateJson.put("id", notificationId);
                        templateJson.put("type", AppConfig.MESSAGE);
                        templateJson.put("packetId", String.valueOf(i));
                        templateJson.put("packet", packets.get(i));
                        if (i < (packets.size() - 1)) {
                            templateJson.put("position", AppConfig.POSITION_FIRST);
                        } else {
                            templateJson.put("position", AppConfig.POSITION_LAST);
                        }
                        messageJson.put("data", templateJson);
                        messageJson.put("registration_ids", recipients);
                        //Sending the message to FCM
                        returnString = HttpConnection.postToFCM(messageJson.toString());
                    }
                    return returnString;
                } catch (Exception e) {
                    //Updating Database
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("messageId", notificationId);
                        jsonObject.put("userId", profile.profileId);
                        jsonObject.put("status", AppConfig.MESSAGE_SENDING_FAILED);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Runs on the background thread. Returning null then makes parsing in
                    // onPostExecute throw, so its outer catch also marks the message failed and
                    // shows an alert.
                    dbHandler.updateSendMessage(ChatActivity.this, jsonObject.toString());
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // The reply is read for success and failure counts. Success above 0 plays the
                    // sent sound and stores MESSAGE_SENT; failure above 0 stores a failed status
                    // and checks the first result for MessageTooBig; both at 0 also store a failed
                    // status.
                    JSONObject jsonObjectResult = new JSONObject(result);
                    int success = jsonObjectResult.getInt("success");
                    int failure = jsonObjectResult.getInt("failure");

                    //Updating Database
                    if (success > 0) { //sent
                        Utility.soundSent(ChatActivity.this);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("messageId", notificationId);
                            jsonObject.put("userId", profile.profileId);
                            jsonObject.put("status", AppConfig.MESSAGE_SENT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dbHandler.updateSendMessage(ChatActivity.this, jsonObject.toString());
                    } else { //not sent
                        if (failure > 0) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("messageId", notificationId);
                                jsonObject.put("userId", profile.profileId);
                                jsonObject.put("status", AppConfig.MESSAGE_SENDING_FAILED);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dbHandler.updateSendMessage(ChatActivity.this, jsonObject.toString());

                            try {
                                // Only the first result is checked, since the message has a single
                                // recipient.
                                JSONArray jsonArrayResultResults = new JSONArray(jsonObjectResult.getString("results"));
                                String error = jsonArrayResultResults.getJSONObject(0).getString("error");
                                if (error.equalsIgnoreCase("MessageTooBig")) {
                                    alertDialog(getString(R.string.alert_message_is_too_big));
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("messageId", notificationId);
                                jsonObject.put("userId", profile.profileId);
                                jsonObject.put("status", AppConfig.MESSAGE_SENDING_FAILED);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dbHandler.updateSendMessage(ChatActivity.this, jsonObject.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //Updating Database
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("messageId", notificationId);
                        jsonObject.put("userId", profile.profileId);
                        jsonObject.put("status", AppConfig.MESSAGE_SENDING_FAILED);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    dbHandler.updateSendMessage(ChatActivity.this, jsonObject.toString());
                    //alert dialog
                    alertDialog(getString(R.string.alert_message_sending_failed));
                }
            }
        }.execute();
        // Without a real FCM token the message is also saved on the web server
        if (profile.fcmToken.equalsIgnoreCase(AppConfig.DUMMY_FCM_TOKEN) && ConnectionDetector.isOnline(this)) {
            //Message Array
            HashMap<String, RequestBody> requestBodyHashMap = new HashMap<>();
            requestBodyHashMap.put("messageId", RequestBody.create(MultipartBody.FORM, notificationId));
            requestBodyHashMap.put("senderId", RequestBody.create(MultipartBody.FORM, User.userId));
            requestBodyHashMap.put("receiverId", RequestBody.create(MultipartBody.FORM, profile.profileId));
            requestBodyHashMap.put("messageType", RequestBody.create(MultipartBody.FORM, messageType));
            // The server receives the escaped text, not the encoded form used in the packets.
            requestBodyHashMap.put("message", RequestBody.create(MultipartBody.FORM, message));
            apiService.saveMessage(requestBodyHashMap).enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    if (response.isSuccessful()) {
                        Utility.soundSent(ChatActivity.this);

                        //Updating Database
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("messageId", notificationId);
                            jsonObject.put("userId", profile.profileId);
                            jsonObject.put("status", AppConfig.MESSAGE_DELIVERED);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dbHandler.updateSendMessage(ChatActivity.this, jsonObject.toString());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {

                }
            });
        }
    }

    /**
     * The server toggles the relationship, and its reply, not the menu choice, decides the stored
     * state; BLOCK and UNBLOCK both call here. Offline, only an alert is shown. The progress
     * dialog is shown before the request and hidden on every callback path.
     */
    private void blockOrUnblock() {
        if (ConnectionDetector.isOnline(ChatActivity.this)) {
            showProgressDialog();
            HashMap<String, RequestBody> requestBodyHashMap = new HashMap<>();
            requestBodyHashMap.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
            requestBodyHashMap.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));

            apiService.blockOrUnblock(requestBodyHashMap).enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        // Status words are matched ignoring case. Any other status leaves the
                        // stored block state unchanged and shows a generic error.
                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            // The chat closes once the user has read the alert and dismissed it.
                            alertDialog(String.format(getString(R.string.user_has_been_blocked), name)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    onBackPressed();
                                }
                            });
                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            alertDialog(String.format(getString(R.string.user_has_been_unblocked), name));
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
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Yes closes it and then runs the
     * keyword action, while No only closes it. CLEAR, MUTE and UNMUTE act on the database
     * directly, and BLOCK and UNBLOCK need the server.
     */
    private void alertDialogYesNo(String message, String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        if (action.equalsIgnoreCase("CLEAR")) {
                            dbHandler.clearChat(getApplicationContext(), profile.profileId);
                        } else if (action.equalsIgnoreCase("MUTE")) {
                            dbHandler.mute(profile.profileId);
                        } else if (action.equalsIgnoreCase("UNMUTE")) {
                            dbHandler.unmute(profile.profileId);
                        } else if (action.equalsIgnoreCase("BLOCK")) {
                            blockOrUnblock();
                        } else if (action.equalsIgnoreCase("UNBLOCK")) {
                            blockOrUnblock();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * The dialog is not cancelable, so it stays up until a callback in blockOrUnblock hides it.
     */
    private void showProgressDialog() {
        View viewDialog = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_progress, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(viewDialog);
        dialog = builder.create();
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
     * Returns the dialog so callers can attach a dismiss listener, as the blocked path does.
     */
    private AlertDialog alertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // A reply can come after the screen is destroyed, for example on rotation, and a
        // destroyed screen cannot show a dialog: the alert is then made but not shown.
        return isDestroyed() ? builder.create() : builder.show();
    }

    /**
     * Upgrade opens the packages screen for VIP packages. Cancel shows an interstitial once per
     * loaded ad and starts loading the next one.
     */
    private void alertBecomeVIPProfile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.alert_become_vip_profile))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.upgrade_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Intent intent = new Intent(getBaseContext(), PackagesActivity.class);
                        intent.putExtra("type", AppConfig.PACKAGE_VIP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // For example, the first Cancel shows the ad and sets the flag; a second
                        // Cancel before the next ad loads shows nothing. If that load fails, the
                        // field becomes null and the flag stays set, so no further ad is shown.
                        if (!interstitialAdShown) {
                            if (interstitialAd != null) {
                                interstitialAd.show(ChatActivity.this);
                                interstitialAdShown = true;
                                InterstitialAd.load(ChatActivity.this, getString(R.string.admob_interstitial_ad_unit_id),
                                        new AdRequest.Builder().build(),
                                        new InterstitialAdLoadCallback() {
                                            @Override
                                            public void onAdLoaded(@NonNull InterstitialAd ad) {
                                                interstitialAd = ad;
                                                interstitialAdShown = false;
                                            }

                                            @Override
                                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                                interstitialAd = null;
                                            }
                                        });
                            }
                        }
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * The timestamp argument goes with each request. A successful reply overwrites the static
     * User.featured, which the send checks read later, while offline or failed calls leave it
     * unchanged.
     */
    private void getVIPstatus() {
        if (ConnectionDetector.isOnline(this)) {
            apiService.myPackage(User.userId, AppConfig.timeStamp()).enqueue(new Callback<MyPackage>() {
                @Override
                public void onResponse(Call<MyPackage> call, Response<MyPackage> response) {
                    if (response.isSuccessful()) {
                        User.featured = response.body().getFeatured();
                    }
                }

                @Override
                public void onFailure(Call<MyPackage> call, Throwable t) {
                }
            });
        }
    }
}
