/*
 * Shows six notification switches, each bound to one boolean key in DataProcessor. On opening,
 * each switch reads its key with a default of true, so every category shows as enabled until the
 * user turns it off. Each toggle writes its new value right away, so there is no save step and
 * leaving the screen keeps all changes.
 */
package com.miderix.vmates;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Utilities.DataProcessor;

public class NotificationSettingsActivity extends AppCompatActivity {

    private Switch switchNewMatchesNotification, switchMessageNotification,
                    switchMissedCallNotification, switchHeartsNotification,
                    switchLikeNotification, switchPromotionalNotification;
    /**
     * Reads and writes the notification preferences by the key constants it exposes.
     */
    private DataProcessor dataProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        //Set toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        dataProcessor = new DataProcessor(this);

        switchNewMatchesNotification = (Switch) findViewById(R.id.switchNewMatchesNotification);
        switchMessageNotification = (Switch) findViewById(R.id.switchMessageNotification);
        switchMissedCallNotification = (Switch) findViewById(R.id.switchMissedCallNotification);
        switchHeartsNotification = (Switch) findViewById(R.id.switchHeartsNotification);
        switchLikeNotification = (Switch) findViewById(R.id.switchLikeNotification);
        switchPromotionalNotification = (Switch) findViewById(R.id.switchPromotionalNotification);

        // The default true applies to any key never written, such as on first launch.
        switchNewMatchesNotification.setChecked(dataProcessor.getBoolean(dataProcessor.NotificationMatches, true));
        switchMessageNotification.setChecked(dataProcessor.getBoolean(dataProcessor.NotificationMessage, true));
        switchMissedCallNotification.setChecked(dataProcessor.getBoolean(dataProcessor.NotificationMissedCall, true));
        switchHeartsNotification.setChecked(dataProcessor.getBoolean(dataProcessor.NotificationHeart, true));
        switchLikeNotification.setChecked(dataProcessor.getBoolean(dataProcessor.NotificationLike, true));
        switchPromotionalNotification.setChecked(dataProcessor.getBoolean(dataProcessor.NotificationPromotional, true));

        // Listeners are attached only after the initial setChecked calls, so loading the stored
        // values does not write them back.
        switchNewMatchesNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataProcessor.setBoolean(dataProcessor.NotificationMatches, isChecked);
            }
        });
        switchMessageNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataProcessor.setBoolean(dataProcessor.NotificationMessage, isChecked);
            }
        });
        switchMissedCallNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataProcessor.setBoolean(dataProcessor.NotificationMissedCall, isChecked);
            }
        });
        switchHeartsNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataProcessor.setBoolean(dataProcessor.NotificationHeart, isChecked);
            }
        });
        switchLikeNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataProcessor.setBoolean(dataProcessor.NotificationLike, isChecked);
            }
        });
        switchPromotionalNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dataProcessor.setBoolean(dataProcessor.NotificationPromotional, isChecked);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like the back button and closes this screen.
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends this screen after the default back handling.
        finish();
    }
}
