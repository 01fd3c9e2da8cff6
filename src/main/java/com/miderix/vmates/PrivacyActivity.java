/*
 * Shows the privacy screen with two values: the number of blocked entries, read from the database,
 * and the current who-can-call-me choice, read from preferences. Both are re-read in onResume, so
 * they are current again after BlockedListActivity closes. Tapping the blocked row opens that
 * list. Tapping the call row opens a single-choice dialog, and the pick is written back to
 * preferences and shown at once through getStatus.
 */
package com.miderix.vmates;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.DataProcessor;

public class PrivacyActivity extends AppCompatActivity {
	private DataProcessor dataProcessor;
	private LinearLayout linearLayoutBlocked, linearLayoutCall;
	private DBHandler dbHandler;
	private TextView textViewBlocked, textViewCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		dataProcessor = new DataProcessor(this);
		dbHandler = new DBHandler(this);
		linearLayoutBlocked = (LinearLayout) findViewById(R.id.linearLayoutBlocked);
		textViewBlocked = (TextView) findViewById(R.id.textViewBlocked);
		linearLayoutCall = (LinearLayout) findViewById(R.id.linearLayoutCall);
		textViewCall = (TextView) findViewById(R.id.textViewCall);

		linearLayoutBlocked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), BlockedListActivity.class);
				startActivity(intent);
			}
		});

		linearLayoutCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertChoiceItems(getString(R.string.privacy_call), dataProcessor.WhoCanCallMe);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, not only on creation, so the blocked count picks up
		// entries removed on the list screen.
		getStatus();
		textViewBlocked.setText(String.valueOf(dbHandler.getBlockedCount()));
	}

	private void getStatus() {
		// Shows AppConfig.EVERYBODY when no choice has been stored yet; alertChoiceItems reads the
		// same default.
		textViewCall.setText(dataProcessor.getString(dataProcessor.WhoCanCallMe, AppConfig.EVERYBODY));
	}

	//showing alert for single item choose
	public void alertChoiceItems(String header, final String type) {

		// Sets which row starts checked. It is 0 by default, 1 when the stored value equals
		// PROFILE_INTERESTED and 2 when it equals NOBODY, ignoring case. For example, a stored
		// NOBODY opens the dialog with the third row checked.
		int x = 0;
		if (type.equalsIgnoreCase(dataProcessor.WhoCanCallMe)) {
			if (dataProcessor.getString(dataProcessor.WhoCanCallMe, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.PROFILE_INTERESTED)) {
				x = 1;
			} else if (dataProcessor.getString(dataProcessor.WhoCanCallMe, AppConfig.EVERYBODY).equalsIgnoreCase(AppConfig.NOBODY)) {
				x = 2;
			}

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(header);
		builder.setSingleChoiceItems(AppConfig.SECURITY_TYPE, x, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int pos) {
				if (type.equalsIgnoreCase(dataProcessor.WhoCanCallMe)) {
					// Stores the label at the tapped position, so these indexes must line up with
					// the order of AppConfig.SECURITY_TYPE for the preselection above to match
					// what was saved.
					dataProcessor.setString(dataProcessor.WhoCanCallMe, AppConfig.SECURITY_TYPE[pos]);
				}
				// Refreshes the label before dismissing, so the screen already shows the new
				// choice when the dialog closes.
				getStatus();
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

}
