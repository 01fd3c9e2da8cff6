/*
 * Shows the installed version and opens the terms and privacy pages in whatever app handles web
 * links. The version is read from the package manager once, in onCreate, and a failure there only
 * logs and leaves the version text as the layout sets it. The up arrow in the action bar goes
 * through onBackPressed, so the up arrow and the back key close the screen the same way.
 */
package com.miderix.vmates;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Utilities.Logs;

public class AboutAppActivity extends AppCompatActivity {
    private static String TAG = AboutAppActivity.class.getSimpleName();

    private TextView textViewVersion, textViewTermsOfService, textViewPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A transparent drawable is set as the icon, so the bar shows no visible icon next to the
        // up arrow.
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewTermsOfService = (TextView) findViewById(R.id.textViewTermsOfService);
        textViewPrivacyPolicy = (TextView) findViewById(R.id.textViewPrivacyPolicy);

        try {
            // Flags 0 ask for the basic package info only; getPackageInfo can throw
            // NameNotFoundException, which the catch below logs.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) {
                // about_version is a format string with one slot that takes the version name.
                textViewVersion.setText(String.format(getString(R.string.about_version), versionName));
            }
        } catch (Exception e) {
            Logs.d(TAG, e.getMessage());
        }

        textViewTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page name is appended directly to AppConfig.PUBLIC_URL with no separator
                // added, so PUBLIC_URL has to supply any slash itself.
                Intent termsOfUse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConfig.PUBLIC_URL + "TermsConditions.html"));
                startActivity(termsOfUse);
            }
        });

        textViewPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent privacyPolicy = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConfig.PUBLIC_URL + "PrivacyPolicy.html"));
                startActivity(privacyPolicy);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so the framework treats all menu events as handled, not
        // only the up arrow.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
