/*
 * Registration screen that creates an account on the web service, either from a name, email and
 * password form or from a Facebook login. It then stores the returned user locally and opens the
 * main screen. Both paths build the same kind of parameter map and call registerUser on the
 * service facade. A USER_EXISTS error code leads back to the login screen; any other result
 * inserts a User row into BHappyDatabase and marks the user as logged in and the tutorial as seen.
 * Facebook events reach onSessionStateChange through UiLifecycleHelper, and that method fetches
 * the /me profile before registering.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.json.RegisterResponse;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.ws.ServiceManagerFacade;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends FragmentActivity {
	private EditText userNameTxt;
	private EditText emailTxt;
	private EditText passTxt;
	/**
	 * Passes this activity's lifecycle events to the Facebook SDK. The overrides below forward
	 * their calls to it so the session can save, restore and receive login results.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Profile of the logged-in Facebook user. It is set both by the login button's info callback
	 * and by the /me request, and the Facebook path reads its id, email and names to build the
	 * local User.
	 */
	private GraphUser mUser;
	TextView termLink;
	TextView privacyLink;
	private Button connButton;
	private Dialog progressDialog;
	String profileImage = null;
	boolean sharePending;
	BHappyDatabase database;
	Tracker tracker;

	/**
	 * Given to uiHelper so that each Facebook session change is handed to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		database = new BHappyDatabase(getApplicationContext());

		database.open();
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		connButton = (Button) findViewById(R.id.fbRegisterBtn);
		// Polish gets text size 12 and Russian gets 10; every other language keeps the size from
		// the layout.
		if (Util.getLanguage().equals("pl")) {
			connButton.setTextSize(12);
		} else if (Util.getLanguage().equals("ru")) {
			connButton.setTextSize(10);
		}

		final LoginButton loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				RegisterActivity.this.mUser = user;
			}
		});
		// Email is requested because the Facebook path uses the profile's email field as the
		// account user name.
		loginButton.setPublishPermissions(Arrays.asList("publish_actions", "email"));
		connButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The visible button only forwards the click to the SDK's LoginButton, which
				// starts the login. The outcome comes back through onActivityResult and the
				// session callback.
				loginButton.performClick();
				sharePending = true;

			}
		});

		termLink = (TextView) findViewById(R.id.termsLink);
		privacyLink = (TextView) findViewById(R.id.privacyLink);
		termLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TermsAndPrivacyActivity.class);
				// Puts the index from getLangIndex into the terms URL format string, so the opened
				// page follows the device language.
				String url=getString(R.string.terms_link,getLangIndex() );
				intent.putExtra("TERM_PRIVACY_LINK_PARAM", url);
				startActivity(intent);
			}

		});
		privacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TermsAndPrivacyActivity.class);
				String url=getString(R.string.privacy_link,getLangIndex() );
				intent.putExtra("TERM_PRIVACY_LINK_PARAM", url);
				startActivity(intent);
			}

		});
		userNameTxt = (EditText) findViewById(R.id.regUserTxt);
		emailTxt = (EditText) findViewById(R.id.regEmailTxt);
		passTxt = (EditText) findViewById(R.id.regPassTxt);

		progressDialog = new Dialog(this, R.style.CustomDialogTheme);
		progressDialog.setContentView(R.layout.dialog_layout);
		progressDialog.setCanceledOnTouchOutside(false);

		Button registerBtn = (Button) findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Registration goes ahead only when all three fields are non-empty and
				// Util.isEmailValid accepts the email. Otherwise the click does nothing and shows
				// no message.
				if (validateFormFields()) {
					if (Util.isEmailValid(emailTxt.getText().toString())) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("aName", userNameTxt.getText().toString());
						// The single name field is sent as both the first and the last name.
						params.put("aLastName", userNameTxt.getText().toString());
						params.put("aUserName", emailTxt.getText().toString());
						params.put("aPassword", passTxt.getText().toString());
						params.put("aDeviceType", "Android");

						// Chinese is sent as ch instead of the zh locale code; every other code is
						// passed through unchanged.
						if (Util.getLanguage().equals("zh")) {
							params.put("aLanguage", "ch");
						} else {
							params.put("aLanguage", Util.getLanguage());
						}

						ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());
						facade.registerUser(params, new WebServiceCallback() {
							@Override
							public void onFinish() {
								Util.ShowDialog(RegisterActivity.this, false);
							}

							@Override
							public void onFailure(String error) {
								Log.e(error);
								Util.showAlertDialog(RegisterActivity.this, getString(R.string.error_text), null);
							}

							@Override
							public void onSuccess(Object response) {
								RegisterResponse.ResgisterResp registerResponse = (RegisterResponse.ResgisterResp) response;

								// errorCode is compared without regard to case. USER_EXISTS shows
								// a dialog whose confirm button clears the Facebook token and
								// opens the login screen, and no local user is created.
								if (registerResponse.errorCode.equalsIgnoreCase("USER_EXISTS")) {
									Util.showAlertDialog(RegisterActivity.this, getString(R.string.error_text),
											getString(R.string.user_exists), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Session.getActiveSession().closeAndClearTokenInformation();
											Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											finish();

										}
									}, getString(android.R.string.yes), getString(android.R.string.cancel));

								} else {

									Log.d("WS Response Giud :" + registerResponse.userGiud);
									User newUser = new User();
									newUser.setUserName(emailTxt.getText().toString());
									newUser.setFirstName(userNameTxt.getText().toString());
									newUser.setLastName(userNameTxt.getText().toString());
									newUser.setGuid(registerResponse.userGiud);

									// The login flags are set and the screen left only when
									// insertUser returns a positive value. On any other result the
									// screen stays open.
									long createUserDb = database.insertUser(newUser);
									if (createUserDb > 0) {
										AppPreferenceManager.getInstance(getApplication()).setIsUserLogged(true);
										AppPreferenceManager.getInstance(getApplication()).setIsTutorialDisplayed(true);
										// RESULT_OK reports success to the caller. The REGISTER
										// extra added below is passed to the main screen, which is
										// started after finish.
										setResult(Activity.RESULT_OK);
										finish();

										Bundle bundle = new Bundle();
										bundle.putString("NAVEGATE_ACTIVITY_KEY", "REGISTER");

										final Intent intent = new Intent(getApplicationContext(), BHappyMainActivity.class);
										// CLEAR_TOP removes any activities that sit above an
										// existing main screen in the task.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								}

							}

							@Override
							public void onStart() {
								super.onStart();
								// The progress dialog shown here is hidden again in onFinish, once
								// the call completes.
								Util.ShowDialog(RegisterActivity.this, true);
							}
						});
					}
				}

			}

		});

		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Checks only that the name, email and password are non-empty; the caller checks the email
	 * format separately.
	 */
	boolean validateFormFields() {
		if (!TextUtils.isEmpty(userNameTxt.getText().toString()) && !TextUtils.isEmpty(emailTxt.getText().toString())
				&& !TextUtils.isEmpty(passTxt.getText().toString()))
			return true;
		else {
			return false;
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closed while paused and reopened in onResume, so the database is open only while the
		// screen is in the foreground.
		database.close();
		uiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		database.open();
		uiHelper.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Hides the progress dialog if it is still showing, so it is not left attached to a
		// destroyed window.
		dismissDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends one screen-view hit each time the activity starts, including when the user returns
		// from another screen.
		tracker = EasyTracker.getInstance(this);
		// CONFIGURE SCREEN NAME
		tracker.set("&cd", "Register");
		// SEND AN EVENT TYPE AS VIEW (SCREEN VIEW)
		tracker.send(MapBuilder.createAppView().build());

	}

	void dismissDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Logic for Facebook login / logout
	 */

	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		// Registration runs each time the callback reports an opened session; a closed session is
		// only logged.
		if (state.isOpened()) {
			Log.i("Logged in...");

			// make request to the /me API
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				// callback after Graph API response with user object
				@Override
				public void onCompleted(final GraphUser user, final Response response) {
					// A Graph error or a null user ends the flow: the progress dialog is hidden
					// and nothing is registered.
					if ((response.getError() == null) && (user != null)) {
						RegisterActivity.this.mUser = user;
						Log.i("JSON: " + user.getInnerJSONObject().toString());
						Log.i("GraphUserID: " + RegisterActivity.this.mUser.getId());
						Log.i("GraphUserName: " + RegisterActivity.this.mUser.getUsername());
						Log.i("GraphUserFirstName: " + RegisterActivity.this.mUser.getFirstName());
						Log.i("GraphUserLastName: " + RegisterActivity.this.mUser.getLastName());
						Log.i("GraphUserLocation: " + RegisterActivity.this.mUser.getLocation());
						Log.i("GraphUserEmail: " + RegisterActivity.this.mUser.asMap().get("email"));

						Map<String, String> params = new HashMap<String, String>();
						params.put("aName", user.getFirstName());
						params.put("aLastName", user.getLastName());
						// The Facebook email, read from the raw profile map by key, becomes the
						// account user name. The Facebook username is sent as the password.
						params.put("aUserName", (String) user.asMap().get("email"));
						params.put("aPassword", user.getUsername());
						params.put("aDeviceType", "Android");
						Log.i("Language: " + Util.getLanguage());
						String lang = Util.getLanguage();
						// Unlike the form path, only es and en are passed through here, and any
						// other language, zh included, is sent as en. For example, a device set to
						// de registers with aLanguage=en.
						if ((!lang.equalsIgnoreCase("es")) && (!lang.equalsIgnoreCase("en")))
							lang = "en";
						params.put("aLanguage", lang);

						ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());
						facade.registerUser(params, new WebServiceCallback() {

							@Override
							public void onStart() {
								super.onStart();
							}

							@Override
							public void onFinish() {
								super.onFinish();
								// Hides the dialog that was shown after the /me request was
								// queued, whether registration succeeded or failed.
								dismissDialog();
							}

							@Override
							public void onFailure(String error) {
								Log.e(error);
								// On failure the Facebook session is closed before the error alert
								// appears.
								Session.getActiveSession().close();
								Util.showAlertDialog(RegisterActivity.this, getString(R.string.error_text), null);
							}

							@Override
							public void onSuccess(Object response) {
								RegisterResponse.ResgisterResp registerResponse = (RegisterResponse.ResgisterResp) response;

								if (registerResponse.errorCode.equalsIgnoreCase("USER_EXISTS")) {
									// The token is cleared as soon as USER_EXISTS arrives, before
									// the user answers the dialog. The dialog's button then closes
									// the session and opens the login screen.
									Session.getActiveSession().closeAndClearTokenInformation();
									Util.showAlertDialog(RegisterActivity.this, getString(R.string.user_exists),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Session.getActiveSession().close();
													Intent intent = new Intent(getApplicationContext(),
															LoginActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
													finish();
												}
											});

								} else {

									Log.d("WS Response Giud :" + registerResponse.userGiud);
									User newUser = new User();
									// The local user combines the Facebook id, email and names
									// from mUser with the guid returned by the service.
									newUser.setFbUserId(mUser.getId());
									newUser.setUserName((String) mUser.asMap().get("email"));
									newUser.setFirstName(mUser.getFirstName());
									newUser.setLastName(mUser.getLastName());
									newUser.setGuid(registerResponse.userGiud);

									long createUserDb = database.insertUser(newUser);
									if (createUserDb > 0) {
										AppPreferenceManager.getInstance(getApplication()).setIsUserLogged(true);
										AppPreferenceManager.getInstance(getApplication()).setIsTutorialDisplayed(true);
										setResult(Activity.RESULT_OK);
										finish();

										Bundle bundle = new Bundle();
										bundle.putString("NAVEGATE_ACTIVITY_KEY", "REGISTER");

										final Intent intent = new Intent(getApplicationContext(),
												BHappyMainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								}

							}
						});
					} else {
						dismissDialog();
					}
				}
			});
			// The parameters are read and set back unchanged, so the /me request is sent with the
			// SDK's defaults.
			Bundle params = request.getParameters();
			request.setParameters(params);
			request.executeAsync();
			// Shown just after the async request is queued. It is dismissed on a /me failure or
			// when registerUser finishes.
			progressDialog.show();
		} else if (state.isClosed()) {
			Log.i("Logged out...");
		}

	}

	/**
	 * Returns the position of the device language in a fixed list of nine codes, which is then
	 * used as the argument for the terms and privacy URLs. An unlisted code falls back to 1, the
	 * slot for en. For example, fr gives 5 and ja gives 1.
	 */
	private int getLangIndex() {
		int lang = 1;
		String language[] = new String[] { "es", "en", "ru", "de", "it", "fr", "zh", "pt", "pl" };

		String language_code = Util.getLanguage();

		for (int i = 0; i < language.length; i++) {

			if (language_code.equals(language[i])) {
				return i;
			}
		}

		return lang;
	}
}
