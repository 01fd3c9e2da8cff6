/*
 * Pages profiles from the server into a swipe deck. step is the page index and loading stops
 * overlapping requests. A reload starts when the deck becomes empty, through the hierarchy
 * listener, and in onResume. Menu titles carry counts from the local database. These are refreshed
 * when the menu is created, on each resume and by broadcasts. Other broadcasts close the screen or
 * open the incoming-call screen. All four receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
package com.miderix.vmates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Adapter.ProfileCard;
import com.miderix.vmates.Class.Filter;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.Profiles;
import com.miderix.vmates.Utilities.AppKillService;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Logs;
import com.miderix.vmates.Utilities.Utility;
import com.mindorks.placeholderview.SwipePlaceHolderView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen: a deck of profile cards loaded page by page, and the menu to the user's own screens.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private SwipePlaceHolderView swipeView;
    private TextView textViewEmpty;
    private Menu menu;
    private ApiInterface apiService;
    private DBHandler dbHandler;
    private Filter filter;
    /**
     * Holds the display size including system bars, measured once in onCreate and handed to every
     * card.
     */
    private Point displaySize;
    /**
     * The page index sent to the server; it starts at 0 and grows by one for each page that
     * brought profiles.
     */
    private int step = 0;
    /**
     * True from sending a page request until its response or failure arrives.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);
        filter = new Filter();

        swipeView = (SwipePlaceHolderView) findViewById(R.id.swipeView);
        textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);

        displaySize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(displaySize);

        // A liked card leaves the deck for good, a disliked one is added back by the card itself.
        // The check is posted so a card that is added back right after its removal still counts.
        swipeView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                swipeView.post(new Runnable() {
                    @Override
                    public void run() {
                        // No new page is requested once the screen is finishing.
                        if (swipeView.getChildCount() == 0 && !isFinishing()) {
                            loadProfiles();
                        }
                    }
                });
            }
        });

        // Registered for the whole life of the activity and paired with the unregister calls in
        // onDestroy.
        registerReceiver(broadcastReceiverLogout, new IntentFilter(AppConfig.LOGOUT_ACTIVITY));
        registerReceiver(broadcastReceiverVideoCallRequest, new IntentFilter(AppConfig.INCOMING_VIDEO_CALL_REQUEST_ACTIVITY));
        registerReceiver(broadcastReceiverMessageCount, new IntentFilter(AppConfig.MESSAGE_COUNT_ACTIVITY));
        registerReceiver(broadcastReceiverFriendsAction, new IntentFilter(AppConfig.NEW_FRIENDS_ACTION_ACTIVITY));

        // The running check means the service is started at most once from here, not again each
        // time the screen is created.
        if (!Utility.isServiceRunning(this, AppKillService.class)) {
            startService(new Intent(getBaseContext(), AppKillService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records STATUS_ONLINE for the user through DBHandler on every resume.
        dbHandler.updateLastSeen(this, User.userId, AppConfig.STATUS_ONLINE);
        // Both updates do nothing until onCreateOptionsMenu has stored the menu.
        updateMessageCount();
        updateFriendsActionCount();
        // Loads the first page, or tries again when the deck was left empty.
        if (swipeView.getChildCount() == 0) {
            loadProfiles();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is kept so receivers and onResume can retitle its items later; it stays null
        // until this point.
        this.menu = menu;
        updateMessageCount();
        updateFriendsActionCount();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_my_profile:
                startActivity(new Intent(getBaseContext(), MyProfileActivity.class));
                break;
            case R.id.action_chats:
                startActivity(new Intent(getBaseContext(), ChatListActivity.class));
                break;
            case R.id.action_liked:
                startActivity(new Intent(getBaseContext(), LikedProfileActivity.class));
                break;
            case R.id.action_interested:
                startActivity(new Intent(getBaseContext(), InterestedProfileActivity.class));
                break;
            case R.id.action_call_history:
                startActivity(new Intent(getBaseContext(), CallHistoryActivity.class));
                break;
            case R.id.action_my_coins:
                startActivity(new Intent(getBaseContext(), MyCoinsActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(getBaseContext(), SettingsActivity.class));
                break;
        }
        // True is returned for every item, so all menu events count as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed, so super.onDestroy still runs.
        try {
            unregisterReceiver(broadcastReceiverLogout);
            unregisterReceiver(broadcastReceiverVideoCallRequest);
            unregisterReceiver(broadcastReceiverMessageCount);
            unregisterReceiver(broadcastReceiverFriendsAction);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Asks for the next page of profiles and adds one card per profile; the page counter moves on
     * only when a page brought profiles.
     */
    private void loadProfiles() {
        // A second trigger while a request is pending, such as onResume and the hierarchy listener
        // firing together, is dropped.
        if (loading) {
            return;
        }
        // When offline, loading is never set, so a later trigger can try again at once.
        if (!ConnectionDetector.isOnline(this)) {
            showEmpty(getString(R.string.alert_internet_not_avialable));
            return;
        }
        loading = true;
        // Any earlier empty message is hidden while a new page loads.
        textViewEmpty.setVisibility(View.GONE);
        Logs.d(TAG, "profiles step " + step);

        // The arguments are the user, the filter's gender, the location, the page size, the page
        // index and a fresh timestamp.
        apiService.profiles(User.userId, filter.gender, User.latitude, User.longitude, AppConfig.LIMIT_PER_HIT, step, AppConfig.timeStamp()).enqueue(new Callback<Profiles>() {
            @Override
            public void onResponse(Call<Profiles> call, Response<Profiles> response) {
                // loading is cleared before any branch, so every outcome allows the next request.
                loading = false;
                // A missing body is treated the same as an error status.
                if (!response.isSuccessful() || response.body() == null) {
                    showEmpty(getString(R.string.alert_server_maintenance));
                    return;
                }
                for (Profiles.Items item : response.body().getItems()) {
                    Profile profile = new Profile();
                    // text() turns each null field into "", so cards never receive null strings.
                    profile.profileId = text(item.getUserId());
                    profile.name = text(item.getName());
                    profile.age = text(item.getAge());
                    profile.gender = text(item.getGender());
                    profile.location = text(item.getLocation());
                    profile.image = text(item.getProfilePic());
                    profile.fcmToken = text(item.getFcmToken());
                    profile.onlineStatus = text(item.getOnlineStatus());
                    profile.featured = item.getFeatured();
                    // Keeps a stored block state; a profile that is no contact yet counts as unblocked.
                    int status = dbHandler.getblockedOrUnblocked(profile.profileId);
                    // A stored status of 3 stays "3", while 0 or below becomes
                    // AppConfig.UNBLOCKED.
                    profile.status = String.valueOf(status > 0 ? status : AppConfig.UNBLOCKED);
                    profile.interested = dbHandler.getInterested(profile.profileId);
                    swipeView.addView(new ProfileCard(MainActivity.this, profile, swipeView, displaySize));
                }
                // Only a page with profiles moves step on. For example, step 2 returning 10 items
                // becomes 3, while an empty page leaves step at 2, so the next load asks for the
                // same page.
                if (response.body().getItems().size() > 0) {
                    step = step + 1;
                } else if (swipeView.getChildCount() == 0) {
                    // The end-of-profiles message shows only when the page was empty and no cards
                    // remain.
                    showEmpty(getString(R.string.no_more_profiles));
                }
            }

            @Override
            public void onFailure(Call<Profiles> call, Throwable t) {
                loading = false;
                Logs.d(TAG, "profiles failed: " + t.getMessage());
                // A failure, like a bad response, keeps step, so a retry asks for the same page.
                showEmpty(getString(R.string.alert_server_maintenance));
            }
        });
    }

    private void showEmpty(String message) {
        // The message appears only when the deck is empty, so a failed load while cards remain
        // stays silent.
        if (swipeView.getChildCount() == 0) {
            textViewEmpty.setText(message);
            textViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private void updateMessageCount() {
        if (menu != null) {
            // The chats item shows DBHandler's notification count.
            setCountTitle(menu.findItem(R.id.action_chats), R.string.title_chats, dbHandler.getNotificationCount());
        }
    }

    private void updateFriendsActionCount() {
        if (menu != null) {
            // The liked and interested items count friend actions of type AppConfig.LIKE and
            // AppConfig.HEART.
            setCountTitle(menu.findItem(R.id.action_liked), R.string.title_liked, dbHandler.getNumberOfFriendsAction(AppConfig.LIKE));
            setCountTitle(menu.findItem(R.id.action_interested), R.string.title_interested, dbHandler.getNumberOfFriendsAction(AppConfig.HEART));
        }
    }

    private void setCountTitle(MenuItem item, int titleId, long count) {
        // A count of 0 or less restores the plain title. A positive count fills menu_title_count
        // with the title and Utility.shortNumber(count).
        if (count > 0) {
            item.setTitle(String.format(getString(R.string.menu_title_count), getString(titleId), Utility.shortNumber(count)));
        } else {
            item.setTitle(titleId);
        }
    }

    private BroadcastReceiver broadcastReceiverLogout = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A logout broadcast closes this screen.
            finish();
        }
    };

    private BroadcastReceiver broadcastReceiverVideoCallRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The six extras are passed on unchanged to VideoCallRequestActivity; any extra
            // missing from the broadcast is passed as null.
            Intent callIntent = new Intent(getBaseContext(), VideoCallRequestActivity.class);
            callIntent.putExtra("userId", intent.getStringExtra("userId"));
            callIntent.putExtra("name", intent.getStringExtra("name"));
            callIntent.putExtra("profilePic", intent.getStringExtra("profilePic"));
            callIntent.putExtra("fcmToken", intent.getStringExtra("fcmToken"));
            callIntent.putExtra("channelName", intent.getStringExtra("channelName"));
            callIntent.putExtra("callToken", intent.getStringExtra("callToken"));
            startActivity(callIntent);
        }
    };

    private BroadcastReceiver broadcastReceiverMessageCount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessageCount();
        }
    };

    private BroadcastReceiver broadcastReceiverFriendsAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFriendsActionCount();
        }
    };
}
