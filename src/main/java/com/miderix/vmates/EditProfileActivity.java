/*
 * Lets the user edit the profile held in the static User fields, then saves it to the server and
 * back into User. onCreate fills the widgets from User and keeps the fields gender, dob, city,
 * country, latitude and longitude, which the listeners and submit read and overwrite. The save
 * menu item checks the name and mobile number and then calls submit, which posts the values as
 * multipart form parts through updateUser. A "success" status copies the edited values back into
 * User, calls dbHandler.updateUser and shows a dialog whose OK closes the screen. Every other
 * outcome shows an error and keeps the form open for another try.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.miderix.vmates.Adapter.CheckBoxAdapter;
import com.miderix.vmates.Adapter.SpinnerAdapter;
import com.miderix.vmates.Class.CheckBoxItem;
import com.miderix.vmates.Class.SpinnerItem;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Custom.GridViewExpantableHieghtWithoutScroll;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccount;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.Utility;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.ybs.countrypicker.CountryPicker;
import com.ybs.countrypicker.CountryPickerListener;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity {
    private TextInputLayout textInputLayoutName, textInputLayoutDoB, textInputLayoutAboutMe;
    private TextView textViewMobile, textViewMobileError, textViewDoB, textViewCountry;
    private EditText editTextName, editTextMobile, editTextPassword, editTextCity, editTextAboutMe;
    private CountryCodePicker countryCodePicker;
    private StickySwitch stickySwitchGender;
    private GridViewExpantableHieghtWithoutScroll gridViewLifeStyle, gridViewHobbies;
    private ArrayList<SpinnerItem> lifeStyleList;
    private ArrayList<CheckBoxItem> hobbiesList;
    private SpinnerAdapter adapterLifeStyle;
    private CheckBoxAdapter adapterHobbies;
    /**
     * dob holds the date as "yyyy-MM-dd" for the request, while textViewDoB shows "dd/MM/yyyy".
     * city and country start as the stored User values, and submit replaces each one with escaped
     * field text only when that field is not empty.
     */
    private String gender, dob, city, country;
    /**
     * Parsed from the User strings in onCreate and sent back unchanged through String.valueOf.
     * Nothing on this screen edits them.
     */
    private Double latitude, longitude;
    /**
     * Starts at the current time and keeps the last picked date. The first picker opens on today,
     * not on the stored birth date, and later picks open on the previous choice.
     */
    private Calendar calendar;
    private CountryPicker countryPicker;
    private ApiInterface apiService;
    private DataProcessor dataProcessor;
    /**
     * Set by showProgressDialog. hideProgressDialog dismisses whatever instance is stored here, so
     * it must only run after a show.
     */
    private Dialog dialog;
    private DBHandler dbHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and leaves the screen
        // through onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color
                .transparent)));

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dataProcessor = new DataProcessor(this);
        dbHandler = new DBHandler(this);
        calendar = Calendar.getInstance();

        textInputLayoutName = (TextInputLayout) findViewById(R.id.textInputLayoutName);
        textInputLayoutDoB = (TextInputLayout) findViewById(R.id.textInputLayoutDoB);
        textInputLayoutAboutMe = (TextInputLayout) findViewById(R.id.textInputLayoutAboutMe);

        textViewMobile = (TextView) findViewById(R.id.textViewMobile);
        textViewMobileError = (TextView) findViewById(R.id.textViewMobileError);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        textViewDoB = (TextView) findViewById(R.id.textViewDoB);
        editTextCity = (EditText) findViewById(R.id.editTextCity);
        textViewCountry = (TextView) findViewById(R.id.textViewCountry);
        editTextAboutMe = (EditText) findViewById(R.id.editTextAboutMe);

        countryCodePicker = (CountryCodePicker) findViewById(R.id.countryCodePicker);
        stickySwitchGender = (StickySwitch) findViewById(R.id.stickySwitchGender);
        gridViewLifeStyle = (GridViewExpantableHieghtWithoutScroll) findViewById(R.id
                .gridViewLifeStyle);
        gridViewHobbies = (GridViewExpantableHieghtWithoutScroll) findViewById(R.id
                .gridViewHobbies);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Decodes twice. The inner fromHtml turns entities into characters, and the outer one
            // parses that text again as HTML, so a stored "&amp;amp;" shows as "&". About, city
            // and country below use the same two-pass decode.
            editTextName.setText(Html.fromHtml(Html.fromHtml(User.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            editTextName.setText(Html.fromHtml(Html.fromHtml(User.name).toString()));
        }

        // The picker number is set only when a code is stored, so an empty or null code leaves the
        // picker at its default.
        if (User.countryCode != null && !User.countryCode.isEmpty()) {
            countryCodePicker.setFullNumber(User.countryCode);
        }
        editTextMobile.setText(User.mobile);
        textViewDoB.setText(User.dob);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            editTextAboutMe.setText(Html.fromHtml(Html.fromHtml(User.about, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            editTextAboutMe.setText(Html.fromHtml(Html.fromHtml(User.about).toString()));
        }

        gender = User.gender;
        // A gender equal to AppConfig.MALE, ignoring case, puts the switch on the left; any other
        // value puts it on the right. The gender field starts as the stored value, so saving
        // without touching the switch sends that value unchanged.
        if (User.gender.equalsIgnoreCase(AppConfig.MALE)) {
            stickySwitchGender.setDirection(StickySwitch.Direction.LEFT);
        } else {
            stickySwitchGender.setDirection(StickySwitch.Direction.RIGHT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            editTextCity.setText(Html.fromHtml(Html.fromHtml(User.city, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
            textViewCountry.setText(Html.fromHtml(Html.fromHtml(User.country, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            editTextCity.setText(Html.fromHtml(Html.fromHtml(User.city).toString()));
            textViewCountry.setText(Html.fromHtml(Html.fromHtml(User.country).toString()));
        }

        Gson gsonLifeStyles = new Gson();
        Type typeItemListLifeStyles = new TypeToken<List<SpinnerItem>>() {
        }.getType();
        lifeStyleList = new ArrayList<>();
        // An empty stored string skips parsing and leaves the list empty. Both that case and a
        // parsed empty array lead to the defaults below: one item per entry of R.array.life_style,
        // each marked "Not Mentioned".
        if (User.lifeStyle.length() > 0) {
            lifeStyleList = gsonLifeStyles.fromJson(User.lifeStyle, typeItemListLifeStyles);
        }
        if (lifeStyleList.size() == 0) {
            String[] stringArrayLifeStyle = getResources().getStringArray(R.array.life_style);
            for (int i = 0; i < stringArrayLifeStyle.length; i++) {
                SpinnerItem item = new SpinnerItem();
                item.title = stringArrayLifeStyle[i];
                item.selected = "Not Mentioned";
                lifeStyleList.add(item);
            }
        }
        adapterLifeStyle = new SpinnerAdapter(EditProfileActivity.this, lifeStyleList);
        gridViewLifeStyle.setAdapter(adapterLifeStyle);
        gridViewLifeStyle.setExpanded(true);

        Gson gsonHobbies = new Gson();
        Type typeItemListHobbies = new TypeToken<List<String>>() {
        }.getType();
        ArrayList<String> hobbies = new ArrayList<>();
        // Stored hobbies are a JSON array of strings. The grid is always built from
        // R.array.hobbies in resource order, and an item is checked only where the stored list
        // holds exactly the same text. Stored names missing from the resource array do not appear
        // in the grid.
        if (User.hobbies.length() > 0) {
            hobbies = gsonHobbies.fromJson(User.hobbies, typeItemListHobbies);
        }
        hobbiesList = new ArrayList<>();
        String[] stringArrayHobbies = getResources().getStringArray(R.array.hobbies);
        for (int i = 0; i < stringArrayHobbies.length; i++) {
            CheckBoxItem item = new CheckBoxItem();
            item.text = stringArrayHobbies[i];
            if (hobbies.contains(item.text)) {
                item.selected = true;
            }
            hobbiesList.add(item);
        }
        adapterHobbies = new CheckBoxAdapter(EditProfileActivity.this, hobbiesList);
        gridViewHobbies.setAdapter(adapterHobbies);
        gridViewHobbies.setExpanded(true);

        // Turns the shown date into request form: "25/12/1990" splits into "25", "12" and "1990"
        // and becomes "1990-12-25". Text with fewer than three parts, such as an empty date,
        // throws on the index, and dob falls back to "0000-00-00".
        try {
            String[] arrayData = textViewDoB.getText().toString().split("/");
            dob = arrayData[2] + "-" + arrayData[1] + "-" + arrayData[0];
        } catch (Exception e) {
            dob = "0000-00-00";
        }

        latitude = Double.valueOf(User.latitude);
        longitude = Double.valueOf(User.longitude);
        city = User.city;
        country = User.country;

        stickySwitchGender.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(StickySwitch.Direction direction, String text) {
                // gender takes the label text of the selected side of the switch, so the request
                // carries whatever the layout labels the sides. onCreate compares against
                // AppConfig.MALE ignoring case.
                gender = text;
            }
        });

        textViewDoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker();
            }
        });

        // Create country picker
        countryPicker = CountryPicker.newInstance(getString(R.string.select_country));
        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                // Only the country name is kept. The code and dial code are ignored, and submit
                // reads the name back from this view into country.
                textViewCountry.setText(name);
                countryPicker.dismiss();
            }
        });

        textViewCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The error states are cleared first so an earlier failure does not linger. The checks
        // then run in order and the first one that fails stops the save. A name shorter than 2
        // characters fails. A mobile number may be empty or 10 or more characters long, but 1 to 9
        // characters fails; "98765", with 5 characters, shows the mobile error.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.save:
                textInputLayoutName.setError(null);
                textViewMobile.setTextColor(ContextCompat.getColor(this, R.color.colorFontSecondary));
                textViewMobileError.setVisibility(View.GONE);
                textInputLayoutDoB.setError(null);
                if(editTextName.getText().toString().length() < 2){
                    textInputLayoutName.setError(getString(R.string.error_name));
                    editTextName.requestFocus();
                } else if (editTextMobile.getText().toString().length() > 0 && editTextMobile.getText().toString().length() < 10) {
                    textViewMobile.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                    textViewMobileError.setVisibility(View.VISIBLE);
                    textViewMobile.requestFocus();
                } else {
                    submit();
                }
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default back handling, so the screen is closed even when the
        // default handling would not close it.
        super.onBackPressed();
        finish();
    }

    /**
     * Opens the picker on the date in calendar. The maximum date is now, so a future birth date
     * cannot be picked. The picked month is zero-based: year 2000, month 0 and day 5 set calendar
     * to 5 January 2000, which shows as "05/01/2000". Splitting that text back gives dob
     * "2000-01-05". Locale.US keeps the digits ASCII, so the split on "/" and the server format
     * line up.
     */
    private void datePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog
                .OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale
                        .US);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                textViewDoB.setText(simpleDateFormat.format(calendar.getTime()));

                String[] arrayData = textViewDoB.getText().toString().split("/");
                dob = arrayData[2] + "-" + arrayData[1] + "-" + arrayData[0];
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar
                .DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * When offline, only the no-internet alert appears, without a progress dialog. When online,
     * the life-style and hobby selections are each turned into a JSON array string from the
     * adapters' selected items. City and country are escaped only when their fields hold text;
     * empty fields send the values loaded from User. Each value becomes one form part, keyed by
     * the name the server reads.
     */
    private void submit() {
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();
            Gson gsonLifeStyles = new Gson();
            Type typeItemListLifeStyles = new TypeToken<ArrayList<SpinnerItem>>() {
            }.getType();
            final String lifeStyles = gsonLifeStyles.toJson(adapterLifeStyle.getSelectedItems(), typeItemListLifeStyles);
            Gson gsonHobbies = new Gson();
            Type typeItemListHobbies = new TypeToken<ArrayList<String>>() {
            }.getType();
            final String hobbies = gsonHobbies.toJson(adapterHobbies.getSelectedItems(), typeItemListHobbies);
            if (editTextCity.length() > 0) {
                city = Utility.escape(editTextCity.getText().toString());
            }
            if (textViewCountry.length() > 0) {
                country = Utility.escape(textViewCountry.getText().toString());
            }
            HashMap<String, RequestBody> params = new HashMap<>();
            params.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            params.put("name", RequestBody.create(MultipartBody.FORM, Utility.escape(editTextName.getText().toString())));
            params.put("countryCode", RequestBody.create(MultipartBody.FORM, countryCodePicker.getFullNumberWithPlus()));
            params.put("mobile", RequestBody.create(MultipartBody.FORM, editTextMobile.getText().toString()));
            params.put("gender", RequestBody.create(MultipartBody.FORM, gender));
            params.put("dob", RequestBody.create(MultipartBody.FORM, dob));
            params.put("latitude", RequestBody.create(MultipartBody.FORM, String.valueOf(latitude)));
            params.put("longitude", RequestBody.create(MultipartBody.FORM, String.valueOf(longitude)));
            params.put("city", RequestBody.create(MultipartBody.FORM, city));
            params.put("country", RequestBody.create(MultipartBody.FORM, country));
            params.put("about", RequestBody.create(MultipartBody.FORM, Utility.escape(editTextAboutMe.getText().toString())));
            params.put("lifeStyle", RequestBody.create(MultipartBody.FORM, lifeStyles));
            params.put("hobbies", RequestBody.create(MultipartBody.FORM, hobbies));

            Call<ResponseBodyAccount> call = apiService.updateUser(params);
            call.enqueue(new Callback<ResponseBodyAccount>() {
                @Override
                public void onResponse(Call<ResponseBodyAccount> call, Response<ResponseBodyAccount> response) {
                    // A 2xx reply hides the progress dialog before the body status is checked.
                    // Only the status "success", ignoring case, applies the changes.
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // Turns dob back into display form before storing it: "1990-12-25"
                            // becomes "25/12/1990", and the fallback "0000-00-00" becomes
                            // "00/00/0000".
                            String[] arrayData = dob.split("-");
                            dob = arrayData[2] + "/" + arrayData[1] + "/" + arrayData[0];
                            // The user id is taken from the reply. The other fields get the same
                            // values that were sent, including the escaped name and about text.
                            User.userId = response.body().getUserId();
                            User.name = Utility.escape(editTextName.getText().toString());
                            User.countryCode = countryCodePicker.getFullNumberWithPlus();
                            User.mobile = editTextMobile.getText().toString();
                            User.gender = gender;
                            User.dob = dob;
                            User.about = Utility.escape(editTextAboutMe.getText().toString());
                            User.latitude = String.valueOf(latitude);
                            User.longitude = String.valueOf(longitude);
                            User.city = city;
                            User.country = country;
                            User.lifeStyle = lifeStyles;
                            User.hobbies = hobbies;
                            UserData profile = new UserData();
                            profile.userId = User.userId;
                            profile.name = User.name;
                            profile.email = User.email;
                            profile.countryCode = User.countryCode;
                            profile.mobile = User.mobile;
                            profile.password = User.password;
                            profile.profilePic = User.profilePic;
                            profile.gender = User.gender;
                            profile.dob = User.dob;
                            profile.latitude = User.latitude;
                            profile.longitude = User.longitude;
                            profile.city = User.city;
                            profile.country = User.country;
                            profile.about = User.about;
                            profile.lifeStyle = User.lifeStyle;
                            profile.hobbies = User.hobbies;
                            profile.onlineStatus = AppConfig.STATUS_OFFLINE;
                            profile.fcmToken = AppConfig.token;
                            // Called only after every User field above has been updated.
                            dbHandler.updateUser(EditProfileActivity.this);
                            // The broadcast to AppConfig.MESSAGE_COUNT_ACTIVITY goes out only when
                            // a mobile number is set.
                            if (User.mobile.length() > 0) {
                                Intent messageCountIntent = new Intent(AppConfig.MESSAGE_COUNT_ACTIVITY);
                                sendBroadcast(messageCountIntent);
                            }
                            // true makes the dialog's OK finish the screen. The failure dialogs
                            // pass false, so the form stays open.
                            alertDialog(getString(R.string.profile_updated_sccessfully), true);
                        } else {
                            alertDialog(getString(R.string.alert_somthing_went_wrong), false);
                        }
                    } else {
                        // A non-2xx reply is reported as server maintenance rather than as a
                        // failed update.
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyAccount> call, Throwable t) {
                    // Any transport or parsing failure shows the no-internet message.
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable), false);
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable), false);
        }
    }

    /**
     * Builds and shows a new dialog on each call and stores it for hideProgressDialog. It cannot
     * be cancelled, so it stays until the request ends.
     */
    private void showProgressDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflater.inflate(R.layout.layout_progress, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.please_wait));
        alertDialogBuilder.setView(dialogView);
        dialog = alertDialogBuilder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    /**
     * The dialog cannot be dismissed except through OK. After OK, the screen finishes only when
     * isFinish is true.
     */
    private void alertDialog(String message, final boolean isFinish) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (isFinish) {
                            finish();
                        }
                    }
                });
        alertDialog.show();
    }
}
