/*
 * Lets a user confirm an account with a one-time code or ask for a new one, using the signed-in
 * user held in the static User fields. onCreate wires the verify button to submit and the resend
 * link to resend. Each of these checks connectivity, shows a blocking progress dialog and posts
 * multipart form fields through the Retrofit ApiInterface. Its callback then dismisses the dialog
 * and turns the status string into the next step. A success on verify opens MyGalleryActivity and
 * closes this screen, while an unknown email on resend sends the user back to LoginActivity.
 */
package com.miderix.vmates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccount;
import com.miderix.vmates.Utilities.ConnectionDetector;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OTPVerificationActivity extends AppCompatActivity {

    private EditText editTextOTP;
    private TextView textViewResendOTP;
    private Button buttonVerify;

    /**
     * Holds the dialog from the latest showProgressDialog call; hideProgressDialog dismisses it,
     * so each hide has to follow a show.
     */
    private Dialog dialog;
    /**
     * Retrofit proxy built once in onCreate and shared by submit and resend.
     */
    private ApiInterface apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverification);

        // An empty userId means there is no account to verify, so the screen is left through
        // onBackPressed, which also finishes it.
        if (User.userId.length() == 0)
            onBackPressed();

        apiService = ApiClient.getClient().create(ApiInterface.class);

        editTextOTP = findViewById(R.id.editTextOTP);
        textViewResendOTP = findViewById(R.id.textViewResendOTP);
        buttonVerify = findViewById(R.id.buttonVerify);

        buttonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code is caught here before any request; passing true makes tapping OK
                // put focus back in the code field.
                if (editTextOTP.getText().toString().length() < 1) {
                    alertDialog(getString(R.string.alert_opt), true);
                } else {
                    submit();
                }
            }
        });

        textViewResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resend();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Calling finish after the default back handling closes the screen; the success path and
        // alertDialogFinish both rely on this to leave.
        super.onBackPressed();
        finish();
    }

    private void submit() {
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();
            // Fields go as multipart text parts keyed by name; the code is sent exactly as typed,
            // with no trimming, and fcmToken comes from AppConfig.token.
            Map<String, RequestBody> param = new HashMap<>();
            param.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            param.put("email", RequestBody.create(MultipartBody.FORM, User.email));
            param.put("name", RequestBody.create(MultipartBody.FORM, User.name));
            param.put("otp", RequestBody.create(MultipartBody.FORM, editTextOTP.getText().toString()));
            param.put("fcmToken", RequestBody.create(MultipartBody.FORM, AppConfig.token));

            Call<ResponseBodyAccount> call = apiService.OTPVerification(param);
            call.enqueue(new Callback<ResponseBodyAccount>() {
                @Override
                public void onResponse(Call<ResponseBodyAccount> call, Response<ResponseBodyAccount> response) {
                    // Only an HTTP success reads the body; statuses are matched
                    // case-insensitively, so "Success" and "SUCCESS" count as well.
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // The gallery is started before this screen finishes, so after a
                            // correct code the user lands in the gallery and back does not return
                            // here.
                            startActivity(new Intent(getBaseContext(), MyGalleryActivity.class));
                            onBackPressed();
                        } else if (response.body().getStatus().equalsIgnoreCase("invalid otp")) {
                            // A wrong code keeps the user on this screen with focus back in the
                            // field to retype it.
                            alertDialog(getString(R.string.error_opt), true);
                        } else
                            alertDialog(getString(R.string.alert_somthing_went_wrong), false);
                    } else {
                        // A non-2xx reply is reported as server maintenance, separately from the
                        // network failure handled in onFailure.
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyAccount> call, Throwable t) {
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable), false);
                }
            });
        } else
            alertDialog(getString(R.string.alert_internet_not_avialable), false);
    }

    private void resend() {
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();
            // Same identity fields as submit but without otp or fcmToken.
            Map<String, RequestBody> param = new HashMap<>();
            param.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            param.put("email", RequestBody.create(MultipartBody.FORM, User.email));
            param.put("name", RequestBody.create(MultipartBody.FORM, User.name));

            Call<ResponseBodyAccount> call = apiService.resendOTP(param);
            call.enqueue(new Callback<ResponseBodyAccount>() {
                @Override
                public void onResponse(Call<ResponseBodyAccount> call, Response<ResponseBodyAccount> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // The user stays on this screen to type the new code, so the plain
                            // alert is used without refocusing.
                            alertDialog(getString(R.string.otp_sent_to_registered_email), false);
                        } else if (response.body().getStatus().equalsIgnoreCase("email not exist")) {
                            // An unknown email means the account cannot be verified here, so this
                            // alert closes the screen and opens login.
                            alertDialogFinish(getString(R.string.alert_email_not_exist));
                        } else
                            alertDialog(getString(R.string.alert_somthing_went_wrong), false);
                    } else {
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyAccount> call, Throwable t) {
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable), false);
                }
            });
        } else
            alertDialog(getString(R.string.alert_internet_not_avialable), false);
    }

    /**
     * Builds a fresh dialog on each call and stores it in dialog, replacing any earlier reference.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(layout);
        dialog = builder.create();
        // Not cancellable, so back cannot dismiss it while a request is running; only
        // hideProgressDialog closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    /**
     * Shows a one-button message; request true returns focus to the code field after OK and is
     * used for input errors, false for status and network messages.
     */
    private void alertDialog(String alert, boolean request) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(alert);
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (request)
                            editTextOTP.requestFocus();
                    }
                });

        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }

    private void alertDialogFinish(String alert) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(alert);
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Order matters here: onBackPressed finishes this activity first, then
                        // LoginActivity is opened from the base context.
                        onBackPressed();
                        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                });

        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }
}
