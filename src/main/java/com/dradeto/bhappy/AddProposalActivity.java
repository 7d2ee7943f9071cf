/*
 * Lets the user type a proposal and send it to a web service, tagged with the stored user's GUID.
 * On send, the text is checked and the device's connectivity is tested before any request is made.
 * Failures at either step show an alert dialog and keep the screen open. Once the request is sent,
 * the asynchronous callback shows a result toast and finishes the activity. A BHappyDatabase
 * instance is opened in onCreate, reopened in onResume and onPause, and closed in onDestroy. The
 * database is needed only to read the current user.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.ws.ServiceManagerFacade;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AddProposalActivity extends Activity {

	private EditText proposalDescTxt;
	BHappyDatabase database;
	Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_proposal);

		findViewById(R.id.prefPropCancelBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The database is opened before the send listener is attached because the listener reads
		// the user from it. The handle stays open until onDestroy.
		database = new BHappyDatabase(getApplicationContext());
		database.open();

		proposalDescTxt = ((EditText) findViewById(R.id.propDescText));
		findViewById(R.id.prefPropSendBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// TextUtils.isEmpty tests only for zero length, so text made only of spaces passes
				// and is sent.
				if (TextUtils.isEmpty(proposalDescTxt.getText().toString())) {
					Util.showAlertDialog(AddProposalActivity.this, AddProposalActivity.this.getResources().getString(R.string.fields_required), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				} else {

					// Connectivity is checked first, so no request is built while offline. That
					// case shows the device_offline alert instead.
					if (Util.isOnline(getApplicationContext())) {

						Map<String, String> params = new HashMap<String, String>();

						User user = database.getUser();

						// If no user is stored, an empty GUID is sent rather than skipping the
						// field.
						params.put("aUserGuid", user != null ? user.getGuid() : "");
						params.put("aProposalText", proposalDescTxt.getText().toString());

						ServiceManagerFacade serviceManagerFacade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());

						// The facade is obtained per send with the application context, so the
						// callback does not depend on this activity's context for the service.
						serviceManagerFacade.suggestProposal(params, new WebServiceCallback() {

							@Override
							public void onSuccess(Object response) {
								Log.d(response.toString());
								Toast.makeText(getApplicationContext(), R.string.proposal_send_text, Toast.LENGTH_LONG).show();
								finish();
							}

							@Override
							public void onFailure(String error) {
								Log.e(error);
								Toast.makeText(getApplicationContext(), R.string.proposal_not_send_text, Toast.LENGTH_LONG).show();
								finish();
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}

							@Override
							public void onStart() {
								super.onStart();
							}
						});
					} else {

						Util.showAlertDialog(AddProposalActivity.this, AddProposalActivity.this.getResources().getString(R.string.device_offline), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					}
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		database.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		database.open();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}

	@Override
	protected void onStart() {
		super.onStart();

		tracker = EasyTracker.getInstance(this);
		tracker.set("&cd", "AddProposal");
		tracker.send(MapBuilder.createAppView().build());
	}
}
