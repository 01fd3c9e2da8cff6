/*
 * Registers a new account. onCreate wires up the form and sets defaults: male gender, zero
 * coordinates, and empty city and country. It also starts a location chain that runs from the
 * settings check through the permission request to getLocation and setAddress, and fills in those
 * values. The submit button validates name, then email, then password, and submit posts every
 * field as multipart form parts through the Retrofit service. A "success" status copies the user
 * into the static User fields and the local database, opens OTPVerificationActivity and closes
 * this screen; any other outcome shows an alert. showProgressDialog and hideProgressDialog share
 * the dialog field, so every hide is paired with an earlier show around the request.
 */
package com.miderix.vmates;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccount;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.Logs;
import com.miderix.vmates.Utilities.Utility;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends AppCompatActivity {

    private StickySwitch stickySwitchGender;
    private TextInputLayout textInputLayoutName,textInputLayoutEmail,textInputLayoutPassword;
    private EditText editTextName,editTextEmail,editTextPassword;

    private Button buttonSubmit,buttonLogin;
    private TextView textViewTermsOfService,textViewPrivacyPolicy;
    /**
     * Holds the label of the selected switch side, starting as the male string. It is sent
     * unchanged to the server and copied into User.
     */
    private String gender;
    /**
     * Both stay 0 until a last known location arrives. A signup made before then sends "0.0" for
     * each, because String.valueOf(0d) is "0.0".
     */
    private Double latitude, longitude;
    /**
     * Both start as empty strings, so submit has text to send even when no address was ever
     * resolved.
     */
    private String city,country;

    private DataProcessor dataProcessor;
    private ApiInterface apiService;
    private DBHandler dbHandler;

    /**
     * The progress dialog last built by showProgressDialog. Each show replaces it and
     * hideProgressDialog dismisses it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // The service, preferences helper and database handler are created once here and reused by
        // submit for every attempt.
        apiService = ApiClient.getClient().create(ApiInterface.class);
        dataProcessor = new DataProcessor(SignUpActivity.this);
        dbHandler = new DBHandler(SignUpActivity.this);

        stickySwitchGender = (StickySwitch) findViewById(R.id.stickySwitchGender);

        textInputLayoutName = (TextInputLayout) findViewById(R.id.textInputLayoutName);
        textInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayoutEmail);
        textInputLayoutPassword = (TextInputLayout) findViewById(R.id.textInputLayoutPassword);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        textViewTermsOfService = (TextView) findViewById(R.id.textViewTermsOfService);
        textViewPrivacyPolicy = (TextView) findViewById(R.id.textViewPrivacyPolicy);
        // These defaults are what gets submitted if the user never touches the switch or location
        // is never obtained.
        gender = getString(R.string.male);
        latitude = longitude = 0d;
        city = country = "";

        stickySwitchGender.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(StickySwitch.Direction direction, String text) {
                // The switch passes the text of the newly selected side, and that text becomes the
                // gender value as it stands.
                gender = text;
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing all three errors first means only the field failing on this tap stays
                // flagged.
                textInputLayoutName.setError(null);
                textInputLayoutEmail.setError(null);
                textInputLayoutPassword.setError(null);

                // Checks stop at the first failure, so a one-letter name with a bad email shows
                // only the name error. Name needs at least 2 characters, the email must match the
                // platform email pattern, and the password needs at least 4 characters.
                if(editTextName.getText().toString().length() < 2)
                {
                    textInputLayoutName.setError(getString(R.string.error_name));
                }
                else if(!Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText()).matches())
                {
                    textInputLayoutEmail.setError(getString(R.string.error_email));
                }
                else if(editTextPassword.getText().length() < 4)
                {
                    textInputLayoutPassword.setError(getString(R.string.alert_password));
                }
                else
                {
                    // Reached only when all three checks pass.
                    submit();
                }
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to whatever activity launched it.
                onBackPressed();
            }
        });

        textViewTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page path is appended to AppConfig.PUBLIC_URL and opened by any app that
                // handles ACTION_VIEW for that URI.
                Intent termsOfUse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConfig.PUBLIC_URL+"TermsConditions.html"));
                startActivity(termsOfUse);
            }
        });

        textViewPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent privacyPolicy = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppConfig.PUBLIC_URL+"PrivacyPolicy.html"));
                startActivity(privacyPolicy);
            }
        });

        // Location lookup starts at creation so coordinates can be ready before the user submits.
        // It runs asynchronously, and submit never waits for it.
        createAndCheckLocationRequest();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the prompt raised in getLocation. A grant restarts the whole chain from the
        // settings check, while a denial only shows a toast and leaves the default coordinates and
        // place names.
        if (requestCode == AppConfig.LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createAndCheckLocationRequest();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.location_access_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers the resolution dialog started in createAndCheckLocationRequest. Accepting goes
        // straight to getLocation, because the settings now satisfy the request.
        if (requestCode == AppConfig.GPS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                getLocation();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.gps_access_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used for the back key and also called directly by the login button and after a successful
     * signup to close this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //Check location settings and ask to enable GPS if needed
    private void createAndCheckLocationRequest() {
        // The high-accuracy request is used only to ask whether device settings can satisfy it; no
        // location updates are requested with it.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);
        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        // Settings are already adequate, so the chain continues to the permission check and
        // location read.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                getLocation();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only resolvable failures prompt the user, through a system dialog whose answer
                // arrives in onActivityResult with GPS_REQUEST_CODE. Other failures end the chain
                // silently and leave the defaults.
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    try {
                        resolvable.startResolutionForResult(SignUpActivity.this, AppConfig.GPS_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Logs.d("Location", sendEx.toString());
                    }
                }
            }
        });
    }

    private void getLocation() {

        // Permission is checked after the settings step, so the order is settings, then
        // permission, then location. A missing permission re-enters the chain through
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SignUpActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppConfig.LOCATION_REQUEST_CODE);
        } else {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // getLastLocation gives the device's cached fix and can yield null when there is none.
            // In that case a toast is shown and the defaults stay.
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                // The same fix is then turned into city and country names.
                                setAddress(location);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    private void setAddress(Location location) {
        // Uses the device locale, so the city and country names come back in the user's language.
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks for at most one address. An IOException is logged and leaves addresses null, so
            // the else branch runs and any earlier city and country values stay.
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            Logs.d("Location",e.toString());
        }
        if (addresses != null && addresses.size() != 0) {
            // A place with no locality (a rural spot) keeps city empty, not null, for the form.
            city = addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : "";
            // The country name is taken as returned, without the empty-string fallback used for
            // city.
            country = addresses.get(0).getCountryName();

            // The place is also written to shared AppConfig fields and the country code saved
            // through Utility, so it outlives this activity. Here locality is stored raw, so it
            // can be null where city is empty.
            AppConfig.CITY_NAME = addresses.get(0).getLocality();
            AppConfig.COUNTRY_NAME = addresses.get(0).getCountryName();
            Utility.setCountryPreference(addresses.get(0).getCountryCode());
        } else {
            Logs.d("Location","Address not found");
        }
    }


    private void submit()
    {
        // The online check comes before the progress dialog, so an offline device gets only the
        // alert and no dialog is ever shown.
        if(ConnectionDetector.isOnline(SignUpActivity.this))
        {
            showProgressDialog();

            // Each value becomes a form-data text part keyed by the name the signUp endpoint
            // receives. Only the name goes through Utility.escape, and the coordinates are sent as
            // decimal strings, for example 12.5 becomes "12.5".
            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("gender", RequestBody.create(MultipartBody.FORM, gender));
            map.put("name", RequestBody.create(MultipartBody.FORM, Utility.escape(editTextName.getText().toString())));
            map.put("email", RequestBody.create(MultipartBody.FORM, editTextEmail.getText().toString()));
            map.put("password", RequestBody.create(MultipartBody.FORM, editTextPassword.getText().toString()));
            // The same AppConfig.token is stored locally below as the user's fcmToken.
            map.put("fcmToken", RequestBody.create(MultipartBody.FORM, AppConfig.token));
            map.put("latitude", RequestBody.create(MultipartBody.FORM, String.valueOf(latitude)));
            map.put("longitude", RequestBody.create(MultipartBody.FORM, String.valueOf(longitude)));
            map.put("city", RequestBody.create(MultipartBody.FORM, city));
            map.put("country", RequestBody.create(MultipartBody.FORM, country));

            // Retrofit runs the request in the background and delivers these callbacks on the main
            // thread, so the UI can be updated from them directly.
            Call<ResponseBodyAccount> call = apiService.signUp(map);
            call.enqueue(new Callback<ResponseBodyAccount>() {
                @Override
                public void onResponse(Call<ResponseBodyAccount> call, Response<ResponseBodyAccount> response) {

                    // A successful HTTP code moves on to the body's status string, compared
                    // case-insensitively. Any non-success code is reported as server maintenance.
                    if(response.isSuccessful())
                    {
                        hideProgressDialog();

                        // Three outcomes follow: "success" creates the local account, "email
                        // already exist" asks for another email, and any other status is a generic
                        // error.
                        if(response.body().getStatus().equalsIgnoreCase("success"))
                        {
                            // User Info
                            User.userId = response.body().getUserId();
                            User.name = editTextName.getText().toString();
                            User.email = editTextEmail.getText().toString();
                            // Fields the form does not collect get empty strings and a placeholder
                            // date of birth. Name, email and password are read back from the form,
                            // which the non-cancelable progress dialog covers while the request
                            // runs.
                            User.countryCode = "";
                            User.mobile = "";
                            User.password = editTextPassword.getText().toString();
                            User.profilePic = "";
                            User.gender = gender;
                            User.dob = "00/00/0000";
                            User.about = "";
                            User.latitude = String.valueOf(latitude);
                            User.longitude = String.valueOf(longitude);
                            User.city = city;
                            User.country = country;
                            User.lifeStyle = "";
                            User.hobbies = "";

                            // UserData mirrors the static User fields for the database row and
                            // adds an offline status and the push token. insertUser then persists
                            // it.
                            UserData userData = new UserData();
                            userData.userId = User.userId;
                            userData.name = User.name;
                            userData.email = User.email;
                            userData.countryCode = User.countryCode;
                            userData.mobile = User.mobile;
                            userData.password = User.password;
                            userData.profilePic = User.profilePic;
                            userData.gender = User.gender;
                            userData.dob = User.dob;
                            userData.latitude = User.latitude;
                            userData.longitude = User.longitude;
                            userData.city = User.city;
                            userData.country = User.country;
                            userData.about = User.about;
                            userData.lifeStyle = User.lifeStyle;
                            userData.hobbies = User.hobbies;
                            userData.onlineStatus = AppConfig.STATUS_OFFLINE;
                            userData.fcmToken = AppConfig.token;

                            dbHandler.insertUser(userData);

                            // The OTP screen is started before this one closes, so once
                            // onBackPressed finishes this activity the user lands on verification
                            // rather than the previous screen.
                            Intent intent = new Intent(getBaseContext(), OTPVerificationActivity.class);
                            startActivity(intent);

                            onBackPressed();
                        }
                        else if(response.body().getStatus().equalsIgnoreCase("email already exist"))
                        {
                            // Passing true moves focus to the email field after OK, so the user
                            // can correct the duplicate address.
                            alertDialog(getString(R.string.alert_email_already_exist), true);
                        }
                        else
                        {
                            alertDialog(getString(R.string.alert_somthing_went_wrong), false);
                        }
                    }
                    else
                    {
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyAccount> call, Throwable t) {
                    // Covers transport failures such as no connection or a timeout, all reported
                    // with the no-internet message.
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable), false);
                }
            });
        }
        else
        {
            alertDialog(getString(R.string.alert_internet_not_avialable), false);
        }
    }

    private void showProgressDialog() {
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(layout);
        dialog = builder.create();
        // Not cancelable, so the back key cannot close it. Only hideProgressDialog dismisses it,
        // and each response path calls that before showing any alert.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    /**
     * Shows a single-button, non-cancelable message. isEmailFocus decides whether the email field
     * takes focus after OK.
     */
    private void alertDialog(String message, final boolean isEmailFocus)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignUpActivity.this);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog parameter shadows the progress dialog field, so cancel
                        // closes only this alert.
                        dialog.cancel();

                        if(isEmailFocus)
                            editTextEmail.requestFocus();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
