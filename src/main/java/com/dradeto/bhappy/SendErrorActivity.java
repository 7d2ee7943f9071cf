/*
 * Lets the user report a problem: the form is prefilled with the sender email from the Username
 * preference and requires an error name and a description. When the device is online, these are
 * sent together with the UserGuid preference through reportErrorUser on the service facade. A
 * toast reports the outcome, and the screen closes after either success or failure. Empty fields
 * or a missing connection show an alert and keep the form open.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class SendErrorActivity extends Activity {
	private EditText fromEmail;
	private EditText errorNameTxt;
	private EditText errorDescTxt;
	Tracker tracker;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_error);
		findViewById(R.id.prefErrorCancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		// When no Username preference is stored, the field is filled with an empty string rather
		// than null.
		String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Username", "");
		fromEmail = (EditText) findViewById(R.id.fromEmail);
		fromEmail.setText(userName);
		errorNameTxt = (EditText) findViewById(R.id.errorName);

		errorDescTxt = (EditText) findViewById(R.id.errorDescText);

		findViewById(R.id.prefErrorSendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Both the error name and the description must be non-empty. The prefilled email
				// is neither checked nor sent.
				if (TextUtils.isEmpty(errorNameTxt.getText().toString()) || TextUtils.isEmpty(errorDescTxt.getText().toString())) {
					Util.showAlertDialog(SendErrorActivity.this, getResources().getString(R.string.fields_required),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
									dialog.dismiss();

								}
							});

				} else {

					// Connectivity is checked before the call, so an offline device gets an alert
					// instead of a request that fails.
					if (Util.isOnline(getApplicationContext())) {

						// When no UserGuid preference is stored, an empty string is sent as
						// aUserGuid.
						String userGiud = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
								"UserGuid", "");
						Map<String, String> params = new HashMap<String, String>();
						params.put("aErrorName", errorNameTxt.getText().toString());
						params.put("aErrorDesc", errorDescTxt.getText().toString());
						params.put("aUserGuid", userGiud);
						ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());
						facade.reportErrorUser(params, new WebServiceCallback() {

							@Override
							public void onStart() {
								super.onStart();
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}

							@Override
							public void onFailure(final String error) {

								Log.e(error);
								Toast.makeText(getApplicationContext(), R.string.error_not_send_text, Toast.LENGTH_LONG)
										.show();
								// The screen closes on failure too, so the typed report is
								// discarded after the error toast.
								finish();

							}

							@Override
							public void onSuccess(final Object response) {

								Toast.makeText(getApplicationContext(), R.string.error_send_text, Toast.LENGTH_LONG)
										.show();
								// Logs the response through toString, so a null response would
								// throw here before finish runs.
								Log.d(response.toString());
								finish();
							}
						});
					} else {
						Util.showAlertDialog(SendErrorActivity.this,
								SendErrorActivity.this.getResources().getString(R.string.device_offline),
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int whichButton) {
										dialog.dismiss();
									}
								});
					}
				}

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends one screen-view hit named SendError each time the activity starts.
		tracker = EasyTracker.getInstance(this);
		// CONFIGURE SCREEN NAME
		tracker.set("&cd", "SendError");
		// SEND AN EVENT TYPE AS VIEW (SCREEN VIEW)
		tracker.send(MapBuilder.createAppView().build());
	}

}
