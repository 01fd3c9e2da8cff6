package com.miderix.vmates.Retrofit;

/**
 * Reply of signUp, OTPVerification, resendOTP, resetPassword and updateUser.
 */
public class ResponseBodyAccount {
    private String status = "";
    private String userId = "";

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
