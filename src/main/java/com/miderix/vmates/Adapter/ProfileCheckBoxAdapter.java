/*
 * Binds profiles to selectable rows, each with a round avatar, a decoded name, a fixed line naming
 * the app and a tick for profiles whose id is in a given list. The host reads rows through
 * getCount, getItem and getView, and refresh replaces the profile list and asks the host to
 * redraw. The id list is held as the caller's own reference. After the caller adds or removes ids,
 * a notifyDataSetChanged call redraws the ticks.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ProfileCheckBoxAdapter extends BaseAdapter {

    private Context                 context;
    private ArrayList<Profile>      dataList  = new ArrayList<>();
    /**
     * Ids of selected profiles, matched against profileId with equals; this class only reads it.
     */
    private ArrayList<String>       userIdList= new ArrayList<>();

    public ProfileCheckBoxAdapter(Context context, ArrayList<Profile> dataList, ArrayList<String> userIdList) {
        this.context    = context;
        this.dataList   = dataList;
        this.userIdList = userIdList;
    }

    /**
     * The held list is emptied before it is replaced, unless it is the same instance, which is
     * kept as it is. userIdList is left untouched.
     */
    public void refresh(ArrayList<Profile> dataList) {
        // Emptying the old list in place also empties it for any other holder of that reference.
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused. Each call inflates a fresh row, so every view's state is set
        // from scratch below.
        View view  = LayoutInflater.from(context).inflate(R.layout.item_checkbox_profile, null);

        ImageView   imageView               = (ImageView) view.findViewById(R.id.imageViewProfile);
        TextView    textViewName            = (TextView) view.findViewById(R.id.textViewName);
        TextView    textViewExtra           = (TextView) view.findViewById(R.id.textViewExtra);
        ImageView   imageViewProfileSelected= (ImageView) view.findViewById(R.id.imageViewProfileSelected);

        Profile profile = getItem(position);

        // Without an image URL the circle drawable is loaded directly. Both paths show that
        // drawable while loading and crop the result to a circle.
        if (profile.image != null) {
            Glide.with(context)
                    .load(profile.image)
                    .placeholder(R.drawable.ic_profile_circle)
                    .error(R.drawable.ic_profile_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView);

        } else {
            Glide.with(context)
                    .load(R.drawable.ic_profile_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_profile_circle)
                    .into(imageView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewName.setText(Html.fromHtml(Html.fromHtml(profile.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textViewName.setText(Html.fromHtml(Html.fromHtml(profile.name).toString()));
        }

        textViewExtra.setText(String.format(context.getString(R.string.i_am_using_app), context.getString(R.string.app_name)));

        // A profile whose id appears in userIdList shows the tick; for example, "42" in ["7",
        // "42"] does. Otherwise the tick is GONE and takes no room.
        if(userIdList.contains(profile.profileId)){
            imageViewProfileSelected.setVisibility(android.view.View.VISIBLE);
        } else {
            imageViewProfileSelected.setVisibility(android.view.View.GONE);
        }

        return view;
    }

}
