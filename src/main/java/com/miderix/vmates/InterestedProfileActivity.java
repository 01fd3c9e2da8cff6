/*
 * Lists the profiles that DBHandler.getInterestedList() returns and reloads them each time the
 * screen resumes. onCreate sets up the action bar and binds an empty adapter. getList() then
 * replaces both the list and the adapter, and shows the empty-state layout when no profiles come
 * back.
 */
package com.miderix.vmates;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Adapter.ProfileInterestedAdapter;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Utilities.DBHandler;

import java.util.ArrayList;

public class InterestedProfileActivity extends AppCompatActivity {

    private DBHandler dbHandler;
    private ArrayList<Profile> profileList=new ArrayList<>();
    private ProfileInterestedAdapter profileInterestedAdapter;
    private ListView listView;
    private LinearLayout linearLayoutEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interested_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A transparent drawable replaces the action bar icon, so no icon is visible beside the up
        // arrow.
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        dbHandler=new DBHandler(this);
        linearLayoutEmpty=(LinearLayout)findViewById(R.id.linearLayoutEmpty);
        listView=(ListView)findViewById(R.id.listView);
        profileList=new ArrayList<>();
        profileInterestedAdapter=new ProfileInterestedAdapter(InterestedProfileActivity.this, profileList);
        // The empty adapter gives the list view something to bind to before onResume loads the
        // real data.
        listView.setAdapter(profileInterestedAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up database changes made while this screen was in the
        // background.
        getList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * A new adapter is built for each load instead of updating the old one. With 0 profiles the
     * empty layout is shown; with 1 or more it is hidden.
     */
    public void getList(){
        profileList=dbHandler.getInterestedList();
        profileInterestedAdapter=new ProfileInterestedAdapter(InterestedProfileActivity.this, profileList);
        listView.setAdapter(profileInterestedAdapter);
        profileInterestedAdapter.notifyDataSetChanged();
        if(profileList.size()>0){
            linearLayoutEmpty.setVisibility(View.GONE);
        }else {
            linearLayoutEmpty.setVisibility(View.VISIBLE);
        }
    }

}
