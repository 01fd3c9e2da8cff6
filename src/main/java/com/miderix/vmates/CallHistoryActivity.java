/*
 * Shows the locally stored call history in a vertical list and keeps it in step with the database.
 * onCreate loads the rows from DBHandler into callHistoryList and hands that list to a
 * CallHistoryAdapter. A tap opens CallHistoryInfoActivity with the row's fields as extras, a long
 * press offers removal, and the Clear all menu item empties both the database and the list. A
 * broadcast with the AppConfig.CALL_HISTORY_ACTIVITY action reloads the rows and replaces both the
 * list and the adapter, so the touch handlers, which read the callHistoryList field, index the
 * list that is currently shown. Each change ends by showing either the list or linearLayoutError,
 * the latter only when the list is empty.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderix.vmates.Adapter.CallHistoryAdapter;
import com.miderix.vmates.Adapter.RecyclerItemClickListener;
import com.miderix.vmates.Class.CallHistory;
import com.miderix.vmates.Utilities.DBHandler;

import java.util.ArrayList;

/**
 * Set up call history activity
 */

public class CallHistoryActivity extends AppCompatActivity {

    private LinearLayoutManager linearLayoutManager;
    private ArrayList<CallHistory> callHistoryList;
    private DBHandler dbHandler;
    private RecyclerView recyclerView;
    private CallHistoryAdapter callHistoryAdapter;
    private LinearLayout linearLayoutError;

    /**
     * Builds the screen: the action bar gets an up arrow and a transparent icon, the rows are read
     * once from the database, the touch handlers are attached, and the reload receiver is
     * registered at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        dbHandler = new DBHandler(this);
        callHistoryList = new ArrayList<>();
        // The list returned by the database is the instance given to the adapter below and read by
        // the click handlers, so all of them work on the same rows.
        callHistoryList = dbHandler.getCallHistory();

        linearLayoutError = (LinearLayout) findViewById(R.id.linearLayoutError);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Vertical and not reversed, so rows appear in the order getCallHistory returns them.
        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        callHistoryAdapter = new CallHistoryAdapter(this, callHistoryList);
        recyclerView.setAdapter(callHistoryAdapter);

        callHistoryAdapter.notifyDataSetChanged();

        // RecyclerItemClickListener reports taps and long presses with a position that is used
        // directly as an index into callHistoryList.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                CallHistory callHistory = callHistoryList.get(position);

                // Every stored field, including the token that identifies the row, is put under a
                // fixed key; CallHistoryInfoActivity reads them back with getString under the same
                // keys.
                Intent intent = new Intent(getBaseContext(), CallHistoryInfoActivity.class);
                intent.putExtra("type", callHistory.type);
                intent.putExtra("status", callHistory.status);
                intent.putExtra("duration", callHistory.duration);
                intent.putExtra("userId", callHistory.userId);
                intent.putExtra("name", callHistory.name);
                intent.putExtra("gender", callHistory.gender);
                intent.putExtra("location", callHistory.location);
                intent.putExtra("image", callHistory.image);
                intent.putExtra("fcmToken", callHistory.fcmToken);
                intent.putExtra("callTime", callHistory.callTime);
                intent.putExtra("token", callHistory.token);
                startActivity(intent);

            }

            @Override
            public void onLongItemClick(View view, final int position) {

                // Captured at press time, so the removal below uses this row's token even if a
                // broadcast has replaced the list before the menu item is chosen.
                final CallHistory callHistory = callHistoryList.get(position);

                PopupMenu popupMenu = new PopupMenu(getBaseContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.call_history_item, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.actionRemove) {
                            // Deletes the stored row by its token before removing the rows with
                            // that token from the list shown now, which a broadcast may have
                            // reloaded since the long press, so the database no longer holds the
                            // entry and the list matches it.
                            dbHandler.deleteFromCallHistory(callHistory.token);
                            // Walks from the last index down so that removing a row, which shifts
                            // later rows down by one, never skips a match; for example, with
                            // matches at 2 and 3, removing 3 first leaves row 2 where it was.
                            for (int i = callHistoryList.size() - 1; i >= 0; i--) {
                                if (callHistory.token.equals(callHistoryList.get(i).token)) {
                                    callHistoryAdapter.removeItem(i);
                                }
                            }

                            // Shows the list first, then swaps to linearLayoutError when nothing
                            // is left; the same two-step toggle is repeated in onResume, the
                            // receiver and the clear-all dialog.
                            linearLayoutError.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            if (callHistoryList.size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                linearLayoutError.setVisibility(View.VISIBLE);
                            }
                        }

                        return true;
                    }
                });
                popupMenu.show();
            }
        }));

        /**
         * BroadcastReceiver for call history activity
         */
        registerReceiver(broadcastReceiver, new IntentFilter(AppConfig.CALL_HISTORY_ACTIVITY));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.call_history, menu);
        return true;
    }

    /**
     * The superclass result is ignored and true is returned for every item, so the event counts as
     * handled even for ids not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        switch (id){
            case R.id.action_clear_all:
                alertDialogClearAll();
                break;

            // The up arrow behaves like the back key, which finishes this screen.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Re-applies the empty state each time the screen comes to the front, so an empty history
     * shows linearLayoutError from the first resume after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        linearLayoutError.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (callHistoryList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            linearLayoutError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Broadcast receiver for call history activity
     */
    BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
        // Reloads the rows from the database and builds a new adapter around them instead of
        // updating the old one; assigning both fields means the tap, long-press and clear-all
        // handlers then work on the reloaded list.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AppConfig.CALL_HISTORY_ACTIVITY)){
                callHistoryList = new ArrayList<>();
                callHistoryList = dbHandler.getCallHistory();
                callHistoryAdapter = new CallHistoryAdapter(CallHistoryActivity.this, callHistoryList);
                recyclerView.setAdapter(callHistoryAdapter);
                callHistoryAdapter.notifyDataSetChanged();

                linearLayoutError.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                if (callHistoryList.size() == 0){
                    recyclerView.setVisibility(View.GONE);
                    linearLayoutError.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // Pairs with the registration at the end of onCreate; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, and any exception
            // here is ignored so super.onDestroy still runs.
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
        }
        super.onDestroy();
    }

    /**
     * Asks for confirmation in a dialog that back or outside taps cannot dismiss; only Yes touches
     * the database.
     */
    private void alertDialogClearAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.do_you_want_to_clear_call_history))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dbHandler.deleteAllCallHistory();
                        // Clears the list held in the field and notifies the adapter, so the size
                        // check below always finds 0 and shows linearLayoutError.
                        callHistoryList.clear();
                        callHistoryAdapter.notifyDataSetChanged();

                        linearLayoutError.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        if (callHistoryList.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            linearLayoutError.setVisibility(View.VISIBLE);
                        }

                        Toast.makeText(getApplicationContext(),
                                getString(R.string.call_history_cleared),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
