/*
 * Declares the Retrofit endpoints of the app's server. Each method maps to one PHP script path and
 * returns a Call, and no request is sent until the caller executes or enqueues that Call.
 * Read-only lookups are GET requests whose arguments become query parameters. Every state change
 * is a multipart POST whose map keys become part names, so the caller decides which fields are
 * sent, as MyFirebaseInstanceIDService does with userId and fcmToken. Paths are relative and
 * resolve against the base URL of the Retrofit instance that creates the proxy.
 */
package com.miderix.vmates.Retrofit;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ApiInterface {
    @GET("myCoins.php")
    Call<MyCoins> myCoins(
            @Query(value = "userId") String userId,
            @Query("timestamp") String timestamp
    );

    @GET("myPackage.php")
    Call<MyPackage> myPackage(
            @Query(value = "userId") String userId,
            @Query("timestamp") String timestamp
    );

    /**
     * currencyCode and type are passed through unchanged, and Retrofit leaves a null query
     * argument out of the URL.
     */
    @GET("getPackages.php")
    Call<Packages> getPackages(
            @Query(value = "currencyCode") String currencyCode,
            @Query(value = "type") String type,
            @Query("timestamp") String timestamp
    );

    @GET("profileInfo.php")
    Call<ProfileInfo> profileInfo(
            @Query(value = "userId") String userId,
            @Query("timestamp") String timestamp
    );

    /**
     * limit and step are ints that Retrofit turns into decimal strings in the query. Latitude and
     * longitude travel as strings, so the caller formats the coordinates.
     */
    @GET("profiles.php")
    Call<Profiles> profiles(
            @Query(value = "userId") String userId,
            @Query(value = "gender") String gender,
            @Query(value = "latitude") String latitude,
            @Query(value = "longitude") String longitude,
            @Query(value = "limit") int limit,
            @Query(value = "step") int step,
            @Query("timestamp") String timestamp
    );

    /**
     * Unlike the other POSTs, the reply is parsed as MyCoins, the same type that myCoins returns.
     */
    @Multipart
    @POST("updateCoins.php")
    Call<MyCoins> updateCoins(
        @PartMap() Map<String, RequestBody> partMap
    );

    /**
     * login alone returns ResponseBodyAccountInfo. signUp, OTPVerification, resendOTP,
     * resetPassword and updateUser share ResponseBodyAccount, and every other write except
     * addOrder returns ResponseBodyStatus.
     */
    @Multipart
    @POST("login.php")
    Call<ResponseBodyAccountInfo> login(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("signUp.php")
    Call<ResponseBodyAccount> signUp(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("OTPVerification.php")
    Call<ResponseBodyAccount> OTPVerification(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("resendOTP.php")
    Call<ResponseBodyAccount> resendOTP(
            @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("changePassword.php")
    Call<ResponseBodyStatus> changePassword(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("resetPassword.php")
    Call<ResponseBodyAccount> resetPassword(
            @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("addOrder.php")
    Call<ResponseBodyOrder> addOrder(
            @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("updateUser.php")
    Call<ResponseBodyAccount> updateUser(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("block.php")
    Call<ResponseBodyStatus> block(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("deleteProfile.php")
    Call<ResponseBodyStatus> deleteProfile(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("addToContact.php")
    Call<ResponseBodyStatus> addToContact(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("removeFromContact.php")
    Call<ResponseBodyStatus> removeFromContact(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("removeImage.php")
    Call<ResponseBodyStatus> removeImage(
        @PartMap() Map<String, RequestBody> partMap
    );

    /**
     * Called from MyFirebaseInstanceIDService with userId and fcmToken parts whenever a device
     * token reaches the app.
     */
    @Multipart
    @POST("updateFirebaseToken.php")
    Call<ResponseBodyStatus> updateFirebaseToken(
        @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("blockOrUnblock.php")
    Call<ResponseBodyStatus> blockOrUnblock(
            @PartMap() Map<String, RequestBody> partMap
    );

    @Multipart
    @POST("saveMessage.php")
    Call<ResponseBodyStatus> saveMessage(
            @PartMap() Map<String, RequestBody> partMap
    );
}
