/*
 * Shows a list of profiles as card rows, each with a photo, the name with an optional age, the
 * location and a like toggle stored only in the local DBHandler. getView inflates a new row on
 * every call and reads getLikedStatus to choose the toggle's label. A tap adds the profile to the
 * liked store or removes it from there, with no network request, and updates the label. Tapping
 * the card or the view area opens ProfileActivity, and refresh replaces the backing list.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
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

import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.ProfileActivity;
import com.miderix.vmates.R;
import com.miderix.vmates.Utilities.DBHandler;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ProfileLikesAdapter extends BaseAdapter {


    private Context context;
    private ArrayList<Profile> dataList = new ArrayList<>();
    /**
     * Holds the liked state: read when a row is bound and again on each tap, and written by the
     * toggle.
     */
    private DBHandler dbHandler;

    public ProfileLikesAdapter(Context context, ArrayList<Profile> dataList) {
        this.context = context;
        // Stores the caller's list reference in place of the initializer's empty list, so
        // refresh's clear() reaches that same list.
        this.dataList = dataList;
        dbHandler = new DBHandler(context);
    }

    /**
     * clear() empties the list held before the swap, unless the already-held list is passed in
     * again.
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

        // convertView is ignored, so a fresh row is inflated on every call.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_profile_likes, null);

        CardView cardView = itemView.findViewById(R.id.cardView);
        ImageView imageView = itemView.findViewById(R.id.imageView);
        TextView textViewTitle = itemView.findViewById(R.id.textViewTitle);
        TextView textViewSubTitle = itemView.findViewById(R.id.textViewSubTitle);
        RelativeLayout relativeLayoutLike = itemView.findViewById(R.id.relativeLayoutLike);
        RelativeLayout relativeLayoutView = itemView.findViewById(R.id.relativeLayoutView);
        TextView textViewLike = itemView.findViewById(R.id.textViewLike);

        Profile profile = getItem(position);

        // With an image set, Glide loads it with ic_profile as placeholder and error image. With
        // no image, ic_profile itself is loaded. Each gender branch makes the same request.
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
            if (profile.gender.equals("Female")) {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            } else {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            }

        }

        String strAge = "";
        // Age "27" on "Ann" gives "Ann, 27". An empty or "0" age adds nothing, and a non-numeric
        // age makes Integer.valueOf throw.
        if (profile.age.length() > 0 && Integer.valueOf(profile.age) > 0) {
            strAge = ", " + profile.age;
        } else {
            strAge = "";
        }

        // Decodes entities first, then renders the result: "A &amp;amp; B" becomes "A &amp; B",
        // then "A & B".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name + strAge, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewTitle.setText(Html.fromHtml(Html.fromHtml(profile.name + strAge).toString()));
            textViewSubTitle.setText(Html.fromHtml(Html.fromHtml(profile.location).toString()));
        }

        // Runs after the Html text, so an empty location is replaced by the app_name-formatted
        // i_am_using_app string.
        if (profile.location.length() == 0) {
            textViewSubTitle.setText(String.format(context.getString(R.string.i_am_using_app), context.getString(R.string.app_name)));
        }

        // Status 0 means not liked and offers like_question with a thumb up. Any other value
        // counts as liked and offers dislike_question with a thumb down.
        if (dbHandler.getLikedStatus(profile.profileId) == 0) {

            textViewLike.setText(context.getString(R.string.like_question));
            textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_thumb_up, 0, 0, 0);

        } else {
            textViewLike.setText(context.getString(R.string.dislike_question));
            textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_thumb_down, 0, 0, 0);

        }


        relativeLayoutLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Decodes the name for the toast, which only the like branch shows.
                Spanned spanned;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(Html.fromHtml(profile.name).toString());
                }


                // The status is read again at tap time, not taken from the label, so the action
                // always follows the current store.
                if (dbHandler.getLikedStatus(profile.profileId) == 0) {
                    // Adds the profile to the liked store, switches the label to the dislike form
                    // and shows a toast.
                    dbHandler.addToLiked(context, profile);

                    textViewLike.setText(context.getString(R.string.dislike_question));
                    textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_thumb_down, 0, 0, 0);

                    Toast.makeText(context, String.format(context.getString(R.string.you_likes_him), spanned), Toast.LENGTH_SHORT).show();


                } else {
                    // Removing the profile restores the like label, and this branch shows no
                    // toast.
                    dbHandler.removeFromLiked(profile.profileId);

                    textViewLike.setText(context.getString(R.string.like_question));
                    textViewLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_thumb_up, 0, 0, 0);

                }

            }
        });

        // The view area and the card start ProfileActivity with the same eight extras; a change to
        // the keys or values must be made in both listeners.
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
}
