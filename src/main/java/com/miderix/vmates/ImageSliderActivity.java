/*
 * Full-screen pager for a list of image URLs passed in the intent, starting at a given index. The
 * title bar and status bar are hidden before the layout is set. The adapter receives the list and
 * the gender, and the tab layout is bound to the pager as a page indicator.
 */
package com.miderix.vmates;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.miderix.vmates.Adapter.FullScreenSliderPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ImageSliderActivity extends AppCompatActivity {

    /**
     * Index of the first image shown. Bundle.getInt returns 0 for a missing key, so the slider
     * then starts at the first image.
     */
    private int position;
    private String gender;
    private ImageView imageViewBack;
    private ArrayList<String> imageList = new ArrayList<>();
    private ViewPager viewPagerSlider;
    private FullScreenSliderPagerAdapter adapterViewPagerSlider;
    private TabLayout tabLayoutSliderIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if they are
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_slider);
        try {
            position = getIntent().getExtras().getInt("position");
            gender = getIntent().getExtras().getString("gender");
            imageList = getIntent().getExtras().getStringArrayList("imageList");
        } catch (Exception e) {
            onBackPressed();
        }
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        viewPagerSlider = (ViewPager) findViewById(R.id.viewPagerSlider);
        adapterViewPagerSlider = new FullScreenSliderPagerAdapter(ImageSliderActivity.this, imageList, gender);
        viewPagerSlider.setAdapter(adapterViewPagerSlider);
        tabLayoutSliderIndicator = (TabLayout) findViewById(R.id.tabLayoutSliderIndicator);
        // The true argument makes the indicator rebuild its tabs whenever the adapter's data
        // changes.
        tabLayoutSliderIndicator.setupWithViewPager(viewPagerSlider, true);
        // Page 0 is already the default, so only a later index needs an explicit jump, for example
        // position 2 opens the third image.
        if(position > 0){
            viewPagerSlider.setCurrentItem(position);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
