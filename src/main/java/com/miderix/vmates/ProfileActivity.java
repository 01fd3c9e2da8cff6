/*
 * Displays another user's profile, starting from the Profile built out of the intent extras and
 * then filling it in from a profile-info server call and from a broadcast carrying user details.
 * Each of these sources rewrites fields of the shared profile object and then calls loadData,
 * which redraws every view from it. Local database state sets the block icon, whether the like
 * prompt appears and the favourite icon. The buttons lead to chat, video call, the packages screen
 * or a dial intent, and block/unblock and interest go through a dialog, a Retrofit call and a
 * database write. A banner ad loads on every open, and an interstitial loads on a counted subset
 * and is shown on leaving.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.miderix.vmates.Adapter.ItemAdapter;
import com.miderix.vmates.Adapter.ProfileSliderPagerAdapter;
import com.miderix.vmates.Class.Item;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.SpinnerItem;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Custom.GridViewExpantableHieghtWithoutScroll;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.MyCoins;
import com.miderix.vmates.Retrofit.ProfileInfo;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.HttpConnection;
import com.github.tommykw.tagview.DataTransform;
import com.github.tommykw.tagview.TagView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The profile field is the one mutable model that onCreate, the click listeners, the broadcast
 * receiver and both network callbacks all read and write. The receiver is registered at the end of
 * onCreate and unregistered in onDestroy.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Formats the current time for the message id built in requestUserDetails; it is called from
     * the AsyncTask's background thread.
     */
    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);
    private FloatingActionButton fabLike, fabDislike, fabFavourite;
    private LinearLayout linearLayoutLike, linearLayoutList;
    private ImageView imageViewBack, imageViewBlock;
    private TextView textViewLike, textViewOnlineStatus, textViewTitle, textViewSubTitle, textViewAbout;
    private ViewPager viewPagerSlider;
    private ProfileSliderPagerAdapter profileSliderPagerAdapter;
    private TabLayout tabLayoutSliderIndicator;
    private Profile profile;
    private GridViewExpantableHieghtWithoutScroll gridViewList;
    private Button buttonChat, buttonCall;
    private ImageButton imageButtonPhoneCall;
    private DBHandler dbHandler;
    /**
     * Display name decoded twice from HTML; it is set by loadData and inserted into the block,
     * unblock, chat, call and interest messages.
     */
    private Spanned name;
    private TagView<String> tagView;
    /**
     * Hobby strings, each prefixed with "#"; the list is cleared and rebuilt on every loadData
     * call.
     */
    private List<String> tagList;
    /**
     * Holds the progress dialog last created by showProgressDialog; hideProgressDialog dismisses
     * whatever this field holds at that moment.
     */
    private Dialog dialog;
    private ApiInterface apiService;
    /**
     * Image URLs for the slider, appended from the intent image, the broadcast and the server
     * reply; duplicates are skipped and the list is never cleared.
     */
    private ArrayList<String> imageList;
    /**
     * Lifestyle rows for the grid, cleared and refilled on every loadData call.
     */
    private ArrayList<Item> itemList;
    private ItemAdapter itemAdapter;

    /**
     * Non-null only after the interstitial load callback succeeds; onBackPressed shows it when
     * set.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // Bundle.getString returns null for a missing key, so only a null extras bundle lands in
        // the catch. Fields left null here can still fail later in loadData.
        try {
            profile = new Profile();
            profile.profileId = getIntent().getExtras().getString("profileId");
            profile.name = getIntent().getExtras().getString("name");
            profile.age = getIntent().getExtras().getString("age");
            profile.gender = getIntent().getExtras().getString("gender");
            profile.location = getIntent().getExtras().getString("location");
            profile.image = getIntent().getExtras().getString("image");
            profile.fcmToken = getIntent().getExtras().getString("fcmToken");
            profile.onlineStatus = getIntent().getExtras().getString("onlineStatus");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.profile_not_found), Toast.LENGTH_LONG).show();
            // The return skips all view setup and receiver registration; onDestroy's try/catch
            // then absorbs the unregister of the receiver that was never registered.
            onBackPressed();
            return;
        }

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // An interstitial is loaded on the first of every ten profile openings
        AppConfig.INTERSTITIAL_POSITION = AppConfig.INTERSTITIAL_POSITION + 1;
        // AppConfig.INTERSTITIAL_POSITION is static, so it counts across every opening of this
        // screen: 0 becomes 1 and a load starts, 2 to 9 do nothing, and 10 resets to 0 so the next
        // open reaches 1 again.
        if (AppConfig.INTERSTITIAL_POSITION == 1) {
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            InterstitialAd.load(ProfileActivity.this, getString(R.string.admob_interstitial_ad_unit_id), interstitialRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The parameter shadows the field, so the qualified name is needed to store
                    // the loaded ad on the activity.
                    ProfileActivity.this.interstitialAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // With no parameter of that name here, this clears the activity's field.
                    // Resetting the counter to 0 makes the very next opening try to load again
                    // instead of waiting nine more.
                    interstitialAd = null;
                    AppConfig.INTERSTITIAL_POSITION = 0;
                }
            });
        } else if (AppConfig.INTERSTITIAL_POSITION == 10) {
            AppConfig.INTERSTITIAL_POSITION = 0;
        }

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);

        imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBlock = findViewById(R.id.imageViewBlock);
        viewPagerSlider = findViewById(R.id.viewPagerSlider);
        tabLayoutSliderIndicator = findViewById(R.id.tabLayoutSliderIndicator);
        textViewOnlineStatus = findViewById(R.id.textViewOnlineStatus);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewSubTitle = findViewById(R.id.textViewSubTitle);
        linearLayoutLike = findViewById(R.id.linearLayoutLike);
        textViewLike = findViewById(R.id.textViewLike);
        fabDislike = findViewById(R.id.fabDislike);
        fabLike = findViewById(R.id.fabLike);
        textViewAbout = findViewById(R.id.textViewAbout);
        linearLayoutList = findViewById(R.id.linearLayoutList);
        gridViewList = findViewById(R.id.gridViewList);
        tagView = findViewById(R.id.tagView);
        fabFavourite = findViewById(R.id.fabFavourite);
        buttonChat = findViewById(R.id.buttonChat);
        buttonCall = findViewById(R.id.buttonCall);
        imageButtonPhoneCall = findViewById(R.id.imageButtonPhoneCall);

        imageList = new ArrayList<>();
        itemList = new ArrayList<>();
        tagList = new ArrayList<>();

        imageButtonPhoneCall.setVisibility(View.GONE);

        // The adapter receives imageList and the gender, and is notified after imageList changes
        // in loadData.
        profileSliderPagerAdapter = new ProfileSliderPagerAdapter(ProfileActivity.this, imageList, profile.gender);
        viewPagerSlider.setAdapter(profileSliderPagerAdapter);
        tabLayoutSliderIndicator.setupWithViewPager(viewPagerSlider, true);

        itemAdapter = new ItemAdapter(ProfileActivity.this, itemList);
        gridViewList.setAdapter(itemAdapter);
        gridViewList.setExpanded(true);

        // Math.max lifts any stored value below AppConfig.UNBLOCKED up to it, so a missing or
        // lower value reads as unblocked. Status is kept as a string and compared against the
        // string form of AppConfig.BLOCKED.
        profile.status = String.valueOf(Math.max(dbHandler.getblockedOrUnblocked(profile.profileId), AppConfig.UNBLOCKED));
        if (profile.status.equalsIgnoreCase(String.valueOf(AppConfig.BLOCKED))) {
            imageViewBlock.setImageResource(R.drawable.ic_action_unblock);
        } else {
            imageViewBlock.setImageResource(R.drawable.ic_action_block);
        }

        // The like prompt shows only when the database has recorded no like (0) for this profile.
        if (dbHandler.getLikedStatus(profile.profileId) == 0) {
            linearLayoutLike.setVisibility(View.VISIBLE);
        } else {
            linearLayoutLike.setVisibility(View.GONE);
        }

        // The favourite icon is filled only when the stored interest value equals
        // AppConfig.INTERESTED; any other value shows the outline.
        if (dbHandler.getInterested(profile.profileId).equals(AppConfig.INTERESTED)) {
            fabFavourite.setImageResource(R.drawable.ic_action_favorite);
        } else {
            fabFavourite.setImageResource(R.drawable.ic_action_favorite_border);
        }

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imageViewBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the cached profile.status, which blockOrUnblock updates only after a
                // successful server reply.
                if (profile.status.equalsIgnoreCase(String.valueOf(AppConfig.BLOCKED))) {
                    alertDialogYesNo(String.format(getString(R.string.do_you_want_to_unblock), name), "UNBLOCK");
                } else {
                    alertDialogYesNo(String.format(getString(R.string.do_you_want_to_block), name), "BLOCK");
                }
            }
        });

        fabDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dislike only hides the prompt and stores nothing, so getLikedStatus still
                // returns 0 and the prompt reappears on the next open.
                linearLayoutLike.setVisibility(View.GONE);
            }
        });

        fabLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local name shadows the field and is rebuilt from profile.name with the same
                // double HTML decode that loadData uses.
                dbHandler.addToLiked(ProfileActivity.this, profile);
                Spanned name;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The inner fromHtml turns entities into characters, toString drops its spans,
                    // and the outer fromHtml then parses tags that had been entity-encoded. For
                    // example, "&lt;b&gt;Ann&lt;/b&gt;" becomes "<b>Ann</b>", which then becomes a
                    // bold "Ann".
                    name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    name = Html.fromHtml(Html.fromHtml(profile.name).toString());
                }
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.you_likes_him), name), Toast.LENGTH_SHORT).show();
                linearLayoutLike.setVisibility(View.GONE);
            }
        });

        fabFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the NOT_INTERESTED state triggers the server call. profile.interested is
                // set first because addToContact sends that field to the server.
                if (dbHandler.getInterested(profile.profileId).equals(AppConfig.NOT_INTERESTED)) {
                    profile.interested = AppConfig.INTERESTED;
                    addToContact(true);
                } else {
                    alertDialog(getString(R.string.you_already_expressed_interest));
                }
            }
        });

        buttonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat and call read the block state from the database directly, not from
                // profile.status.
                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED) {
                    alertDialog(String.format(getString(R.string.alert_unblock_to_send_message), name));
                } else {
                    // A user who is not yet a contact is added silently with no progress dialog.
                    // The request is asynchronous and is not awaited before the chat screen
                    // starts.
                    if (dbHandler.isInContact(profile.profileId) == 0) {
                        addToContact(false);
                    }
                    Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                    // backToProfile is passed only to the chat screen; the video-call intent below
                    // does not carry it.
                    intent.putExtra("backToProfile", true);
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

        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dbHandler.getblockedOrUnblocked(profile.profileId) == AppConfig.BLOCKED) {
                    alertDialog(String.format(getString(R.string.alert_unblock_to_call), name));
                } else {
                    if (dbHandler.isInContact(profile.profileId) == 0) {
                        addToContact(false);
                    }
                    // A call needs at least one minute's worth of coins. With fewer, the user is
                    // sent to the packages screen with the video-call package type.
                    if (User.coins >= AppConfig.COINS_PER_MINUTE_VIDEO_CALL) {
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
            }
        });

        imageButtonPhoneCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gated on the per-view cost of the phone number. The else branch opens the
                // packages screen with the same PACKAGE_VIDEO_CALL type that the call button uses.
                if (User.coins >= AppConfig.COINS_PER_VIEW_PHONE_NUMBER) {
                    try {
                        // ACTION_DIAL only opens a dialer with the number filled in. If starting
                        // it throws, for example because no activity handles the intent, the
                        // number is copied to the clipboard instead.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + profile.mobile)));
                    } catch (Exception e) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("tel", profile.mobile));
                        Toast.makeText(getApplicationContext(), getString(R.string.mobile_number_copied), Toast.LENGTH_SHORT).show();
                    }
                    // Coins are deducted on the server on both the dial path and the clipboard
                    // path.
                    updateCoins();
                } else {
                    Intent intent = new Intent(getBaseContext(), PackagesActivity.class);
                    intent.putExtra("type", AppConfig.PACKAGE_VIDEO_CALL);
                    startActivity(intent);
                }
            }
        });

        // Draws from the intent data before any server reply arrives. loadData calls length() on
        // mobile, about, lifeStyle and hobbies, so those must already be non-null in the profile
        // at this point.
        loadData();

        // A user-details request is sent only when the intent carried a non-empty FCM token; a
        // null token would throw here.
        if (profile.fcmToken.length() > 0) {
            requestUserDetails();
        }

        getProfileInfo();

        // Broadcasts sent before this line are not received.
        registerReceiver(broadcastReceiverProfileInfo, new IntentFilter(AppConfig.PROFILE_ACTIVITY));

    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // The receiver may never have been registered, when onCreate returned early, so the
        // exception from unregistering is swallowed.
        try {
            unregisterReceiver(broadcastReceiverProfileInfo);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // Shows the loaded interstitial if there is one, otherwise finishes;
            // super.onBackPressed then runs after either branch.
            if (interstitialAd != null) {
                interstitialAd.show(ProfileActivity.this);
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
        super.onBackPressed();
    }

    BroadcastReceiver broadcastReceiverProfileInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the profile broadcast action when its userId extra matches this
            // profile, so details for other users are ignored.
            if (intent.getAction().equals(AppConfig.PROFILE_ACTIVITY) && intent.getStringExtra("userId").equals(profile.profileId)) {
                // These fields are overwritten even when the broadcast holds empty values;
                // profile.mobile is not updated from a broadcast.
                profile.name = intent.getExtras().getString("name");
                profile.image = intent.getExtras().getString("profilePic");
                profile.gender = intent.getExtras().getString("gender");
                profile.age = intent.getExtras().getString("age");
                profile.about = intent.getExtras().getString("about");
                profile.lifeStyle = intent.getExtras().getString("lifeStyle");
                profile.hobbies = intent.getExtras().getString("hobbies");
                profile.onlineStatus = intent.getExtras().getString("onlineStatus");
                // An empty location in the broadcast keeps the current one rather than blanking
                // the subtitle.
                if (intent.getExtras().getString("location").length() > 0) {
                    profile.location = intent.getExtras().getString("location");
                }

                Gson gson = new Gson();
                Type typeStringArrayList = new TypeToken<ArrayList<String>>() {
                }.getType();
                // The images extra is a JSON array of URL strings parsed by Gson. When it is
                // absent, the list stays empty and nothing is appended.
                String images = intent.getExtras().getString("images");
                ArrayList<String> imageArrayList = new ArrayList<>();
                if (images != null) {
                    imageArrayList = gson.fromJson(images, typeStringArrayList);
                }
                for (int i = 0; i < imageArrayList.size(); i++) {
                    if (!imageList.contains(imageArrayList.get(i))) {
                        imageList.add(imageArrayList.get(i));
                    }
                }

                // Redraws every view from the updated profile.
                loadData();
            }
        }
    };

    private void loadData() {
        // The main image is appended only if missing. After profile.image changes, the old URL
        // stays in the slider and the new one is added at the end.
        if (!imageList.contains(profile.image)) {
            imageList.add(profile.image);
        }
        profileSliderPagerAdapter.notifyDataSetChanged();

        // Any value other than AppConfig.STATUS_ONLINE is shown as offline.
        if (profile.onlineStatus.equals(AppConfig.STATUS_ONLINE)) {
            textViewOnlineStatus.setText(getString(R.string.online));
            textViewOnlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_online, 0, 0, 0);
        } else {
            textViewOnlineStatus.setText(getString(R.string.offline));
            textViewOnlineStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_context_offline, 0, 0, 0);
        }

        // The phone button is only ever made visible here and is never hidden again, even if
        // mobile later becomes empty.
        if (profile.mobile.length() > 0) {
            imageButtonPhoneCall.setVisibility(View.VISIBLE);
        }

        String age = "";
        // Age must be numeric, or Integer.valueOf throws. "25" gives ", 25", so name "Ann" shows
        // as "Ann, 25", while "0" adds nothing.
        if (profile.age.length() > 0 && Integer.valueOf(profile.age) > 0) {
            age = ", " + profile.age;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            name = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
            // The age suffix is decoded together with the name, so it goes through the same two
            // HTML passes.
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name + age, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            name = Html.fromHtml(Html.fromHtml(profile.name).toString());
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name + age).toString()));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location).toString()));
        }

        // An empty location hides the subtitle line entirely.
        if (profile.location.length() > 0) {
            textViewSubTitle.setVisibility(View.VISIBLE);
        } else {
            textViewSubTitle.setVisibility(View.GONE);
        }

        // Only AppConfig.MALE uses "him"; every other gender value, including empty, uses "her".
        if (profile.gender.equals(AppConfig.MALE)) {
            textViewLike.setText(String.format(getString(R.string.do_you_like_him), getString(R.string.him)));
        } else {
            textViewLike.setText(String.format(getString(R.string.do_you_like_him), getString(R.string.her)));
        }

        // An empty about text falls back to the app's default line with the app name filled in.
        if (profile.about.length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textViewAbout.setText(Html.fromHtml(Html.fromHtml(profile.about, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                textViewAbout.setText(Html.fromHtml(Html.fromHtml(profile.about).toString()));
            }
        } else {
            textViewAbout.setText(String.format(getString(R.string.i_am_using_app), getString(R.string.app_name)));
        }

        Gson gson = new Gson();
        Type typespinners = new TypeToken<List<SpinnerItem>>() {

        }.getType();
        itemList.clear();
        // lifeStyle is a JSON list of SpinnerItem; each one's title and selected value become one
        // grid row. Rows whose value is "Not Mentioned" in any letter case are dropped: two
        // entries, one of them "Not Mentioned", give one row. The section stays visible even if
        // every row is dropped.
        if (profile.lifeStyle.length() > 0) {
            ArrayList<SpinnerItem> itemArrayList = new ArrayList<>();
            itemArrayList = gson.fromJson(profile.lifeStyle, typespinners);
            for (int i = 0; i < itemArrayList.size(); i++) {
                Item item = new Item();
                item.name = itemArrayList.get(i).title;
                item.value = itemArrayList.get(i).selected;
                if (!item.value.equalsIgnoreCase("Not Mentioned")) {
                    itemList.add(item);
                }
            }
            itemAdapter.notifyDataSetChanged();
            linearLayoutList.setVisibility(View.VISIBLE);
        } else {
            linearLayoutList.setVisibility(View.GONE);
        }

        // Both the list and the view are cleared first, so repeated loadData calls do not
        // duplicate tags.
        tagList.clear();
        tagView.clear();
        Type typeArrayList = new TypeToken<List<String>>() {

        }.getType();
        if (profile.hobbies.length() > 0) {
            ArrayList<String> hobbiesList = new ArrayList<>();
            // hobbies is a JSON array of strings: ["music","travel"] becomes the tags "#music" and
            // "#travel". The DataTransform below shows each string unchanged.
            hobbiesList = gson.fromJson(profile.hobbies, typeArrayList);
            for (int i = 0; i < hobbiesList.size(); i++) {
                tagList.add("#" + hobbiesList.get(i));
            }
            tagView.setTags(tagList, new DataTransform<String>() {
                @Override
                public String transfer(String data) {
                    return data;
                }
            });
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }
    }

    private void getProfileInfo() {
        if (ConnectionDetector.isOnline(ProfileActivity.this)) {
            // Runs only when the device is online. On a failure the screen keeps whatever the
            // intent and the broadcast supplied.
            apiService.profileInfo(profile.profileId, AppConfig.timeStamp()).enqueue(new Callback<ProfileInfo>() {
                @Override
                public void onResponse(Call<ProfileInfo> call, Response<ProfileInfo> response) {
                    if (response.isSuccessful()) {

                        // The server reply overwrites every profile field except onlineStatus,
                        // including fcmToken and mobile, which the intent did not supply.
                        profile.name = response.body().getName();
                        profile.location = response.body().getLocation();
                        profile.image = response.body().getProfilePic();
                        profile.gender = response.body().getGender();
                        profile.fcmToken = response.body().getFcmToken();
                        profile.age = response.body().getAge();
                        profile.about = response.body().getAbout();
                        profile.lifeStyle = response.body().getLifeStyle();
                        profile.hobbies = response.body().getHobbies();
                        profile.mobile = response.body().getMobile();

                        // Server image URLs are appended after those already present rather than
                        // replacing them.
                        ArrayList<ProfileInfo.Images> imageArrayList = response.body().getImages();
                        for (int i = 0; i < imageArrayList.size(); i++) {
                            if (!imageList.contains(imageArrayList.get(i).getUrl())) {
                                imageList.add(imageArrayList.get(i).getUrl());
                            }
                        }
                        loadData();
                    }
                }

                @Override
                public void onFailure(Call<ProfileInfo> call, Throwable t) {

                }
            });
        }
    }

    private void requestUserDetails() {
        // The message goes only to the viewed user's token, listed in registration_ids, and is
        // posted from a background thread. The result string is ignored in onPostExecute.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(profile.fcmToken);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... param) {
                try {
                    JSONObject jsonObjectData = new JSONObject();

                    JSONObject json = new JSONObject();

                    // The payload carries this device's AppConfig.token under "fcmToken",
                    // serialized into a string and placed in the "json" field rather than nested
                    // as an object.
                    JSONObject dataObject = new JSONObject();
                    try {
                        dataObject.put("fcmToken", AppConfig.token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The id is the user id, then the formatted current time, then the priority
                    // constant appended on the next line.
                    String chatId = User.userId + timeStampDateFormat.format(Calendar.getInstance().getTime());

                    json.put("id", chatId + AppConfig.PRIORITY_REQUEST_USER_DETAILS);
                    json.put("type", AppConfig.REQUEST_USER_DETAILS);
                    json.put("json", dataObject.toString());

                    jsonObjectData.put("data", json);
                    jsonObjectData.put("registration_ids", jsonArray);

                    return HttpConnection.postToFCM(jsonObjectData.toString());
                } catch (Exception mE) {
                    mE.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute();
    }

    /**
     * With showProgress true (the favourite button), the user sees progress and result dialogs and
     * the contact is stored with true. With false (the chat or call buttons), everything is silent
     * and the contact is stored with false only on success; offline does nothing.
     */
    private void addToContact(boolean showProgress) {
        if (ConnectionDetector.isOnline(ProfileActivity.this)) {
            if (showProgress) {
                showProgressDialog();
            }
            HashMap<String, RequestBody> data = new HashMap<>();
            data.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
            data.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));
            // Sends profile.interested as it stands; the favourite button sets it to INTERESTED
            // just before calling this.
            data.put("interested", RequestBody.create(MultipartBody.FORM, profile.interested));


            apiService.addToContact(data).enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    // Each showProgressDialog on this path is paired with exactly one hide, on a
                    // reply or on a failure.
                    if (showProgress) {
                        hideProgressDialog();
                        if (response.isSuccessful()) {
                            dbHandler.addToContact(ProfileActivity.this, profile, true);
                            fabFavourite.setImageResource(R.drawable.ic_action_favorite);
                            alertDialog(String.format(getString(R.string.you_expressed_interest_on_him), name));
                        } else {
                            alertDialog(getString(R.string.alert_server_maintenance));
                        }
                    } else if (response.isSuccessful()) {
                        dbHandler.addToContact(ProfileActivity.this, profile, false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    if (showProgress) {
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }
                }
            });
        } else {
            if (showProgress) {
                alertDialog(getString(R.string.alert_internet_not_avialable));
            }
        }
    }

    /**
     * Both actions call the same blockOrUnblock request. The action string only selects which
     * message was asked, and the server's reply decides the new state.
     */
    private void alertDialogYesNo(String message, String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (action.equalsIgnoreCase("BLOCK")) {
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
     * Sends only the two ids, with no intended state; the reply's status string says whether the
     * profile is now blocked or unblocked.
     */
    private void blockOrUnblock() {
        if (ConnectionDetector.isOnline(ProfileActivity.this)) {
            showProgressDialog();

            HashMap<String, RequestBody> data = new HashMap<>();
            data.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            data.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));

            apiService.blockOrUnblock(data).enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        // "blocked" or "unblocked", in any case, updates the database,
                        // profile.status and the icon. Any other status changes nothing and shows
                        // a generic error.
                        if (response.body().getStatus().equalsIgnoreCase("blocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.BLOCKED);
                            profile.status = String.valueOf(AppConfig.BLOCKED);
                            imageViewBlock.setImageResource(R.drawable.ic_action_unblock);
                            alertDialog(getString(R.string.profile_has_been_blocked));
                        } else if (response.body().getStatus().equalsIgnoreCase("unblocked")) {
                            dbHandler.blockOrUnblock(profile, AppConfig.UNBLOCKED);
                            profile.status = String.valueOf(AppConfig.UNBLOCKED);
                            imageViewBlock.setImageResource(R.drawable.ic_action_block);
                            alertDialog(getString(R.string.profile_has_been_unblocked));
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
     * Each call replaces the dialog field, so only the most recent progress dialog can be
     * dismissed by hideProgressDialog.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_progress, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        // dialog is null until showProgressDialog has run at least once.
        dialog.dismiss();
    }

    private void alertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        // The dialog cannot be cancelled; only the OK button closes it.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Deducts COINS_PER_VIEW_PHONE_NUMBER on the server, and the balance in the reply becomes
     * User.coins.
     */
    private void updateCoins() {
        if (ConnectionDetector.isOnline(ProfileActivity.this)) {
            HashMap<String, RequestBody> data = new HashMap<>();
            data.put("userId", RequestBody.create(MultipartBody.FORM, String.valueOf(User.userId)));
            data.put("minusCoins", RequestBody.create(MultipartBody.FORM, String.valueOf(AppConfig.COINS_PER_VIEW_PHONE_NUMBER)));
            apiService.updateCoins(data).enqueue(new Callback<MyCoins>() {
                @Override
                public void onResponse(Call<MyCoins> call, Response<MyCoins> response) {
                    if (response.isSuccessful()) {
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // The debit entry is written to local transaction history; an
                            // exception while writing it is ignored, and the coin update stays.
                            User.coins = response.body().getCoins();
                            try {
                                String message = String.format(getString(R.string.used_n_coins_to_view_contact_number), AppConfig.COINS_PER_VIEW_PHONE_NUMBER);
                                dbHandler.addToTransactionHistory(AppConfig.DEBIT, AppConfig.CONTACT_NUMBER, String.valueOf(AppConfig.COINS_PER_VIEW_PHONE_NUMBER), message);
                            } catch (Exception e) {

                            }
                        } else {
                            // Any result other than success calls updateCoins again immediately,
                            // so the request repeats until a reply reports success or the device
                            // is seen as offline.
                            updateCoins();
                        }
                    } else {
                        updateCoins();
                    }
                }

                @Override
                public void onFailure(Call<MyCoins> call, Throwable t) {
                    updateCoins();
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }
}
