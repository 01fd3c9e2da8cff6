/*
 * Changes the account password. Both fields are first checked on the device, then the user id, the
 * old password and the new one are posted as multipart form fields. A progress dialog covers the
 * request. It is kept in the dialog field between showProgressDialog and hideProgressDialog, so
 * hide has to follow a show. On a "success" status the local database copy and the static
 * User.password are updated and the screen closes. An "invalid password" status marks the
 * current-password field, and every other outcome opens an alert.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Logs;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {
    private static String TAG = ChangePasswordActivity.class.getSimpleName();

    /**
     * Built once in onCreate from ApiClient's shared client and used for the one request this
     * screen sends.
     */
    private ApiInterface apiService;
    private DBHandler dbHandler;
    /**
     * Set by showProgressDialog and dismissed by hideProgressDialog; hide dereferences it, so it
     * must only run after a show.
     */
    private Dialog dialog;

    private TextInputLayout textInputLayoutCurrentPassword, textInputLayoutNewPassword;
    private EditText editTextCurrentPassword, editTextNewPassword;
    private Button buttonChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);

        textInputLayoutCurrentPassword = (TextInputLayout) findViewById(R.id.textInputLayoutCurrentPassword);
        textInputLayoutNewPassword = (TextInputLayout) findViewById(R.id.textInputLayoutNewPassword);
        editTextCurrentPassword = (EditText) findViewById(R.id.editTextCurrentPassword);
        editTextNewPassword = (EditText) findViewById(R.id.editTextNewPassword);
        buttonChangePassword = (Button) findViewById(R.id.buttonChangePassword);

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from an earlier attempt are cleared first, so only the field that fails
                // now shows a message.
                textInputLayoutCurrentPassword.setError(null);
                textInputLayoutNewPassword.setError(null);

                // Both passwords need at least 4 characters, and the current one is checked first.
                // For example, a 3-character current password is marked and the new one is not
                // checked at all.
                if (editTextCurrentPassword.getText().length() < 4) {
                    textInputLayoutCurrentPassword.setError(getString(R.string.error_password));
                } else if (editTextNewPassword.getText().length() < 4) {
                    textInputLayoutNewPassword.setError(getString(R.string.error_password));
                } else {
                    // The request only starts once both length checks pass.
                    changePassword();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // True is returned for every item, so all menu events count as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void changePassword() {
        // The connection is checked before the dialog opens, so the offline path shows only the
        // alert.
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();

            // The new password is captured once, so the callback stores exactly what was sent even
            // if the field changes while the request runs.
            final String newPassword = editTextNewPassword.getText().toString();
            HashMap<String, RequestBody> data = new HashMap<>();
            // Each value is sent as a plain form part; the id comes from the static User.userId.
            data.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            data.put("oldPassword", RequestBody.create(MultipartBody.FORM, editTextCurrentPassword.getText().toString()));
            data.put("newPassword", RequestBody.create(MultipartBody.FORM, newPassword));

            apiService.changePassword(data).enqueue(new Callback<ResponseBodyStatus>() {
                @Override
                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                    // The dialog is dismissed before any branch runs, so no outcome leaves it on
                    // screen.
                    hideProgressDialog();
                    if (response.isSuccessful()) {
                        Logs.d(TAG, response.body().getStatus());
                        // The status is compared ignoring case, so "Success" or "SUCCESS" also
                        // count.
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // The local row and the in-memory copy change only after the server
                            // confirms, so they stay in step with the server.
                            dbHandler.changePassword(User.userId, newPassword);
                            User.password = newPassword;
                            Toast.makeText(getApplicationContext(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (response.body().getStatus().equalsIgnoreCase("invalid password")) {
                            textInputLayoutCurrentPassword.setError(getString(R.string.error_current_password));
                        } else {
                            // Any status other than the two known ones gets the generic alert.
                            alertDialog(getString(R.string.alert_somthing_went_wrong));
                        }
                    } else {
                        // A non-2xx response gets the maintenance alert, not the field error.
                        alertDialog(getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                    hideProgressDialog();
                    // onFailure means no response arrived, for example a network error, so it
                    // reuses the offline message.
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            alertDialog(getString(R.string.alert_internet_not_avialable));
        }
    }

    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(view);

        dialog = builder.create();
        // Not cancelable, so the user cannot close it while the request runs; only
        // hideProgressDialog closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    /**
     * Shows a message with one OK button; it is not cancelable, so only the button closes it.
     */
    private void alertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
}
