/*
 * Signs a user in by checking the email and password fields and posting them to the login
 * endpoint, along with the FCM token and whatever location has been found so far. On success it
 * fills the static User session and writes the account, its images and its contacts to the local
 * database. It then routes to OTP verification or the main screen, or shows an update prompt.
 * Location is gathered on its own, starting in onCreate: settings check, then an optional system
 * resolution dialog, then a permission request, then the last known fix, then reverse geocoding.
 * Each step's result comes back through onActivityResult or onRequestPermissionsResult. The shared
 * latitude, longitude, city and country fields are filled by that chain, and login sends whatever
 * values they hold at the moment of the tap.
 */
package com.miderix.vmates;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccountInfo;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen does not wait for location before allowing login; the two flows meet only through the
 * location fields.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused for every login attempt.
     */
    private ApiInterface apiService;
    private DataProcessor dataProcessor;
    private DBHandler dbHandler;
    /**
     * Holds the progress dialog most recently built by showProgressDialog; hideProgressDialog
     * dismisses this instance, so each hide must follow a show.
     */
    private Dialog dialog;

    private TextInputLayout textInputLayoutEmail, textInputLayoutPassword;
    private EditText editTextEmail, editTextPassword;
    private Button buttonLogin, buttonForgotPassword, buttonSignUp;

    /**
     * Start at 0.0 and empty strings so login can always send them; the getLocation and setAddress
     * callbacks overwrite them when a fix and address arrive.
     */
    private Double latitude, longitude;
    private String city, country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dataProcessor = new DataProcessor(this);
        dbHandler = new DBHandler(this);

        textInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayoutEmail);
        textInputLayoutPassword = (TextInputLayout) findViewById(R.id.textInputLayoutPassword);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonForgotPassword = (Button) findViewById(R.id.buttonForgotPassword);
        buttonSignUp = (Button) findViewById(R.id.buttonSignUp);

        // With no fix yet, String.valueOf(0.0) puts "0.0" in the latitude and longitude form
        // parts.
        latitude = longitude = 0.0;
        city = "";
        country = "";

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both errors first means only the field that fails this time shows a
                // message.
                textInputLayoutEmail.setError(null);
                textInputLayoutPassword.setError(null);

                if (!Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText()).matches()) {
                    textInputLayoutEmail.setError(getString(R.string.error_email));
                }else if (editTextPassword.getText().length() < 4){
                    textInputLayoutPassword.setError(getString(R.string.error_password));
                }else {
                    login();
                }
            }
        });

        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this.getBaseContext(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this.getBaseContext(), SignUpActivity.class);
                startActivity(intent);
            }
        });

        // Starts the location chain as soon as the screen opens, independent of any login tap.
        createAndCheckLocationRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A granted permission restarts from the settings check rather than calling getLocation
        // directly, so device location settings are verified again. A denial, or an empty result
        // array from a cancelled request, only shows a toast and leaves the location defaults in
        // place.
        if (requestCode == AppConfig.LOCATION_REQUEST_CODE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                createAndCheckLocationRequest();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.location_access_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This code comes back from the resolution dialog started in the settings-check failure
        // listener; RESULT_OK means the user turned location on, so the fix can now be read.
        if (requestCode == AppConfig.GPS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
               getLocation();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.gps_access_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also used after a successful login to close this screen, so pressing back from the next
        // screen does not return here.
        finish();
    }

    private void createAndCheckLocationRequest() {
        // This high-accuracy request is only used to check device settings; no location updates
        // are requested, and the position itself comes from getLastLocation.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Registering with the activity ties these listeners to its lifecycle, so they are removed
        // when the activity stops.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                getLocation();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only failures the user can fix through a system dialog get a prompt; any other
                // failure is ignored and location stays at its defaults.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(LoginActivity.this, AppConfig.GPS_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException err) {
                        Logs.d("Location", err.toString());
                    }
                }
            }
        });
    }

    /**
     * The lint warning is suppressed because the permission is checked at runtime in the branch
     * below before the provider is used.
     */
    @SuppressLint("MissingPermission")
    private void getLocation() {
        // Check permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under LOCATION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AppConfig.LOCATION_REQUEST_CODE);
        } else {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can yield null when the device has no recent fix; in that
                    // case no field changes.
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        setAddress(location);
                    }
                }
            });
        }
    }


    private void setAddress(Location location){
        //  Set Address
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one address at the given coordinates.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            // On an IOException, addresses stays null and the else branch below logs that no
            // address was found.
            Logs.d("Location", e.toString());
        }

        if (addresses != null && addresses.size() != 0) {
            // A place with no locality (a rural spot) keeps city empty, not null, for the form.
            city = addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : "";
            country = addresses.get(0).getCountryName();
            // The AppConfig copies take the locality and country name as returned, so
            // AppConfig.CITY_NAME can be null even though the city field is kept non-null.
            AppConfig.CITY_NAME = addresses.get(0).getLocality();
            AppConfig.COUNTRY_NAME = addresses.get(0).getCountryName();

            // The ISO country code is stored separately from the country name.
            Utility.setCountryPreference(addresses.get(0).getCountryCode());
        }else{
            Logs.d("Location", "Address not found");
        }
    }

    private void login() {
        // When offline, only an alert is shown; no progress dialog is opened, so none needs
        // dismissing in this branch.
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();

            // The map keys become the multipart form field names; every value, the coordinates
            // included, is sent as plain text.
            HashMap<String, RequestBody> data = new HashMap<>();
            data.put("email", RequestBody.create(MultipartBody.FORM, editTextEmail.getText().toString()));
            data.put("password", RequestBody.create(MultipartBody.FORM, editTextPassword.getText().toString()));
            data.put("fcmToken", RequestBody.create(MultipartBody.FORM, AppConfig.token));
            data.put("latitude", RequestBody.create(MultipartBody.FORM, String.valueOf(latitude)));
            data.put("longitude", RequestBody.create(MultipartBody.FORM, String.valueOf(longitude)));
            data.put("city", RequestBody.create(MultipartBody.FORM, city));
            data.put("country", RequestBody.create(MultipartBody.FORM, country));

            // enqueue runs the request off the main thread; Retrofit on Android delivers
            // onResponse and onFailure back on the main thread, so the views and dialogs can be
            // touched there.
            Call<ResponseBodyAccountInfo> call = apiService.login(data);
            call.enqueue(new Callback<ResponseBodyAccountInfo>() {
                @Override
                public void onResponse(Call<ResponseBodyAccountInfo> call, Response<ResponseBodyAccountInfo> response) {
                    // Any non-2xx HTTP response is reported as server maintenance, whatever the
                    // body holds.
                    if (response.isSuccessful()) {
                        // The status text is compared ignoring case; "success", "email not exist"
                        // and "invalid password" get their own handling, and any other value gets
                        // a generic error.
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // Read now and used only after all database writes, to choose between
                            // navigating on and prompting for an update.
                            int updateApp = response.body().getUpdateApp();

                            // The static User fields hold the session for the rest of the app;
                            // email and password are taken from the input fields rather than the
                            // response.
                            User.userId = response.body().getUserId();
                            User.name = response.body().getName();
                            User.email = editTextEmail.getText().toString();
                            User.countryCode = response.body().getCountryCode();
                            User.mobile = response.body().getMobile();
                            User.password = editTextPassword.getText().toString();
                            User.profilePic = response.body().getProfilePic();
                            User.gender = response.body().getGender();
                            User.dob = response.body().getDob();
                            User.latitude = response.body().getLatitude();
                            User.longitude = response.body().getLongitude();
                            User.city = response.body().getCity();
                            User.country = response.body().getCountry();
                            User.about = response.body().getAbout();
                            User.lifeStyle = response.body().getLifeStyle();
                            User.hobbies = response.body().getHobbies();
                            User.featured = response.body().getFeatured();
                            User.coins = response.body().getCoins();

                            // The database row mirrors User; onlineStatus starts as offline, and
                            // fcmToken is this device's current token rather than one from the
                            // server.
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

                            // The user row is written before the images and contacts that belong
                            // to the account.
                            dbHandler.insertUser(userData);

                            // Insert Images
                            ArrayList<ResponseBodyAccountInfo.Image> images = response.body().getImages();
                            // Each image URL from the response becomes its own database entry.
                            for (int i = 0; i < images.size(); i++) {
                                dbHandler.addImage(images.get(i).getUrl());
                            }

                            // Insert Contacts
                            ArrayList<ResponseBodyAccountInfo.Contact> contacts = response.body().getContacts();
                            // Each contact is copied field by field into a Profile before being
                            // stored.
                            for (int i = 0; i < contacts.size(); i++) {
                                Profile profile = new Profile();
                                profile.profileId = contacts.get(i).getUserId();
                                profile.name = contacts.get(i).getName();
                                profile.age = contacts.get(i).getAge();
                                profile.gender = contacts.get(i).getGender();
                                profile.location = contacts.get(i).getLocation();
                                profile.image = contacts.get(i).getProfilePic();
                                profile.fcmToken = contacts.get(i).getFcmToken();
                                profile.onlineStatus = contacts.get(i).getOnlineStatus();
                                profile.status = contacts.get(i).getStatus();
                                profile.interested = contacts.get(i).getInterested();

                                dbHandler.addToContact(LoginActivity.this, profile, false);
                            }

                            // The progress dialog is dismissed only after every database write has
                            // run.
                            hideProgressDialog();
                            // An updateApp of 0 lets the user continue; any other value shows the
                            // update dialog and stays on this screen. A userStatus of 0 routes to
                            // OTP verification, and any other value routes to MainActivity.
                            if (updateApp == 0) {
                                if (response.body().getUserStatus() == 0) {
                                    Intent intent = new Intent(LoginActivity.this.getBaseContext(), OTPVerificationActivity.class);
                                    startActivity(intent);
                                }else {
                                    Intent intent = new Intent(LoginActivity.this.getBaseContext(), MainActivity.class);
                                    startActivity(intent);
                                }
                                onBackPressed();
                            }else {
                                updateApp();
                            }
                        } else if (response.body().getStatus().equalsIgnoreCase("email not exist")) {
                            // Each non-success status dismisses the progress dialog before showing
                            // its alert, so the two dialogs never overlap.
                            hideProgressDialog();
                            alertDialog(getString(R.string.alert_email_not_exist));
                        }else if (response.body().getStatus().equalsIgnoreCase("invalid password")) {
                            hideProgressDialog();
                            alertDialog(getString(R.string.error_credentials));
                        } else {
                            hideProgressDialog();
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    }else {
                        hideProgressDialog();
                        // The progress dialog is dismissed here too, so the non-2xx path does not
                        // leave it open.
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }

                }

                @Override
                public void onFailure(Call<ResponseBodyAccountInfo> call, Throwable t) {
                    // Reached on network errors or when the response cannot be converted; both are
                    // reported as no internet.
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    private void showProgressDialog(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog, not a view group, becomes its container.
        View view = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(view);

        // Kept in the field so hideProgressDialog can reach it; it is non-cancelable so the user
        // cannot dismiss it while the request is pending.
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog(){
        dialog.dismiss();
    }

    private void alertDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        // Non-cancelable, so only the OK button closes the alert.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void updateApp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(getString(R.string.update))
                .setMessage(String.format(getString(R.string.update_app), getString(R.string.app_name), getString(R.string.app_name)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Opens the store page built from the MARKET_PLACE prefix plus this
                        // package name, then finishes the screen so login cannot continue on the
                        // old build.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.MARKET_PLACE + getPackageName()));
                        startActivity(intent);
                        finish();
                    }
                });
        builder.show();
    }
}
