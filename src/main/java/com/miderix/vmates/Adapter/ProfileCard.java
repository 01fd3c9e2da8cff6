/*
 * Shows one profile as a swipeable card inside a SwipePlaceHolderView, with buttons to pass, like
 * or express interest. The library inflates item_profile, fills the @View fields and then calls
 * onResolved, which sizes the card to the screen, fills it from the Profile and wires the click
 * handlers. Pass and like only trigger a swipe, and like also records the profile through
 * DBHandler. Interest checks and updates the local record, then posts to the server through
 * addToContact, which swipes the card only on a successful reply.
 */
package com.miderix.vmates.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.ProfileActivity;
import com.miderix.vmates.R;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Utility;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.View;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeInState;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Layout(R.layout.item_profile)
public class ProfileCard {

    @View(R.id.imageViewVIP)
    private ImageView                   imageViewVIP;
    @View(R.id.imageView)
    private ImageView                   imageView;

    @View(R.id.fabFavourite)
    private FloatingActionButton fabFavourite;
    @View(R.id.fabLike)
    private FloatingActionButton fabLike;
    @View(R.id.fabDislike)
    private FloatingActionButton fabDislike;

    @View(R.id.textViewTitle)
    private TextView                textViewTitle;
    @View(R.id.textViewSubTitle)
    private TextView                textViewSubTitle;

    @View(R.id.cardView)
    CardView cardView;

    @View(R.id.linearLayout)
    LinearLayout linearLayout;

    /**
     * The hosting Activity; dialogs, toasts, Glide loads and the profile screen all run against
     * it.
     */
    private Activity                    context;
    private Profile                     profile;
    private SwipePlaceHolderView        swipeView;
    private Dialog                      dialog;
    private ApiInterface                apiService;
    /**
     * Screen size in pixels, which onResolved stretches the card's layout to fit.
     */
    private Point                       displaySize;
    private DBHandler                   dbHandler;


    /**
     * Each card opens its own DBHandler and builds its own API service from ApiClient's client.
     */
    public ProfileCard(Activity context, Profile profile, SwipePlaceHolderView swipeView, Point displaySize) {
        this.context    = context;
        this.profile    = profile;
        this.swipeView  = swipeView;
        this.displaySize= displaySize;
        this.dbHandler  = new DBHandler(context);
        this.apiService = ApiClient.getClient().create(ApiInterface.class);
    }

    @Resolve
    private void onResolved(){

        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.width = displaySize.x;
        // The height leaves 100 pixels plus the portrait navigation bar free. For example, a
        // 1920-pixel display with a 126-pixel bar gives a card 1694 pixels tall.
        layoutParams.height= displaySize.y - 100 - Utility.getNavigationBarHeight(context, Configuration.ORIENTATION_PORTRAIT);
        linearLayout.setLayoutParams(layoutParams);

        // Without an image URL the default profile drawable is loaded; with a URL, that drawable
        // is shown while loading and on error.
        if(profile.image != null) {
            if (profile.gender.equals("Female")) {
                Glide.with(context)
                        .load(profile.image)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(imageView);
            } else {
                Glide.with(context)
                        .load(profile.image)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(imageView);
            }
        } else {
            if (profile.gender.equals("Female")) {
                Glide.with(context)
                        .load(R.drawable.ic_profile)
                        .placeholder(R.drawable.ic_profile)
                        .into(imageView);
            } else {
                Glide.with(context)
                        .load(R.drawable.ic_profile)
                        .placeholder(R.drawable.ic_profile)
                        .into(imageView);
            }
        }

        // Any featured value above zero shows the VIP badge.
        if(profile.featured > 0){
            imageViewVIP.setVisibility(android.view.View.VISIBLE);
        } else {
            imageViewVIP.setVisibility(android.view.View.GONE);
        }

        // Age is appended only when it is a non-empty number above zero, so "25" gives "name, 25".
        // An empty age is skipped before parsing, but a non-numeric one makes Integer.valueOf
        // throw NumberFormatException.
        String age = "";
        if(profile.age.length()>0 && Integer.valueOf(profile.age) > 0) {
            age = ", " + profile.age;
        }

        // Both texts are decoded twice, so entity-escaped markup renders as styled text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name+age, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name+age).toString()));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location).toString()));
        }

        // This runs after the decode, so an empty location is replaced by the app's i_am_using_app
        // line.
        if(profile.location.length()==0) {
            textViewSubTitle.setText(String.format(context.getString(R.string.i_am_using_app), context.getString(R.string.app_name)));
        }

        // The heart icon reflects the interest status stored locally for this profile at the
        // moment the card is bound.
        if(dbHandler.getInterested(profile.profileId).equals(AppConfig.INTERESTED)) {
            fabFavourite.setImageResource(R.drawable.ic_action_favorite);
        } else {
            fabFavourite.setImageResource(R.drawable.ic_action_favorite_border);
        }

        cardView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Tapping the card opens ProfileActivity and passes the profile's fields as extras
                // under these keys.
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("profileId", profile.profileId);
                intent.putExtra("name", profile.name);
                intent.putExtra("age", profile.age);
                intent.putExtra("gender", profile.gender);
                intent.putExtra("location", profile.location);
                intent.putExtra("image", profile.image);
                intent.putExtra("fcmToken", profile.fcmToken);
                intent.putExtra("onlineStatus", profile.onlineStatus);
                context.startActivity(intent);
            }
        });

        fabDislike.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // false swipes the card out as a rejection; nothing is recorded for it.
                swipeView.doSwipe(false);
            }
        });

        fabFavourite.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Only a NOT_INTERESTED status starts a new request; any other status, including
                // INTERESTED, shows the already-expressed alert. dbHandler.addToContact runs
                // before the server request, so it runs even when the request later fails or no
                // connection is found.
                if(dbHandler.getInterested(profile.profileId).equals(AppConfig.NOT_INTERESTED)) {
                    profile.interested = AppConfig.INTERESTED;
                    dbHandler.addToContact(context, profile, true);
                    addToContact();
                } else {
                    alertDialog(context.getString(R.string.you_already_expressed_interest));
                }
            }
        });

        fabLike.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                // The like is stored only when getLikedStatus reports 0, so repeated taps add no
                // duplicate, but the toast and the swipe happen every time.
                if(dbHandler.getLikedStatus(profile.profileId) == 0) {
                    dbHandler.addToLiked(context, profile);
                }

                Spanned text = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    text = Html.fromHtml(Html.fromHtml(profile.name).toString());
                }
                Toast.makeText(context, String.format(context.getString(R.string.you_likes_him), text), Toast.LENGTH_SHORT).show();

                swipeView.doSwipe(true);
            }
        });
    }


    /**
     * Adds this same card back to the swipe view after it leaves, so swiped profiles come around
     * again instead of the deck running out.
     */
    @SwipeOut
    private void onSwipedOut(){
        Log.d("EVENT", "onSwipedOut");
        swipeView.addView(this);
    }

    /**
     * This and the remaining swipe callbacks only log under the tag EVENT and change no state.
     */
    @SwipeCancelState
    private void onSwipeCancelState(){
        Log.d("EVENT", "onSwipeCancelState");
    }

    @SwipeIn
    private void onSwipeIn(){
        Log.d("EVENT", "onSwipedIn");
    }

    @SwipeInState
    private void onSwipeInState(){
        Log.d("EVENT", "onSwipeInState");
    }

    @SwipeOutState
    private void onSwipeOutState(){
        Log.d("EVENT", "onSwipeOutState");
    }


    /**
     * Sends userId, friendId and interested as multipart form fields. userId is read from the
     * static User.userId at the time of the call.
     */
    private void addToContact() {

        // When offline, no progress dialog is shown and no request is made; only the no-internet
        // alert appears.
        if(ConnectionDetector.isOnline(context)) {

            // The progress dialog cannot be cancelled, and both callbacks below dismiss it, so it
            // stays up until the request ends.
            showProgressDialog();

            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            map.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));
            map.put("interested", RequestBody.create(MultipartBody.FORM, profile.interested));

            Call<ResponseBodyStatus> call = apiService.addToContact(map);
            // Retrofit on Android delivers these callbacks on the main thread, so views and
            // dialogs can be touched directly.
            call.enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call,
                                       Response<ResponseBodyStatus> response) {
                    hideProgressDialog();

                    // Any non-2xx reply counts as a failure and shows the maintenance alert; the
                    // body's status is not read.
                    if(response.isSuccessful()) {

                        // On success the card is swiped out as accepted and the heart is filled,
                        // followed by a toast with the decoded name.
                        swipeView.doSwipe(true);

                        Spanned text = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            text = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            text = Html.fromHtml(Html.fromHtml(profile.name).toString());
                        }

                        fabFavourite.setImageResource(R.drawable.ic_action_favorite);
                        Toast.makeText(context, String.format(context.getString(R.string.you_expressed_interest_on_him), text), Toast.LENGTH_SHORT).show();

                    } else {
                        alertDialog(context.getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    hideProgressDialog();

                    // Network errors and unparseable replies land here and get the same
                    // maintenance alert as a rejected reply.
                    alertDialog(context.getString(R.string.alert_server_maintenance));
                }
            });

        } else {
            alertDialog(context.getString(R.string.alert_internet_not_avialable));
        }

    }

    /**
     * Each call builds a new dialog and stores it in dialog, so hideProgressDialog closes only the
     * latest one.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        android.view.View layout = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.please_wait));
        alertDialog.setView(layout);

        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Must follow showProgressDialog; before any show, dialog is null and this throws
     * NullPointerException.
     */
    private void hideProgressDialog() {
        dialog.dismiss();
    }


    /**
     * The alert cannot be cancelled, so only its OK button closes it; back presses and outside
     * taps do nothing.
     */
    private void alertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }
}
