/*
 * Pages through a list of image paths full screen, one page per entry, loading each page's image
 * with Glide. instantiateItem inflates item_slider, adds it to the container and returns the view
 * itself as the page key. isViewFromObject therefore compares views by identity, and destroyItem
 * removes that same view. A null path shows the ic_profile drawable, and a real path shows
 * ic_profile while loading or if loading fails.
 */
package com.miderix.vmates.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.miderix.vmates.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class FullScreenSliderPagerAdapter extends PagerAdapter {

    private ArrayList<String> imageList = new ArrayList<String>();
    private Context context;
    private LayoutInflater mLayoutInflater;
    private String gender = "";

    public FullScreenSliderPagerAdapter(Context context, ArrayList<String> list, String gender) {
        this.context = context;
        this.imageList = list;
        this.gender = gender;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires item_slider's root to be a LinearLayout; any other root type throws
        // ClassCastException here and in destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = mLayoutInflater.inflate(R.layout.item_slider, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

        String imagePath = imageList.get(position);

        // A null entry loads the default drawable directly, so no network load is attempted.
        if (imagePath == null) {
            if (gender.equals("Female")) {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            } else {
                Glide.with(context).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).into(imageView);
            }
        } else {
            // An exception thrown while starting the load is swallowed, so the page is still added
            // and shows no image.
            try {
                if (gender.equals("Female")) {
                    Glide.with(context).load(imageList.get(position)).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(imageView);
                } else {
                    Glide.with(context).load(imageList.get(position)).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(imageView);
                }
            } catch (Exception e) {

            }
        }

        // The page must be attached to the container before it is returned as the key.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned for this page.
        container.removeView((LinearLayout) object);
    }
}
