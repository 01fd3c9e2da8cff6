/*
 * Lists stored profiles whose block state is UNBLOCKED and lets the user block one by tapping it.
 * A tap asks for confirmation in alertDialogBlock, then blockOrUnblock sends the request and
 * stores the state the server reports through DBHandler. After a blocked or unblocked reply, the
 * screen closes when the result alert is dismissed. The list is reloaded from DBHandler on each
 * onResume, and the dialog field holds the progress dialog from showProgressDialog until
 * hideProgressDialog.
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

public class ContactToBlockedListActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Replaced by onResume on every resume, so a tap reads from the list most recently loaded from
     * DBHandler.
     */
    private ArrayList<Profile> profileList;
    private ProfileAdapter profileAdapter;

    private DBHandler dbHandler;

    private Dialog dialog;
    private ApiInterface apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_to_blocked_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(ContactToBlockedListActivity.this);
        listView = (ListView) findViewById(R.id.listView);

        profileList = new ArrayList<Profile>();
        // Starts on an empty list; onResume, which runs after onCreate, swaps in the stored
        // profiles.
        profileAdapter = new ProfileAdapter(ContactToBlockedListActivity.this, profileList);
        listView.setAdapter(profileAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes profileList, the same list the current adapter was
                // built from.
                final Profile profile = profileList.get(position);

                alertDialogBlock(profile, position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blocked, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            // The add action opens another instance of this same screen.
            Intent intent = new Intent(getBaseContext(), ContactToBlockedListActivity.class);
            startActivity(intent);
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        }
        // true is returned for every item, whatever super returned.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads profiles with state UNBLOCKED, the value stored below after an "unblocked" reply.
        // Reloading on every resume picks up changes made on other screens.
        profileList = dbHandler.getBlockedOrUnblockedList(AppConfig.UNBLOCKED);
        // A new adapter is set because the list reference has changed.
        profileAdapter = new ProfileAdapter(ContactToBlockedListActivity.this, profileList);
        listView.setAdapter(profileAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Decodes the stored name twice, as in the chat list, and asks whether to block that profile.
     * Yes sends the request, and No only closes the dialog.
     */
    private void alertDialogBlock(final Profile profile, int position) {
        Spanned name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactToBlockedListActivity.this);
        builder.setMessage(String.format(getString(R.string.do_you_want_to_block), name))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        // The confirmation dialog is closed before the request and its progress
                        // dialog start.
                        blockOrUnblock(profile);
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
     * Sends the same request as the chat list's block action when online and shows a no-internet
     * alert otherwise. It builds its own ApiInterface here instead of using the apiService field.
     */
    private void blockOrUnblock(final Profile profile) {
        if (ConnectionDetector.isOnline(ContactToBlockedListActivity.this)) {
            showProgressDialog();

            HashMap<String, RequestBody> partMap = new HashMap<>();
            partMap.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            partMap.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));

            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBodyStatus> call = apiService.blockOrUnblock(partMap);
            call.enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();

                        Spanned name;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
                        }

                        // The server reply decides the stored state. "blocked" stores BLOCKED and
                        // "unblocked" stores UNBLOCKED, and BLOCKED is the value ChatListActivity
                        // checks to offer Unblock.
                        // Either way the screen closes once the user has dismissed the alert.
                        DialogInterface.OnDismissListener close = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // onBackPressed finishes the screen, returning to the one that
                                // opened it.
                                onBackPressed();
                            }
                        };
                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            alertDialog(String.format(getString(R.string.user_has_been_blocked), name)).setOnDismissListener(close);
                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            alertDialog(String.format(getString(R.string.user_has_been_unblocked), name)).setOnDismissListener(close);
                        } else {
                            // With an unrecognised status nothing is stored and no close listener
                            // is attached, so the screen stays open.
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    } else {
                        hideProgressDialog();
                        // A non-successful HTTP response stores nothing and reports server
                        // maintenance.
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    hideProgressDialog();
                    // Reached when no usable response arrived; nothing is stored and the screen
                    // stays open.
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    /**
     * Builds a non-cancelable "please wait" dialog and keeps it in dialog so hideProgressDialog
     * can dismiss it; each call replaces the previous reference.
     */
    private void showProgressDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = layoutInflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(ContactToBlockedListActivity.this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(alertLayout);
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
     * The dialog is returned so a caller can attach a dismiss listener. When the screen is already
     * destroyed, the dialog is created but never shown, so that listener never fires.
     */
    private AlertDialog alertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactToBlockedListActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        // A reply can come after the screen is destroyed, for example on rotation, and a
        // destroyed screen cannot show a dialog: the alert is then made but not shown.
        return isDestroyed() ? builder.create() : builder.show();
    }
}
