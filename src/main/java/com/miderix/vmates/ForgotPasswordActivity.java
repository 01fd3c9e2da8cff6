/*
 * Asks the server to send a new password to an entered email address. The reset button checks the
 * address against Patterns.EMAIL_ADDRESS and then calls reset. When online, reset shows a progress
 * dialog and posts the email as a form part through resetPassword. The reply status chooses the
 * dialog: success, unknown email, or a generic error. The pending call is kept so onDestroy can
 * cancel it, and onFailure returns early for a cancelled call.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyAccount;
import com.miderix.vmates.Utilities.ConnectionDetector;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends AppCompatActivity {
    private EditText editTextEmail;
    private Button buttonReset, buttonLogin;
    private ApiInterface apiService;
    private Dialog dialog;
    /**
     * The latest reset request, kept so onDestroy can cancel it. It is null until the first reset.
     */
    private Call<ResponseBodyAccount> call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        apiService = ApiClient.getClient().create(ApiInterface.class);

        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        buttonReset = (Button) findViewById(R.id.buttonReset);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty or not shaped like an email address shows the email error and
                // sends no request.
                if (!Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText()).matches()) {
                    alertDialog(getString(R.string.error_email), false);
                } else {
                    reset();
                }
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The login button only leaves this screen, through the same back path that
               // finishes it.
               onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A reset still pending is cancelled, so its answer comes to no dialog of a gone screen.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void reset() {
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();
            HashMap<String, RequestBody> params = new HashMap<>();
            params.put("email", RequestBody.create(MultipartBody.FORM, editTextEmail.getText().toString()));
            call = apiService.resetPassword(params);
            call.enqueue(new Callback<ResponseBodyAccount>() {
                @Override
                public void onResponse(Call<ResponseBodyAccount> call, Response<ResponseBodyAccount> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        // "success" shows a dialog that leaves the screen on OK. "email not
                        // exist", ignoring case, shows an alert that moves focus back to the email
                        // field. Any other status shows the generic error.
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            alertDialogFinish(getString(R.string.new_password_sent_to_registered_email));
                        } else if (response.body().getStatus().equalsIgnoreCase("email not exist")) {
                            alertDialog(getString(R.string.alert_email_not_exist), true);
                        } else {
                            alertDialog(getString(R.string.alert_somthing_went_wrong), false);
                        }
                    } else {
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyAccount> call, Throwable t) {
                    // A cancelled call means the screen is being destroyed. Returning here also
                    // skips hideProgressDialog and any new dialog.
                    if (call.isCanceled()) {
                        return;
                    }
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable), false);
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable), false);
        }
    }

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
     * When resetFocus is true, OK moves focus back to the email field so the address can be
     * corrected.
     */
    private void alertDialog(String message, final boolean resetFocus) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (resetFocus) {
                            editTextEmail.requestFocus();
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * OK goes through onBackPressed, which also finishes the screen.
     */
    private void alertDialogFinish(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        onBackPressed();
                    }
                });
        alertDialog.show();
    }
}
