/*
 * Shows each listed code as a row, named in its own language with its name in the current default
 * locale beneath it. The row for the active language is checked. Tapping a different row writes
 * the code, applies it and restarts the app. applyLocale pushes a stored code into the given
 * context's and the application's resources. On its first call in a process it also hooks activity
 * creation, guarded by a static flag, so every later activity gets the same language.
 */
package com.miderix.vmates;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Adapter.ItemWithSubItemAdapter;
import com.miderix.vmates.Class.ItemWithSubItem;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.Logs;
import com.miderix.vmates.Utilities.Utility;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the languages in R.array.language_codes (those the app has strings for). The choice is
 * stored under LANGUAGE in the default preferences and applied at start by applyLocale.
 */
public class LanguageActivity extends AppCompatActivity {
    private static String TAG = LanguageActivity.class.getSimpleName();
    /**
     * This is the key for both the DataProcessor reads and the PreferenceManager write in this
     * class.
     */
    public static String LANGUAGE = "Language";
    /**
     * Static, so it lives as long as the process and limits the lifecycle hook to one
     * registration.
     */
    private static boolean localeCallbacksRegistered = false;

    private ListView listView;
    private String[] languageCodes;
    /**
     * Filled in the same order as languageCodes, so a list position is also an index into
     * languageCodes.
     */
    private ArrayList<ItemWithSubItem> languageList = new ArrayList<>();
    private String currentLanguage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        listView = (ListView) findViewById(R.id.listView);
        languageCodes = getResources().getStringArray(R.array.language_codes);

        // Without a stored choice the shown language is the device's if listed, else the default (first).
        currentLanguage = new DataProcessor(this).getString(LANGUAGE, getResources().getConfiguration().locale.getLanguage());
        boolean found = false;
        for (String code : languageCodes) {
            // For example, code "de" gives "Deutsch" as the item and, under an English default
            // locale, "German" as the sub-item.
            Locale locale = new Locale(code);
            ItemWithSubItem item = new ItemWithSubItem();
            item.item = locale.getDisplayLanguage(locale);
            item.subItem = locale.getDisplayLanguage();
            item.checked = code.equals(currentLanguage);
            // Latches true once any row matches, so at most the fallback below adds a second check
            // when nothing matched.
            found = found || item.checked;
            languageList.add(item);
        }
        if (!found) {
            // The fallback reads index 0, so language_codes must hold at least one code.
            currentLanguage = languageCodes[0];
            languageList.get(0).checked = true;
        }
        listView.setAdapter(new ItemWithSubItemAdapter(this, languageList));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String code = languageCodes[position];
                // Picking the language already in use closes the screen without storing anything
                // or restarting.
                if (code.equals(currentLanguage)) {
                    finish();
                    return;
                }
                Logs.d(TAG, "Language: " + code);
                // commit, not apply: doRestart ends the process right away.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(LANGUAGE, code).commit();
                // applyLocale reads the choice back from storage, so it has to run after the
                // commit above.
                applyLocale(LanguageActivity.this);
                Utility.doRestart(LanguageActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

    /**
     * Applies the stored language to the context, the application and every activity created
     * after this call. Call it in the start activity's onCreate before setContentView.
     */
    public static void applyLocale(Context context) {
        final String language = new DataProcessor(context).getString(LANGUAGE, "");
        // An empty value means no language was ever chosen, so the device language is left alone.
        if (language.length() == 0) {
            return;
        }
        // The default locale also drives formatting and getDisplayLanguage calls that take no
        // locale.
        Locale.setDefault(new Locale(language));
        setLocale(context.getApplicationContext(), language);
        // The application context and this context have their own Resources, so both are updated.
        setLocale(context, language);
        // Only the first call registers the hook, and the hook keeps the language captured at that
        // call; later calls in the same process do not change it.
        if (!localeCallbacksRegistered && context.getApplicationContext() instanceof Application) {
            localeCallbacksRegistered = true;
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // onActivityCreated is dispatched from the activity's own super.onCreate,
                    // before its setContentView, so its layout is inflated with this language.
                    setLocale(activity, language);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    private static void setLocale(Context context, String language) {
        Resources resources = context.getResources();
        // The current configuration is copied so it is not changed before updateConfiguration
        // applies the new one.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
