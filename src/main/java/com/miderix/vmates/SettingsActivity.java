/*
 * Runs the settings screen. Most rows just open other screens, while logout and account deletion
 * each pass through a confirm dialog, a server request, a chain of batched push messages to every
 * stored contact and only then a local wipe. Both flows share one progress dialog field, the
 * database handler and preferences. After the server answers successfully, the user is marked
 * logged out in the database, then notifyLogoutToAll runs when contacts exist, or local state is
 * cleared at once. Each outcome ends in alertDialog, which on success opens the login screen,
 * broadcasts the logout action and finishes this activity.
 */
package com.miderix.vmates;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Class.User;
import com.miderix.vmates.Class.UserData;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;
import com.miderix.vmates.Utilities.HttpConnection;
import com.miderix.vmates.Utilities.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SettingsActivity extends AppCompatActivity {
	private DBHandler dbHandler;
	private DataProcessor dataProcessor;
	private ApiInterface apiService;
	private Dialog dialog;
	/**
	 * Only used to stamp packet ids in notifyLogoutToAll, where it is called from the background
	 * task.
	 */
	private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		// The logout and delete requests below build their own ApiInterface from ApiClient rather
		// than using this field.
		apiService = ApiClient.getClient().create(ApiInterface.class);
		dbHandler = new DBHandler(this);
		dataProcessor = new DataProcessor(this);

		TextView textViewNotification = (TextView) findViewById(R.id.textViewNotification);
		TextView textViewLanguage = (TextView) findViewById(R.id.textViewLanguage);
		TextView textViewPrivacySecurity = (TextView) findViewById(R.id.textViewPrivacySecurity);
		TextView textViewChangePassword = (TextView) findViewById(R.id.textViewChangePassword);
		TextView textViewDeleteAccount = (TextView) findViewById(R.id.textViewDeleteAccount);
		TextView textViewLogout = (TextView) findViewById(R.id.textViewLogout);
		TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo);

		textViewNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), NotificationSettingsActivity.class);
				startActivity(intent);
			}
		});

		textViewLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), LanguageActivity.class);
				startActivity(intent);
			}
		});

		textViewPrivacySecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), PrivacyActivity.class);
				startActivity(intent);
			}
		});

		textViewChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), ChangePasswordActivity.class);
				startActivity(intent);
			}
		});

		textViewDeleteAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				delete();
			}
		});

		textViewLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				logout();
			}
		});

		textViewInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), AboutAppActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so each menu selection counts as handled; only home
		// triggers an action.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Closes this screen after the default back handling.
		super.onBackPressed();
		finish();
	}

	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.do_you_want_to_logout))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						// Runs only after the user confirms; the dialog cannot be dismissed by
						// touching outside because it is not cancelable.
						logoutFromServer();
					}
				})
			.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void logoutFromServer() {
		// When offline, no request is made and no progress dialog is shown; only the alert
		// appears.
		if (ConnectionDetector.isOnline(this)) {
			showProgressDialog();

			HashMap<String, RequestBody> map = new HashMap<>();
			map.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
			// Sends an empty fcmToken for this userId; only a successful reply lets logout go on.
			map.put("fcmToken", RequestBody.create(MultipartBody.FORM, ""));

			retrofit2.Call<ResponseBodyStatus> call = ApiClient.getClient().create(ApiInterface.class).updateFirebaseToken(map);
			call.enqueue(new retrofit2.Callback<ResponseBodyStatus>() {
				@Override
				public void onResponse(retrofit2.Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
					// Dismissed first because show and hide share one dialog field, and a second
					// progress dialog may be shown just below.
					hideProgressDialog();
					if (response.isSuccessful()) {
						// Marks the user logged out locally before contacts are notified, so this
						// holds even if the notify chain later fails.
						dbHandler.updateUserLogout(SettingsActivity.this, User.userId);

						int count = dbHandler.getContactCount();
						if (count > 0) {
							// This progress dialog stays up across every batch and is dismissed
							// only by the final branch of notifyLogoutToAll.
							showProgressDialog();
							notifyLogoutToAll(SettingsActivity.this, 0, count, AppConfig.FCM_LIMIT_PER_HIT, "LOGOUT");
						} else {
							// With no contacts to notify, clears state immediately, in the same
							// order as the end of notifyLogoutToAll.
							User.logout();
							dbHandler.deleteUser(SettingsActivity.this);
							dataProcessor.clearAllPrefs();

							alertDialog(getString(R.string.logout_success), true);
						}
					} else {
						// The server answered, but not with a success status.
						alertDialog(getString(R.string.alert_server_maintenance), false);
					}
				}

				@Override
				public void onFailure(retrofit2.Call<ResponseBodyStatus> call, Throwable t) {
					hideProgressDialog();
					// Any transport failure is reported as missing internet.
					alertDialog(getString(R.string.alert_internet_not_avialable), false);
				}
			});
		} else {
			alertDialog(getString(R.string.alert_internet_not_avialable), false);
		}
	}

	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_profile))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						deleteProfile();
					}
				})
			.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void deleteProfile() {
		if (ConnectionDetector.isOnline(this)) {
			showProgressDialog();

			// Collects every stored image plus the profile picture into one JSON array string. For
			// example, two stored images give a three-element array.
			ArrayList<String> image = dbHandler.getImages();
			image.add(User.profilePic);

			Type type = new TypeToken<ArrayList<String>>() {
			}.getType();
			String images = new Gson().toJson(image, type);

			HashMap<String, RequestBody> map = new HashMap<>();
			map.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
			map.put("images", RequestBody.create(MultipartBody.FORM, images));

			retrofit2.Call<ResponseBodyStatus> call = ApiClient.getClient().create(ApiInterface.class).deleteProfile(map);
			call.enqueue(new retrofit2.Callback<ResponseBodyStatus>() {
				@Override
				public void onResponse(retrofit2.Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
					hideProgressDialog();

					if (response.isSuccessful()) {
						dbHandler.updateUserLogout(SettingsActivity.this, User.userId);

						int count = dbHandler.getContactCount();
						if (count > 0) {
							showProgressDialog();
							// "DELETE" makes the end of the chain show the deletion message
							// instead of the logout one.
							notifyLogoutToAll(SettingsActivity.this, 0, count, AppConfig.FCM_LIMIT_PER_HIT, "DELETE");
						} else {
							User.logout();
							dbHandler.deleteUser(SettingsActivity.this);
							dataProcessor.clearAllPrefs();

							alertDialog(getString(R.string.profile_deleted_sccessfully), true);
						}
					} else {
						alertDialog(getString(R.string.alert_server_maintenance), false);
					}
				}

				@Override
				public void onFailure(retrofit2.Call<ResponseBodyStatus> call, Throwable t) {
					hideProgressDialog();
					alertDialog(getString(R.string.alert_internet_not_avialable), false);
				}
			});
		} else {
			alertDialog(getString(R.string.alert_internet_not_avialable), false);
		}
	}

	/**
	 * Each call replaces the dialog field, so each show must be matched by one hide before the
	 * next show; otherwise the earlier dialog stays on screen.
	 */
	private void showProgressDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.layout_progress, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.please_wait));
		builder.setView(mView);
		dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	private void hideProgressDialog() {
		// Requires a prior showProgressDialog; the field is null until then.
		dialog.dismiss();
	}

	/**
	 * A status of true means success and leads to the login screen; false only shows the message.
	 */
	private void alertDialog(String message, final boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						if (status) {
							// Opens the login screen, then broadcasts LOGOUT_ACTIVITY to any
							// registered receivers, then finishes this activity.
							Intent mIntent = new Intent(getBaseContext(), LoginActivity.class);
							startActivity(mIntent);

							Intent logoutBroadCast = new Intent(AppConfig.LOGOUT_ACTIVITY);
							sendBroadcast(logoutBroadCast);
							finish();
						}
					}
				});
		builder.show();
	}

	/**
	 * Notifies contacts in batches of limit tokens. The next batch is started from onPostExecute,
	 * so only one batch is in flight at a time. User, database and preferences are cleared only
	 * once start reaches count. For example, count 250 with limit 100 sends batches at 0, 100 and
	 * 200, and 300 ends the chain.
	 */
	public void notifyLogoutToAll(final Context context, final int start, final int count, final int limit, final String action) {

		// Once start reaches or passes count, the chain ends. The callers only enter with count
		// above 0.
		if (start < count) {

			final JSONArray jsonArray;
			// Reads this batch of up to limit tokens starting at start, on the calling thread
			// before the task runs.
			jsonArray = dbHandler.getContactFcmTokens(start, limit);

			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... strings) {
					String response = "";
					try {
						// Re-reads the user row for each batch.
						UserData userData = dbHandler.getUserData();

						DataProcessor dataProcessor = new DataProcessor(context);
						// Privacy choices set to NOBODY blank the online status or profile picture
						// in the payload sent to contacts.
						if (dataProcessor.getString(dataProcessor.WhoCanSeenMyOnlineStatus, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)) {
							userData.onlineStatus = "";
						}
						if (dataProcessor.getString(dataProcessor.WhoCanSeenMyProfilePic, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)) {
							userData.profilePic = "";
						}

						Type type = new TypeToken<ArrayList<String>>() {
						}.getType();
						String images = new Gson().toJson(dbHandler.getImages(), type);

						JSONObject currentUserJsonObject = new JSONObject();
						try {
							currentUserJsonObject.put("userId", userData.userId);
							currentUserJsonObject.put("name", userData.name);
							currentUserJsonObject.put("profilePic", userData.profilePic);
							currentUserJsonObject.put("city", userData.city);
							currentUserJsonObject.put("country", userData.country);
							currentUserJsonObject.put("gender", userData.gender);
							currentUserJsonObject.put("dob", userData.dob);
							currentUserJsonObject.put("about", userData.about);
							currentUserJsonObject.put("lifeStyle", userData.lifeStyle);
							currentUserJsonObject.put("hobbies", userData.hobbies);
							currentUserJsonObject.put("onlineStatus", userData.onlineStatus);
							currentUserJsonObject.put("fcmToken", userData.fcmToken);
							currentUserJsonObject.put("images", images);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The id is userId, then the current timestamp, then the priority
						// constant. All packets of this batch share it.
						String packetId = userData.userId;
						packetId += timeStampDateFormat.format(Calendar.getInstance().getTime());
						packetId += AppConfig.PRIORITY_RESPONSE_USER_DETAILS;

						// Splits the serialised profile into a list of strings, each sent as its
						// own push message.
						ArrayList<String> packets = Utility.packets(currentUserJsonObject.toString());

						for (int i = 0; i < packets.size(); i++) {
							JSONObject jsonMainObject = new JSONObject();
							JSONObject jsonObject = new JSONObject();

							jsonObject.put("id", packetId);
							jsonObject.put("type", AppConfig.RESPONSE_USER_DETAILS);
							jsonObject.put("packetId", String.valueOf(i));
							jsonObject.put("packet", packets.get(i));

							// Every packet but the last is marked POSITION_FIRST, and the last is
							// marked POSITION_LAST. For example, three packets are tagged FIRST,
							// FIRST, LAST, and a single packet is tagged only LAST.
							if (i < packets.size() - 1) {
								jsonObject.put("position", AppConfig.POSITION_FIRST);
							} else {
								jsonObject.put("position", AppConfig.POSITION_LAST);
							}

							jsonMainObject.put("data", jsonObject);
							jsonMainObject.put("registration_ids", jsonArray);
							// Each packet goes to every token of the batch; only the reply to the
							// last post is kept in response.
							response = HttpConnection.postToFCM(jsonMainObject.toString());
						}

					} catch (Exception e) {
						e.printStackTrace();
						// An exception skips the remaining packets of this batch, and the task
						// returns null.
						response = null;
					}
					return response;
				}

				@Override
				protected void onPostExecute(String s) {
					// Moves on to the next batch whatever the result, starting at start + limit.
					notifyLogoutToAll(context, start + limit, count, AppConfig.FCM_LIMIT_PER_HIT, action);
				}
			}.execute();

		} else {
			// Dismisses the progress dialog that the caller showed before starting the chain.
			hideProgressDialog();

			User.logout();
			dbHandler.deleteUser(SettingsActivity.this);
			dataProcessor.clearAllPrefs();

			// Compared ignoring case; any action other than DELETE shows the logout message.
			if (action.equalsIgnoreCase("DELETE")) {
				alertDialog(getString(R.string.profile_deleted_sccessfully), true);
			} else {
				alertDialog(getString(R.string.logout_success), true);
			}
		}
	}

}
