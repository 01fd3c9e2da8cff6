/*
 * Launch screen that starts the ad and analytics SDKs, reads any push-notification extras, and
 * signs the stored user back in. onCreate prepares the database, API client and FCM token. It
 * calls login() only when a saved email exists; otherwise it opens LoginActivity. On a success
 * status, login() copies the account into the static User fields and the local database, then
 * routes to OTP verification, the main page or an update prompt. HTTP errors and transport
 * failures fall back to offline(), which rebuilds User from the local row; loadMainPage() then
 * forwards any notification to the matching screen.
 */
package com.miderix.vmates;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccountInfo;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FullscreenActivity extends AppCompatActivity {

    /**
     * Placeholder animation that runs while the login request is in flight; it is started in
     * onResume and stopped in onPause.
     */
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Credentials read from the local user row. Both stay "" when no row exists, which makes
     * onCreate open LoginActivity instead of calling login().
     */
    private String userEmail="", userPassword="";
    /**
     * Push "Type" extra. It stays "" when the activity starts without extras, so loadMainPage
     * opens only MainActivity.
     */
    private String notificationType="";
    /**
     * Filled only for LIKE, HEART and VIDEO_CALL_START_REQUEST notifications, and later passed
     * field by field to ProfileActivity.
     */
    private Profile notificationProfile;
    private DBHandler dbHandler;
    private ApiInterface apiService;
    private DataProcessor dataProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with strings from the chosen
        // locale.
        LanguageActivity.applyLocale(this);
        setContentView(R.layout.activity_fullscreen);

        AudienceNetworkAds.initialize(this);
        AppLovinSdk.initializeSdk(FullscreenActivity.this);
        AppLovinPrivacySettings.setHasUserConsent(true,FullscreenActivity.this);
        AppLovinSdkSettings settings = new AppLovinSdkSettings(FullscreenActivity.this);
        // A separate SDK instance is built from the app's own key string with fresh settings, and
        // it is initialised on the next line.
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(getString(R.string.applovin_sdk_key),settings, FullscreenActivity.this);
        appLovinSdk.initializeSdk();
        MobileAds.initialize(FullscreenActivity.this);

        if(AppConfig.BUILD_TYPE.equals("release")){
            FirebaseAnalytics.getInstance(FullscreenActivity.this);
        }else {
            FirebaseAnalytics.getInstance(FullscreenActivity.this);
        }
        // Missing extras, or a "Type" that Bundle.getString returns as null, throw here and are
        // ignored; in those cases notificationProfile stays null.
        try{
            notificationType=getIntent().getExtras().getString("Type");
            if(notificationType.equalsIgnoreCase(AppConfig.LIKE) || notificationType.equalsIgnoreCase(AppConfig.HEART) || notificationType.equalsIgnoreCase(AppConfig.VIDEO_CALL_START_REQUEST)){
                notificationProfile=new Profile();
                notificationProfile.profileId=getIntent().getExtras().getString("profileId");
                notificationProfile.name=getIntent().getExtras().getString("name");
                notificationProfile.age=getIntent().getExtras().getString("age");
                notificationProfile.gender=getIntent().getExtras().getString("gender");
                notificationProfile.location=getIntent().getExtras().getString("location");
                notificationProfile.image=getIntent().getExtras().getString("image");
                notificationProfile.fcmToken=getIntent().getExtras().getString("fcmToken");
                notificationProfile.onlineStatus=getIntent().getExtras().getString("onlineStatus");
            }
        }catch (Exception e){

        }

        shimmerFrameLayout=(ShimmerFrameLayout)findViewById(R.id.shimmerFrameLayout);
        AppConfig.session=getPackageName();
        // These dependencies must exist before login() runs, both at the end of onCreate and from
        // the retry dialog.
        apiService = ApiClient.getClient().create(ApiInterface.class);
        dataProcessor=new DataProcessor(getApplicationContext());
        dbHandler=new DBHandler(this);
        dbHandler.onUpgrade();

        // A fresh token overwrites the stored one. When none is available yet, the previously
        // stored value is used for AppConfig.token and the login request, or "" if nothing was
        // ever stored.
        String FCMToken= FirebaseInstanceId.getInstance().getToken();
        if(FCMToken!=null){
            dataProcessor.setString(dataProcessor.FCMDeviceToken,FCMToken);
        }
        AppConfig.token=dataProcessor.getString(dataProcessor.FCMDeviceToken,"");

        UserData userData=dbHandler.getUserData();
        // If no user row is stored, the field access throws and both credentials keep their ""
        // defaults.
        try{
            userEmail=userData.email;
            userPassword=userData.password;
        }catch (Exception e){

        }
        dbHandler.deleteFromNotification();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A non-empty saved email is the only sign of an earlier sign-in; without one the user has
        // to log in manually.
        if(userEmail.length()>0){
            login();
        }else {
            startActivity(new Intent(getBaseContext(), LoginActivity.class));
            finish();
        }

    }

    @Override
    protected void onPause() {
        try {
            // The try keeps a null shimmer view from interrupting the pause callback.
            shimmerFrameLayout.stopShimmer();
        }catch (Exception e){

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            shimmerFrameLayout.startShimmer();
        }catch (Exception e){

        }
    }

    /**
     * Sends the saved email, password and FCM token as multipart form parts. The callback drives
     * all further navigation, and every branch closes this activity except the dialogs; the retry
     * dialog calls login() again.
     */
    private void login() {
        // Without connectivity no request is made, and the user is offered a retry instead.
        if (ConnectionDetector.isOnline(FullscreenActivity.this)) {
            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("email", RequestBody.create(MultipartBody.FORM, userEmail));
            map.put("password", RequestBody.create(MultipartBody.FORM, userPassword));
            map.put("fcmToken", RequestBody.create(MultipartBody.FORM, AppConfig.token));
            Call<ResponseBodyAccountInfo> call = apiService.login(map);
            call.enqueue(new Callback<ResponseBodyAccountInfo>() {
                @Override
                public void onResponse(Call<ResponseBodyAccountInfo> call, Response<ResponseBodyAccountInfo> response) {
                    // A non-2xx HTTP response is handled like a transport failure, so the app
                    // carries on with the cached account.
                    if(response.isSuccessful()){
                        if(response.body().getStatus().equalsIgnoreCase("success")) {
                            // Read first because, once the account is saved, it decides whether
                            // the user goes on or is asked to update.
                            int updateApp=response.body().getUpdateApp();
                            // The static User fields hold the session that other screens read.
                            // They are set before the local row, so userData mirrors them.
                            User.userId=response.body().getUserId();
                            User.name=response.body().getName();
                            User.email=userEmail;
                            User.countryCode=response.body().getCountryCode();
                            User.mobile=response.body().getMobile();
                            User.password=userPassword;
                            User.profilePic=response.body().getProfilePic();
                            User.gender=response.body().getGender();
                            User.dob=response.body().getDob();
                            User.latitude=response.body().getLatitude();
                            User.longitude=response.body().getLongitude();
                            User.city=response.body().getCity();
                            User.country=response.body().getCountry();
                            User.about=response.body().getAbout();
                            User.lifeStyle=response.body().getLifeStyle();
                            User.hobbies=response.body().getHobbies();
                            User.featured=response.body().getFeatured();
                            User.coins = response.body().getCoins();

                            UserData userData=new UserData();
                            userData.userId=User.userId;
                            userData.name=User.name;
                            userData.email=User.email;
                            userData.countryCode=User.countryCode;
                            userData.mobile=User.mobile;
                            userData.password=User.password;
                            userData.profilePic=User.profilePic;
                            userData.gender=User.gender;
                            userData.dob=User.dob;
                            userData.latitude=User.latitude;
                            userData.longitude=User.longitude;
                            userData.city=User.city;
                            userData.country=User.country;
                            userData.about=User.about;
                            userData.lifeStyle=User.lifeStyle;
                            userData.hobbies=User.hobbies;
                            // The stored row always starts as offline and carries this device's
                            // current token.
                            userData.onlineStatus=AppConfig.STATUS_OFFLINE;
                            userData.fcmToken=AppConfig.token;

                            dbHandler.insertUser(userData);

                            // Every returned image URL is added to the local image store.
                            ArrayList<ResponseBodyAccountInfo.Image> images=response.body().getImages();
                            for(int n=0; n<images.size(); n++) {
                                dbHandler.addImage(images.get(n).getUrl());
                            }

                            ArrayList<ResponseBodyAccountInfo.Contact> users=response.body().getContacts();
                            // Each server contact is mapped field by field into a Profile and
                            // stored through addToContact.
                            for(int n=0; n<users.size(); n++){
                                Profile profile=new Profile();
                                profile.profileId=users.get(n).getUserId();
                                profile.name=users.get(n).getName();
                                profile.age=users.get(n).getAge();
                                profile.gender=users.get(n).getGender();
                                profile.location=users.get(n).getLocation();
                                profile.image=users.get(n).getProfilePic();
                                profile.fcmToken=users.get(n).getFcmToken();
                                profile.onlineStatus=users.get(n).getOnlineStatus();
                                profile.status=users.get(n).getStatus();
                                profile.interested=users.get(n).getInterested();
                                dbHandler.addToContact(FullscreenActivity.this, profile, false);
                            }

                            // An updateApp of 0 means no update is needed. For example, updateApp
                            // 0 with userStatus 0 opens OTPVerificationActivity, and updateApp 0
                            // with userStatus 1 opens the main page. Any other updateApp value
                            // shows the blocking update dialog and leaves this screen open.
                            if(updateApp==0){
                                if(response.body().getUserStatus() == 0){
                                    Intent intent=new Intent(getBaseContext(), OTPVerificationActivity.class);
                                    startActivity(intent);
                                }else {
                                    loadMainPage();
                                }
                                finish();
                            }else {
                                updateApp();
                            }

                        }else if(response.body().getStatus().equalsIgnoreCase("email not exist")){
                            // Both credential errors send the user back to manual login, because
                            // the saved credentials no longer work.
                            Intent intent=new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }else if(response.body().getStatus().equalsIgnoreCase("invalid password")){
                            Intent intent=new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }else {
                            // Unrecognised status strings offer a retry of the same request.
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    }else {
                        offline();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBodyAccountInfo> call, Throwable t) {
                    // Transport failures, such as a timeout or no route to the server, also fall
                    // back to the cached account.
                    offline();
                }
            });
        }else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way on is the retry button, which repeats
     * login() with the same saved credentials.
     */
    private void alertDialog(String message){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                login();
                            }
                        });
        alertDialogBuilder.show();
    }

    /**
     * Blocks startup until the button is tapped. The button opens the store page built from
     * AppConfig.MARKET_PLACE plus this package name, then closes the launch screen. The app name
     * fills both placeholders of the message format.
     */
    private void updateApp(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(getString(R.string.update))
                .setMessage(String.format(getString(R.string.update_app), getString(R.string.app_name), getString(R.string.app_name)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.MARKET_PLACE + getPackageName()));
                                startActivity(intent);
                                finish();
                            }
                        });
        alertDialogBuilder.show();
    }

    /**
     * Restores the session from the local user row so the main page still opens without a server
     * answer. Featured and coins come only from the server, so they are reset to 0 here.
     */
    private void offline(){
        UserData userData=dbHandler.getUserData();
        User.userId=userData.userId;
        User.name=userData.name;
        User.email=userData.email;
        User.countryCode=userData.countryCode;
        User.mobile=userData.mobile;
        User.password=userData.password;
        User.profilePic=userData.profilePic;
        User.gender=userData.gender;
        User.dob=userData.dob;
        User.latitude=userData.latitude;
        User.longitude=userData.longitude;
        User.city=userData.city;
        User.country=userData.country;
        User.about=userData.about;
        User.lifeStyle=userData.lifeStyle;
        User.hobbies=userData.hobbies;
        User.featured=0;
        User.coins = 0L;

        loadMainPage();
        finish();
    }

    /**
     * MainActivity starts first so that a chat list or profile screen opened for a notification
     * sits above it, and Back returns to the main page.
     */
    private void loadMainPage(){
        Intent intent=new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        // If notificationType is null because the intent's extras had no "Type", the comparison
        // throws, and the catch leaves only MainActivity open.
        try {
            if (notificationType.equalsIgnoreCase(AppConfig.MESSAGE)) {
                Intent msgIntent = new Intent(getBaseContext(), ChatListActivity.class);
                startActivity(msgIntent);
            } else if (notificationType.equalsIgnoreCase(AppConfig.LIKE) || notificationType.equalsIgnoreCase(AppConfig.HEART) || notificationType.equalsIgnoreCase(AppConfig.VIDEO_CALL_START_REQUEST)) {
                Intent profileIntent = new Intent(getBaseContext(), ProfileActivity.class);
                profileIntent.putExtra("profileId", notificationProfile.profileId);
                profileIntent.putExtra("name", notificationProfile.name);
                profileIntent.putExtra("age", notificationProfile.age);
                profileIntent.putExtra("gender", notificationProfile.gender);
                profileIntent.putExtra("location", notificationProfile.location);
                profileIntent.putExtra("image", notificationProfile.image);
                profileIntent.putExtra("fcmToken", notificationProfile.fcmToken);
                profileIntent.putExtra("onlineStatus", notificationProfile.onlineStatus);
                startActivity(profileIntent);
            }
        }catch (Exception e){

        }
    }

}
