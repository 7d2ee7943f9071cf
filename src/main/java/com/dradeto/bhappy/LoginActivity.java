/*
 * Logs a user in by e-mail and password, or through Facebook, and can send a password recovery
 * request. The form button and the Facebook path both call the server's loginUser with the keys
 * aUserName and aPassword. The Facebook path runs the UiLifecycleHelper session callback, then
 * onSessionStateChange, then a /me Graph request, and only then loginUser. Both paths end in
 * onLoginAnswer, which stores the user, sets the logged-in and tutorial preferences and opens the
 * main screen. The database is opened in onCreate and reopened on each onResume, and it is closed
 * on each onPause.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.json.LoginResponse;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Common;
import com.dradeto.bhappy.util.NavegateActivity;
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

/**
 * Log in by e-mail and password or with Facebook; the recovery form (layout recovery_pass) sends
 * the e-mail for a password recovery.
 */
public class LoginActivity extends FragmentActivity {
	/**
	 * Typed e-mail; the recovery form also copies it as its starting text.
	 */
	private EditText emailTxt;
	private EditText passTxt;
	private UiLifecycleHelper uiHelper;
	/**
	 * Facebook user, set by the LoginButton info callback and by the /me answer; the Facebook
	 * loginUser success reads its id, e-mail and names from it.
	 */
	private GraphUser mUser;
	private Button connButton;
	/**
	 * Progress shown only on the Facebook path, from the /me request until dismissDialog runs.
	 */
	private Dialog progressDialog;
	/**
	 * Set by showRecoveryForm; dismissRecoveryForm sets it back to null once it has closed it.
	 */
	private Dialog recoveryDialog;
	BHappyDatabase database;
	Tracker tracker;

	/**
	 * Created as a field so UiLifecycleHelper can report every Facebook session state change; it
	 * passes each one on to onSessionStateChange.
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
		setContentView(R.layout.login);
		database = new BHappyDatabase(getApplicationContext());

		database.open();
		// The helper tracks the Facebook session only if it gets each lifecycle call, which is why
		// onSaveInstanceState, onActivityResult, onPause, onResume and onDestroy all forward to
		// it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		connButton = (Button) findViewById(R.id.loginFbBtn);
		// The layout's loginFbBtn does the visible work, and its clicks are relayed to this
		// Facebook LoginButton, which runs the actual login.
		final LoginButton loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				LoginActivity.this.mUser = user;
			}
		});
		// The e-mail permission is asked because the Facebook login sends the user's e-mail to the
		// server as aUserName.
		loginButton.setPublishPermissions(Arrays.asList("publish_actions", "email"));
		connButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginButton.performClick();
			}
		});

		emailTxt = (EditText) findViewById(R.id.regEmailTxt);
		passTxt = (EditText) findViewById(R.id.regPassTxt);

		progressDialog = new Dialog(this, R.style.CustomDialogTheme);
		progressDialog.setContentView(R.layout.dialog_layout);
		progressDialog.setCanceledOnTouchOutside(false);

		Button loginBtn = (Button) findViewById(R.id.registerBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both fields must be non-empty, or the fields_required alert shows and no request
				// is sent.
				if (validateFormFields()) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("aUserName", emailTxt.getText().toString());
					params.put("aPassword", passTxt.getText().toString());

					ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());
					// The callback's onStart shows Util's progress dialog and its onFinish hides
					// it; onFailure only shows login_fail.
					facade.loginUser(params, new WebServiceCallback() {
						@Override
						public void onFinish() {
							Util.ShowDialog(LoginActivity.this, false);
						}

						@Override
						public void onFailure(String error) {
							Log.e(error);
							Util.showAlertDialog(LoginActivity.this, getString(R.string.login_fail), null);
						}

						@Override
						public void onSuccess(Object response) {
							LoginResponse.LoginResp loginResponse = (LoginResponse.LoginResp) response;
							// A form login has no Facebook id, so the typed e-mail becomes the
							// user name and the server's userName fills both first and last name.
							onLoginAnswer(loginResponse, null, emailTxt.getText().toString(), loginResponse.userName,
									loginResponse.userName);
						}

						@Override
						public void onStart() {
							super.onStart();
							Util.ShowDialog(LoginActivity.this, true);
						}
					});
				} else {
					Util.showAlertDialog(LoginActivity.this, getString(R.string.fields_required), null);
				}

			}

		});

		findViewById(R.id.forgotPassTxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecoveryForm();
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
	 * True only when both texts have length above zero; a field holding a single space still
	 * counts as filled.
	 */
	boolean validateFormFields() {
		if (!TextUtils.isEmpty(emailTxt.getText().toString()) && !TextUtils.isEmpty(passTxt.getText().toString()))
			return true;
		else {
			return false;
		}
	}

	/**
	 * Handles the server's answer to a login: on OK stores the USER row, sets the logged-in flag
	 * and opens Main with NAVEGATE_ACTIVITY_KEY = LOGIN; otherwise the login_fail alert.
	 */
	void onLoginAnswer(LoginResponse.LoginResp loginResponse, String fbUserId, String email, String firstName,
			String lastName) {
		// The check ignores case, so "ok" passes while a null errorCode fails. For a Facebook
		// login that fails here, the session is closed and its token cleared, so the next try
		// starts a fresh Facebook login.
		if (!"OK".equalsIgnoreCase(loginResponse.errorCode)) {
			if (fbUserId != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			Util.showAlertDialog(LoginActivity.this, getString(R.string.login_fail), null);
			return;
		}

		Log.d("WS Response Giud :" + loginResponse.userGiud);
		User newUser = new User();
		newUser.setFbUserId(fbUserId);
		newUser.setUserName(email);
		newUser.setFirstName(firstName);
		newUser.setLastName(lastName);
		newUser.setGuid(loginResponse.userGiud);

		// A result above zero is taken as a stored row; any other result does nothing, and the
		// screen stays open with no alert.
		long createUserDb = database.insertUser(newUser);
		if (createUserDb > 0) {
			AppPreferenceManager.getInstance(getApplication()).setIsUserLogged(true);
			AppPreferenceManager.getInstance(getApplication()).setIsTutorialDisplayed(true);
			// RESULT_OK is what lets TutorialActivity finish itself when it started this screen.
			setResult(Activity.RESULT_OK);
			finish();

			Bundle bundle = new Bundle();
			bundle.putString(Common.NAVEGATE_ACTIVITY_KEY, NavegateActivity.LOGIN);

			// CLEAR_TOP plus NAVEGATE_ACTIVITY_KEY = LOGIN tells the main screen it was reached
			// from a login.
			final Intent intent = new Intent(getApplicationContext(), BHappyMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Shows the password recovery form; its button sends the e-mail to the server.
	 */
	void showRecoveryForm() {
		// Each call builds a new dialog and replaces the earlier reference.
		recoveryDialog = new Dialog(this, R.style.CustomDialogTheme);
		recoveryDialog.setContentView(R.layout.recovery_pass);
		final EditText recoveryEmailTxt = (EditText) recoveryDialog.findViewById(R.id.regEmailTxt);
		recoveryEmailTxt.setText(emailTxt.getText().toString());

		recoveryDialog.findViewById(R.id.forgotPassBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty e-mail shows fields_required and sends nothing.
				if (TextUtils.isEmpty(recoveryEmailTxt.getText().toString())) {
					Util.showAlertDialog(LoginActivity.this, getString(R.string.fields_required), null);
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("aUserName", recoveryEmailTxt.getText().toString());

				ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());
				facade.recoveryPass(params, new WebServiceCallback() {
					@Override
					public void onFinish() {
						Util.ShowDialog(LoginActivity.this, false);
					}

					@Override
					public void onFailure(String error) {
						Log.e(error);
						Util.showAlertDialog(LoginActivity.this, getString(R.string.recovery_try_again), null);
					}

					@Override
					public void onSuccess(Object response) {
						LoginResponse.LoginResp recoveryResponse = (LoginResponse.LoginResp) response;
						// Only an OK answer closes the form; any other answer shows
						// recovery_try_again and leaves the form open for another try.
						if ("OK".equalsIgnoreCase(recoveryResponse.errorCode)) {
							dismissRecoveryForm();
							Util.showAlertDialog(LoginActivity.this, getString(R.string.recovey_pass_msg), null);
						} else {
							Util.showAlertDialog(LoginActivity.this, getString(R.string.recovery_try_again), null);
						}
					}

					@Override
					public void onStart() {
						super.onStart();
						Util.ShowDialog(LoginActivity.this, true);
					}
				});
			}
		});

		recoveryDialog.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissRecoveryForm();
			}
		});
		recoveryDialog.show();
	}

	/**
	 * Does nothing unless the form is showing, so it can be called from onDestroy whether or not
	 * the form was ever opened.
	 */
	void dismissRecoveryForm() {
		if ((recoveryDialog != null) && recoveryDialog.isShowing()) {
			recoveryDialog.dismiss();
			recoveryDialog = null;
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
		// Closed here and reopened in onResume, so the database is open only while the activity is
		// in the foreground.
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
		// Both dialogs are dismissed so neither stays tied to the finished activity.
		dismissDialog();
		dismissRecoveryForm();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends one "Login" screen view each time the activity starts.
		tracker = EasyTracker.getInstance(this);
		// CONFIGURE SCREEN NAME
		tracker.set("&cd", "Login");
		// SEND AN EVENT TYPE AS VIEW (SCREEN VIEW)
		tracker.send(MapBuilder.createAppView().build());

	}

	void dismissDialog() {
		if ((progressDialog != null) && progressDialog.isShowing()) {
			// kept for another Facebook attempt after a failed login
			progressDialog.dismiss();
		}
	}

	/**
	 * Logic for Facebook login: the /me user's e-mail is sent to the server's login.
	 */

	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
		// Only an opened session starts the server login; a closed one is just logged, and other
		// states are ignored.
		if (state.isOpened()) {
			Log.i("Logged in...");

			// make request to the /me API
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				// callback after Graph API response with user object
				@Override
				public void onCompleted(final GraphUser user, final Response response) {
					// If the Graph call failed or gave no user, only the progress is hidden and
					// the session stays as it is.
					if ((response.getError() == null) && (user != null)) {
						LoginActivity.this.mUser = user;
						Log.i("GraphUserID: " + LoginActivity.this.mUser.getId());
						Log.i("GraphUserEmail: " + LoginActivity.this.mUser.asMap().get("email"));

						// Same credentials RegisterActivity sends for a Facebook user.
						Map<String, String> params = new HashMap<String, String>();
						// The e-mail is taken from the user's raw Graph map, and the Facebook user
						// name serves as the password.
						params.put("aUserName", (String) user.asMap().get("email"));
						params.put("aPassword", user.getUsername());

						ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(getApplicationContext());
						facade.loginUser(params, new WebServiceCallback() {

							@Override
							public void onFinish() {
								super.onFinish();
								dismissDialog();
							}

							@Override
							public void onFailure(String error) {
								Log.e(error);
								// Closing the session here does not clear its token, unlike the
								// failed-answer branch in onLoginAnswer.
								Session.getActiveSession().close();
								Util.showAlertDialog(LoginActivity.this, getString(R.string.login_fail), null);
							}

							@Override
							public void onSuccess(Object response) {
								LoginResponse.LoginResp loginResponse = (LoginResponse.LoginResp) response;
								// mUser was set to this same Graph user just before the request
								// was sent.
								onLoginAnswer(loginResponse, mUser.getId(), (String) mUser.asMap().get("email"),
										mUser.getFirstName(), mUser.getLastName());
							}
						});
					} else {
						dismissDialog();
					}
				}
			});
			// The parameters are read and set back unchanged before the request is sent.
			Bundle params = request.getParameters();
			request.setParameters(params);
			request.executeAsync();
			// Shown after the request is queued; onFinish or the error branch hides it through
			// dismissDialog.
			progressDialog.show();
		} else if (state.isClosed()) {
			Log.i("Logged out...");
		}

	}
}
