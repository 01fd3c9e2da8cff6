/*
 * Pages through a list of image strings, one image per page, for a ViewPager. instantiateItem
 * inflates a page, loads its image with Glide and adds it to the container. destroyItem removes it
 * again. Tapping an image opens ImageSliderActivity at that page's position with the whole list
 * and the gender.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.miderix.vmates.ImageSliderActivity;
import com.miderix.vmates.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ProfileSliderPagerAdapter extends PagerAdapter {


    private Context context;
    private LayoutInflater mLayoutInflater;
    private ArrayList<String> imageList = new ArrayList<>();
    private String gender = "";

    public ProfileSliderPagerAdapter(Context context, ArrayList<String> imageList, String gender) {
        this.context = context;
        this.imageList = imageList;
        this.gender = gender;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root as the key object, so the root of
        // item_crop_slider must be a LinearLayout for this cast and the one in destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_crop_slider, container, false);

        ImageView imageView = itemView.findViewById(R.id.imageView);

        // A null entry shows ic_profile. Otherwise the string is loaded, with ic_profile as
        // placeholder and error image.
        if (imageList.get(position) == null) {
            if (gender.equals("Female")) {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            } else {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            }
        } else {
            // An exception thrown while starting the load is swallowed, and the page keeps an
            // empty image view.
            try {
                if (gender.equals("Female")) {
                    Glide.with(context).load(imageList.get(position))
                            .placeholder(R.drawable.ic_profile)
                            .error(R.drawable.ic_profile)
                            .into(imageView);
                } else {
                    Glide.with(context).load(imageList.get(position))
                            .placeholder(R.drawable.ic_profile)
                            .error(R.drawable.ic_profile)
                            .into(imageView);
                }
            } catch (Exception ex) {

            }

        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ImageSliderActivity.class);
                // Uses the final position captured for this page, so the slider opens on the image
                // that was tapped. The list travels as a Serializable extra.
                intent.putExtra("position", position);
                intent.putExtra("imageList", imageList);
                intent.putExtra("gender", gender);
                context.startActivity(intent);
            }

        });

        // Each page must be added to the container here, or the ViewPager has no view to show for
        // this position.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
