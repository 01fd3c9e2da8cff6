/*
 * Shows a list of profiles as card rows, each with a photo, the name with an optional age, the
 * location and an interest toggle that reports to the server. getView inflates a new row on every
 * call and reads the stored interest state from DBHandler to choose the toggle's label. Tapping
 * the toggle flips profile.interested and hands it to sendInterest, which posts it with Retrofit
 * and, only on success, writes it to DBHandler and changes the label. The dialog field carries the
 * progress dialog from showProgressDialog to hideProgressDialog. Tapping the card or the view area
 * opens ProfileActivity.
 */
package com.miderix.vmates.Adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileInterestedAdapter extends BaseAdapter {


    /**
     * Used for inflating rows, Glide requests, string lookups, starting activities and building
     * dialogs, so it must be able to show dialogs.
     */
    private Context context;
    private ArrayList<Profile> dataList = new ArrayList<>();
    /**
     * Local store of interest state: read each time a row is bound or the toggle is tapped, and
     * written only after the server answers with success.
     */
    private DBHandler dbHandler;
    /**
     * Retrofit proxy created once here and reused for every interest request.
     */
    private ApiInterface apiService;

    public ProfileInterestedAdapter(Context context, ArrayList<Profile> dataList) {
        this.context = context;
        // Stores the caller's list reference in place of the empty list from the field
        // initializer, so refresh's clear() reaches that same list.
        this.dataList = dataList;
        dbHandler = new DBHandler(context);
        apiService = ApiClient.getClient().create(ApiInterface.class);
    }

    /**
     * clear() runs before the swap and empties the list held until now, which is the caller's
     * shared list, unless the very list already held is passed in again.
     */
    public void refresh(ArrayList<Profile> dataList) {
        if (this.dataList != dataList) this.dataList.clear();
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Profile getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so a fresh row is inflated on every call. With a null root, the
        // inflated root gets no LayoutParams from a parent.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_profile_interested, null);

        CardView cardView = itemView.findViewById(R.id.cardView);
        ImageView imageView = itemView.findViewById(R.id.imageView);
        TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
        TextView textViewSubTitle = itemView.findViewById(R.id.textViewSubTitle);
        RelativeLayout relativeLayoutInterested = itemView.findViewById(R.id.relativeLayoutInterested);
        RelativeLayout relativeLayoutView = itemView.findViewById(R.id.relativeLayoutView);
        TextView textViewInterested = itemView.findViewById(R.id.textViewInterested);

        Profile profile = getItem(position);

        // With an image set, Glide loads it and shows ic_profile while loading and on error. The
        // gender test chooses between two requests with the same arguments.
        if (profile.image != null) {
            if (profile.gender.equals("Female")) {
                Glide.with(context).load(profile.image)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(imageView);
            } else {
                Glide.with(context).load(profile.image)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(imageView);
            }
        } else {
            // With no image, ic_profile itself is loaded into the view.
            if (profile.gender.equals("Female")) {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            } else {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            }

        }

        String strAge = "";
        // The suffix is added only when age is non-empty and parses to a positive number: name
        // "Ann" with age "27" gives "Ann, 27", and "0" or "" gives "Ann". A non-numeric age makes
        // Integer.valueOf throw NumberFormatException while the row is bound.
        if (profile.age.length() > 0 && Integer.valueOf(profile.age) > 0) {
            strAge = ", " + profile.age;
        } else {
            strAge = "";
        }

        // Two passes: the first decodes entities and toString drops its spans, the second renders
        // the markup that produced. "Tom &amp;amp; Jerry" becomes "Tom &amp; Jerry", then "Tom &
        // Jerry". The flagged overload is used from API 24, where the one-argument form is
        // deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name + strAge, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name + strAge).toString()));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location).toString()));
        }

        // Runs after the Html text is set, so an empty location replaces the blank subtitle with
        // the app_name-formatted i_am_using_app string.
        if (profile.location.length() == 0) {
            textViewSubTitle.setText(String.format(context.getString(R.string.i_am_using_app), context.getString(R.string.app_name)));
        }

        // The label offers the opposite of the stored state. INTERESTED shows
        // not_interested_question with a hollow heart, and any other stored value shows
        // interested_question with a filled heart.
        if (dbHandler.getInterested(profile.profileId).equals(AppConfig.INTERESTED)) {

            textViewInterested.setText(context.getString(R.string.not_interested_question));
            textViewInterested.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_heart_border, 0, 0, 0);

        } else {
            textViewInterested.setText(context.getString(R.string.interested_question));
            textViewInterested.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_heart, 0, 0, 0);

        }


        // The listener captures this row's profile and textViewInterested, so the callback updates
        // the row that was tapped.
        relativeLayoutInterested.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The value to send is the opposite of the stored interest, as the label offers. It
                // is written onto profile before the request and stays set whatever the outcome.
                if (!dbHandler.getInterested(profile.profileId).equals(AppConfig.INTERESTED)) {
                    profile.interested = AppConfig.INTERESTED;
                } else {
                    profile.interested = AppConfig.NOT_INTERESTED;
                }

                sendInterest(profile, textViewInterested);

            }
        });

        // The view area and the whole card start ProfileActivity with the same eight extras, so a
        // change to the keys or values must be made in both listeners.
        relativeLayoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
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


        cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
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


        return itemView;
    }


    //internet connection
    private void sendInterest(final Profile profile, final TextView textViewInterested) {

        // When offline only an alert is shown and no request is sent, but the new
        // profile.interested set by the tap stays on the object.
        if (ConnectionDetector.isOnline(context)) {

            // The progress dialog cannot be cancelled, so it stays until one of the callback paths
            // below dismisses it.
            showProgressDialog();

            // Sent as multipart form parts: the current user from the static User.userId, the
            // profile's id, and the value chosen by the tap.
            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            map.put("friendId", RequestBody.create(MultipartBody.FORM, profile.profileId));
            map.put("interested", RequestBody.create(MultipartBody.FORM, profile.interested));

            Call<ResponseBodyStatus> call = apiService.addToContact(map);
            // enqueue returns at once. Retrofit on Android delivers these callbacks on the main
            // thread, so they can touch the views directly.
            call.enqueue(new Callback<ResponseBodyStatus>() {

                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {

                    hideProgressDialog();

                    // Only an HTTP 2xx status counts as success; the ResponseBodyStatus body is
                    // not read here.
                    if (response.isSuccessful()) {

                        // The name is decoded with the same two passes as the row title, so the
                        // toast shows "Tom & Jerry" for "Tom &amp;amp; Jerry".
                        Spanned spanned;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            spanned = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            spanned = Html.fromHtml(Html.fromHtml(profile.name).toString());
                        }


                        // Branches on the value that was sent. addToContact gets true or false to
                        // match, and the label then offers the reverse action.
                        if (profile.interested.equals(AppConfig.INTERESTED)) {
                            dbHandler.addToContact(context, profile, true);

                            textViewInterested.setText(context.getString(R.string.not_interested_question));
                            textViewInterested.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_heart_border, 0, 0, 0);

                            Toast.makeText(context, String.format(context.getString(R.string.you_expressed_interest_on_him), spanned), Toast.LENGTH_SHORT).show();
                        } else {
                            dbHandler.addToContact(context, profile, false);

                            textViewInterested.setText(context.getString(R.string.interested_question));
                            textViewInterested.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_heart, 0, 0, 0);

                            Toast.makeText(context, String.format(context.getString(R.string.you_removed_interest_from_him), spanned), Toast.LENGTH_SHORT).show();
                        }


                    } else {
                        // On a non-2xx status the local store and label are left unchanged, so the
                        // row keeps showing the state it had before the tap.
                        alertDialog(context.getString(R.string.alert_server_maintenance));
                    }

                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    // The dialog is dismissed first so that it does not stay on screen behind the
                    // alert after a network or conversion failure.
                    hideProgressDialog();
                    alertDialog(context.getString(R.string.alert_server_maintenance));
                }
            });

        } else {
            // Shown when ConnectionDetector reports no connection.
            alertDialog(context.getString(R.string.alert_internet_not_avialable));
        }

    }


    /* Show Progress Dialog*/
    private Dialog dialog;

    /**
     * Creates a new dialog and stores it in the dialog field, replacing any earlier reference.
     * hideProgressDialog uses that field, so it must only run after this method has run.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.please_wait));
        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        // Not cancellable, so the back button cannot dismiss it while a request is still waiting
        // for a reply.
        dialog.setCancelable(false);
        dialog.show();

    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    /**
     * Shows a message with a single OK button. Because it is not cancellable, only that button
     * closes it.
     */
    private void alertDialog(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.show();

    }


}
