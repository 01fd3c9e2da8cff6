/*
 * Shows the profiles that the local database marks as BLOCKED and lets the user unblock one
 * through the server. onResume reloads the list from DBHandler whenever the screen becomes
 * visible, so entries added in ContactToBlockedListActivity appear on return. A tap opens a
 * confirmation. Choosing Yes sends userId and friendId to the block/unblock endpoint behind a
 * modal progress dialog. The status string in the reply then decides whether the profile is stored
 * as BLOCKED or UNBLOCKED before the list reloads. Every outcome after Yes, including offline, a
 * server error and a network failure, ends in an alert dialog.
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
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Adapter.ProfileAdapter;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists profiles stored locally as blocked (AppConfig.BLOCKED). Tapping one offers to unblock it, and the
 * server's reply decides what is written back to the local database.
 */
public class BlockedListActivity extends AppCompatActivity {
    /**
     * Created in onCreate. blockOrUnblock builds its own local instance instead of reading this
     * field.
     */
    private ApiInterface apiService;
    private DBHandler dbHandler;
    private ListView listView;
    /**
     * getList replaces this reference, and the item-click listener reads it at click time, so a
     * position always indexes the list that is currently shown.
     */
    private ArrayList<Profile> profileList;
    private ProfileAdapter profileAdapter;
    /**
     * Holds the dialog from the most recent showProgressDialog, and hideProgressDialog dismisses
     * that one.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(BlockedListActivity.this);
        listView = (ListView) findViewById(R.id.listView);
        // Starts with an empty list and adapter. onResume fills it right after onCreate.
        profileList = new ArrayList<>();
        profileAdapter = new ProfileAdapter(BlockedListActivity.this, profileList);
        listView.setAdapter(profileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Profile is looked up by position when the user clicks, using the current
                // profileList.
                final Profile profile = profileList.get(position);
                alertDialogUnblock(profile, position);
            }
        });
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blocked, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, handled or not, after the superclass has seen it.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                Intent intent = new Intent(getBaseContext(), ContactToBlockedListActivity.class);
                // No result is awaited here, because onResume reloads the list when this screen
                // returns.
                startActivity(intent);
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here instead of in onCreate picks up changes made by other screens or by the
        // unblock flow.
        getList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void getList() {
        // Builds a fresh list and adapter each time rather than changing the old ones. This keeps
        // profileList and the adapter's data the same list.
        profileList = dbHandler.getBlockedOrUnblockedList(AppConfig.BLOCKED);
        profileAdapter = new ProfileAdapter(BlockedListActivity.this, profileList);
        listView.setAdapter(profileAdapter);
        profileAdapter.notifyDataSetChanged();
    }

    private void alertDialogUnblock(final Profile profile, int position) {
        Spanned formated = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The name is decoded twice. The first pass turns escaped entities into markup text,
            // and the second pass renders it. For example, "&amp;amp;" becomes "&amp;" and then
            // "&".
            formated = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            formated = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to choose Yes or No.
        alertDialogBuilder.setMessage(String.format(getString(R.string.do_you_want_to_unblock), formated))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The confirmation closes before the request starts, so the progress
                        // dialog does not stack on top of it.
                        blockOrUnblock(profile);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.show();
    }

    private void blockOrUnblock(final Profile profile) {
        // When offline, no request is sent and no progress dialog opens; only the alert is shown.
        if (!ConnectionDetector.isOnline(BlockedListActivity.this)) {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        } else {
            showProgressDialog();
            // Both values go as multipart form parts. userId comes from the static User.userId,
            // and friendId is the tapped profile's id.
            HashMap<String, RequestBody> map = new HashMap<String, RequestBody>();
            map.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            map.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBodyStatus> call = apiService.blockOrUnblock(map);
            // Runs asynchronously. Retrofit on Android delivers these callbacks on the main
            // thread, so the dialogs and list updates inside them run on the UI thread.
            call.enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    if (response.isSuccessful()) {
                        // The progress dialog is dismissed before any result alert, on every
                        // branch.
                        hideProgressDialog();
                        Spanned formated = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            formated = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            formated = Html.fromHtml(Html.fromHtml(profile.name).toString());
                        }
                        // Compared ignoring case. "blocked" stores BLOCKED, "unblocked" stores
                        // UNBLOCKED, and any other status leaves the database unchanged.
                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            // The local row changes only after the server confirms the new state.
                            // Reloading afterwards removes the entry if it is now unblocked.
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            getList();
                            alertDialog(String.format(getString(R.string.user_has_been_blocked), formated));
                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            getList();
                            alertDialog(String.format(getString(R.string.user_has_been_unblocked), formated));
                        } else {
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    } else {
                        // A non-2xx reply leaves the database untouched.
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    // Reached on an I/O failure or an exception while handling the call. It
                    // reports the same message as the offline case.
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        }
    }

    private void showProgressDialog() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the dialog supplies the layout container.
        View view = factory.inflate(R.layout.layout_progress, null, false);
        AlertDialog.Builder alertDialogBuilderAlert = new AlertDialog.Builder(this);
        alertDialogBuilderAlert.setTitle(getString(R.string.please_wait));
        alertDialogBuilderAlert.setView(view);
        dialog = alertDialogBuilderAlert.create();
        // Back and outside taps cannot close it; only hideProgressDialog does.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    private void alertDialog(String alert) {
        // A single OK button dismisses the alert; it has no other action.
        AlertDialog.Builder alertDialogBuilderAlert = new AlertDialog.Builder(this);
        alertDialogBuilderAlert.setMessage(alert)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilderAlert.show();
    }

}
