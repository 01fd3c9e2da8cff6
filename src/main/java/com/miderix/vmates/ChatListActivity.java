/*
 * Shows the chat list stored on the device, with a banner ad above it, and lets the user open a
 * chat or long-press a row for an action menu. onCreate wires the views and adapter, loads the
 * rows through getChatList, and registers a receiver that reloads them whenever a
 * CHAT_LIST_ACTIVITY broadcast arrives; onDestroy unregisters it. chatMenu builds the long-press
 * menu from the row's stored read, mute and block state. Delete, clear, mute, unmute, block and
 * unblock are confirmed through alertDialogYesNo. Block and unblock send one server request whose
 * reply decides what DBHandler stores, with the shared dialog field holding the progress dialog
 * while the call runs.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderix.vmates.Adapter.ChatListPaginationAdapter;
import com.miderix.vmates.Adapter.RecyclerItemClickListener;
import com.miderix.vmates.Class.ChatList;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatListActivity extends AppCompatActivity {

    private AdView adView;

    /**
     * Backing list for the rows. getChatList replaces this reference on every reload, and the
     * click handlers read it at click time, so a position always indexes the list the current
     * adapter shows.
     */
    private ArrayList<ChatList> arrayChatList;

    private RecyclerView recyclerView;
    /**
     * Recreated by getChatList on each reload rather than notified of changes, because the list it
     * wraps is a new object each time.
     */
    private ChatListPaginationAdapter chatListPaginationAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Empty-state view, shown instead of the RecyclerView when the stored chat list has no rows.
     */
    private LinearLayout linearLayoutError;

    private DBHandler dbHandler;

    /**
     * Progress dialog from the latest showProgressDialog call. It is dismissed by
     * hideProgressDialog, and each show replaces the previous reference.
     */
    private Dialog dialog;
    private ApiInterface apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(ChatListActivity.this);
        linearLayoutError = (LinearLayout) findViewById(R.id.linearLayoutError);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(ChatListActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        arrayChatList = new ArrayList<ChatList>();
        chatListPaginationAdapter = new ChatListPaginationAdapter(ChatListActivity.this, arrayChatList);
        recyclerView.setAdapter(chatListPaginationAdapter);
        // The adapter starts on an empty list; getChatList, called further down, replaces both
        // list and adapter with the stored rows.
        chatListPaginationAdapter.notifyDataSetChanged();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ChatListActivity.this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the RecyclerView and indexes arrayChatList, which is the
                // same list the adapter displays.
                ChatList chatList = arrayChatList.get(position);
                Profile profile = new Profile();
                profile.profileId = chatList.userId;
                profile.name = chatList.name;
                profile.image = chatList.profilePic;
                profile.fcmToken = chatList.fcmToken;
                // Age, gender and location get defaults here and are then overwritten from the
                // stored profile below, while onlineStatus stays empty.
                profile.age = "0";
                profile.gender = AppConfig.MALE;
                profile.location = "";
                profile.onlineStatus = "";

                // The result is read without a null check, so a stored profile is expected for
                // every chat row's userId.
                Profile dBprofile = dbHandler.getProfile(profile.profileId);
                profile.age = dBprofile.age;
                profile.gender = dBprofile.gender;
                profile.location = dBprofile.location;

                Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                // Each profile field goes out as a separate extra under its own key, with
                // backToProfile set to false.
                intent.putExtra("backToProfile", false);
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

            @Override
            public void onLongItemClick(View view, int position) {
                chatMenu(view, position);
            }
        }));

        // Runs after the adapter and touch listener are set, so the loaded rows are immediately
        // clickable.
        getChatList();

        IntentFilter intentFilterChatList = new IntentFilter(AppConfig.CHAT_LIST_ACTIVITY);
        // The receiver calls getChatList again, so any code sending this action refreshes the list
        // while the screen is alive; onDestroy removes the registration.
        registerReceiver(broadcastReceiverChatList, intentFilterChatList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored and true is returned for every item, so the event counts
        // as handled whether or not it was Up.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so ad cleanup and super.onDestroy still run.
            unregisterReceiver(broadcastReceiverChatList);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            // The banner ad is resumed and paused in step with the screen's own lifecycle.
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
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * The empty-state view is shown first and swapped for the list only when the fresh DBHandler
     * read returns rows, so 0 rows leaves linearLayoutError visible and 3 rows shows the
     * RecyclerView.
     */
    private void getChatList() {
        linearLayoutError.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        arrayChatList = dbHandler.getChatList();
        chatListPaginationAdapter = new ChatListPaginationAdapter(ChatListActivity.this, arrayChatList);
        recyclerView.setAdapter(chatListPaginationAdapter);
        chatListPaginationAdapter.notifyDataSetChanged();
        if (arrayChatList.size() > 0) {
            linearLayoutError.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    BroadcastReceiver broadcastReceiverChatList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate already admits only this action; the check repeats
            // it before reloading.
            if (intent.getAction().equals(AppConfig.CHAT_LIST_ACTIVITY)) {
                getChatList();
            }
        }
    };

    /**
     * Builds a non-cancelable "please wait" dialog around the progress layout and stores it in
     * dialog, where hideProgressDialog looks for it.
     */
    private void showProgressDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = layoutInflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(alertLayout);
        dialog = builder.create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * This relies on showProgressDialog having run first, since dialog is otherwise null. Once
     * the screen is destroyed, its windows are gone and there is nothing left to dismiss.
     */
    private void hideProgressDialog() {
        if (!isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * Assembles the same profile as a row click but with onlineStatus set to offline, then shows a
     * popup menu whose visible items depend on stored state read fresh on each long press.
     */
    private void chatMenu(final View view, final int position) {
        final ChatList chatList = arrayChatList.get(position);
        final Profile profile = new Profile();
        profile.profileId = chatList.userId;
        profile.name = chatList.name;
        profile.image = chatList.profilePic;
        profile.fcmToken = chatList.fcmToken;

        Profile dBprofile = dbHandler.getProfile(profile.profileId);
        profile.age = dBprofile.age;
        profile.gender = dBprofile.gender;
        profile.location = dBprofile.location;
        profile.onlineStatus = AppConfig.STATUS_OFFLINE;

        // Names are stored HTML-escaped, so decode twice to get plain text
        Spanned name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }

        // The popup is anchored to the long-pressed row view.
        PopupMenu popupMenu = new PopupMenu(ChatListActivity.this, view);
        popupMenu.getMenuInflater().inflate(R.menu.chat_list, popupMenu.getMenu());

        MenuItem actionMarkAsReaded = popupMenu.getMenu().findItem(R.id.actionMarkAsReaded);
        MenuItem actionMarkAsUnreaded = popupMenu.getMenu().findItem(R.id.actionMarkAsUnreaded);
        MenuItem actionMute = popupMenu.getMenu().findItem(R.id.actionMute);
        MenuItem actionUnMute = popupMenu.getMenu().findItem(R.id.actionUnMute);
        MenuItem actionBlock = popupMenu.getMenu().findItem(R.id.actionBlock);
        MenuItem actionUnBlock = popupMenu.getMenu().findItem(R.id.actionUnBlock);

        // Read markers are offered only when the last message's sender is "You", compared
        // case-insensitively. A status equal to MESSAGE_READED as a number offers Mark as unread,
        // anything else offers Mark as read, and other senders see neither.
        if (chatList.sender.equalsIgnoreCase("You")) {
            if (chatList.status == Integer.valueOf(AppConfig.MESSAGE_READED)) {
                actionMarkAsReaded.setVisible(false);
                actionMarkAsUnreaded.setVisible(true);
            } else {
                actionMarkAsReaded.setVisible(true);
                actionMarkAsUnreaded.setVisible(false);
            }
        } else {
            actionMarkAsReaded.setVisible(false);
            actionMarkAsUnreaded.setVisible(false);
        }

        // A stored value of 1 means muted and offers Unmute; any other value offers Mute.
        int muteOrUnmute = dbHandler.getMuteOrUnmute(profile.profileId);

        if (muteOrUnmute == 1) {
            actionMute.setVisible(false);
            actionUnMute.setVisible(true);
        } else {
            actionMute.setVisible(true);
            actionUnMute.setVisible(false);
        }

        int BlockedOrUnblocked = dbHandler.getblockedOrUnblocked(profile.profileId);

        // BLOCKED is what ContactToBlockedListActivity stores after a "blocked" server reply,
        // so Unblock is offered here. Any other value offers Block.
        if (BlockedOrUnblocked == AppConfig.BLOCKED) {
            actionBlock.setVisible(false);
            actionUnBlock.setVisible(true);
        } else {
            actionBlock.setVisible(true);
            actionUnBlock.setVisible(false);
        }

        // The listener captures the assembled profile, the decoded name and the row view, so
        // confirmations and requests act on the row that was long-pressed.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.actionViewProfile) {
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
                } else if (itemId == R.id.actionDeleteChat) {
                    // Delete, clear, mute, unmute, block and unblock are passed to
                    // alertDialogYesNo with an action keyword for confirmation, while mark as read
                    // and unread are applied at once.
                    alertDialogYesNo(view, getString(R.string.do_you_want_to_delete_chat), "DELETE", profile);
                } else if (itemId == R.id.actionClearChat) {
                    alertDialogYesNo(view, getString(R.string.do_you_want_to_cear_chat), "CLEAR", profile);
                } else if (itemId == R.id.actionMarkAsReaded) {
                    dbHandler.markAsReaded(getApplicationContext(), profile.profileId);
                } else if (itemId == R.id.actionMarkAsUnreaded) {
                    dbHandler.markAsUnReaded(getApplicationContext(), profile.profileId);
                } else if (itemId == R.id.actionMute) {
                    // The decoded name is placed into the confirmation text through the string
                    // resource's format placeholder.
                    alertDialogYesNo(view, String.format(getString(R.string.do_you_want_to_mute), name), "MUTE", profile);
                } else if (itemId == R.id.actionUnMute) {
                    alertDialogYesNo(view, String.format(getString(R.string.do_you_want_to_unmute), name), "UNMUTE", profile);
                } else if (itemId == R.id.actionBlock) {
                    alertDialogYesNo(view, String.format(getString(R.string.do_you_want_to_block), name), "BLOCK", profile);
                } else if (itemId == R.id.actionUnBlock) {
                    alertDialogYesNo(view, String.format(getString(R.string.do_you_want_to_unblock), name), "UNBLOCK", profile);
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Asks a yes/no question and, on Yes, runs the action named by the keyword, matched
     * case-insensitively. A keyword that matches none of the branches does nothing, and No only
     * closes the dialog.
     */
    private void alertDialogYesNo(final View view, String msg, final String action, final Profile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // The confirmation dialog closes before the action runs, so a progress
                        // dialog opened by blockOrUnblock does not sit behind it.
                        dialog.cancel();

                        if (action.equalsIgnoreCase("DELETE")) {
                            dbHandler.deleteChat(getApplicationContext(), profile.profileId);
                        } else if (action.equalsIgnoreCase("CLEAR")) {
                            dbHandler.clearChat(getApplicationContext(), profile.profileId);
                        } else if (action.equalsIgnoreCase("MUTE")) {
                            dbHandler.mute(profile.profileId);
                        } else if (action.equalsIgnoreCase("UNMUTE")) {
                            dbHandler.unmute(profile.profileId);
                        } else if (action.equalsIgnoreCase("BLOCK")) {
                            // BLOCK and UNBLOCK both send the same request; which state is stored
                            // is decided by the status the server replies with.
                            blockOrUnblock(view, profile);
                        } else if (action.equalsIgnoreCase("UNBLOCK")) {
                            blockOrUnblock(view, profile);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Shows a single-button message dialog that the user has to dismiss with OK.
     */
    private void alertDialog(String msg) {
        // A server reply can come after the screen is destroyed, for example on rotation, and a
        // destroyed screen cannot show a dialog.
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Checks connectivity first, and offline shows an alert without sending anything. Online sends
     * the current user's id and the row's profile id as form parts and applies the server's reply
     * to the local block state.
     */
    private void blockOrUnblock(final View view, final Profile profile) {
        if (ConnectionDetector.isOnline(ChatListActivity.this)) {
            showProgressDialog();

            HashMap<String, RequestBody> partMap = new HashMap<>();
            partMap.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            partMap.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));

            Call<ResponseBodyStatus> call = apiService.blockOrUnblock(partMap);
            // enqueue runs the call in the background, and Retrofit on Android delivers the
            // callback on the main thread, where the dialogs can be touched.
            call.enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    if (response.isSuccessful()) {
                        // The progress dialog is hidden on every path, both successful and failed,
                        // before any result alert is shown.
                        hideProgressDialog();

                        Spanned name;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
                        }

                        // A "blocked" status stores BLOCKED and an "unblocked" status stores
                        // UNBLOCKED. Any other status shows a generic error and leaves the stored
                        // state as it was. The next long press reads the new state, so the menu
                        // then offers the opposite action.
                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            alertDialog(String.format(getString(R.string.user_has_been_blocked), name));
                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            alertDialog(String.format(getString(R.string.user_has_been_unblocked), name));
                        } else {
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    } else {
                        hideProgressDialog();
                        // A non-successful HTTP response leaves the stored state untouched and
                        // reports server maintenance.
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    hideProgressDialog();
                    // Reached when no usable response arrived at all; the stored state is not
                    // touched.
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }
}
