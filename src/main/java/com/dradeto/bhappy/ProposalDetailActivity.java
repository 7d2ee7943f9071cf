/*
 * Shows one proposal in detail, lets the user mark it done or undo that, and shares its text on
 * Facebook, Twitter or by e-mail. onResume picks the proposal from the launching intent or the
 * local database and fills the views. The action button changes the proposal's state in the
 * database, redraws the detail view and sends the new status to a web service, whose reply sets
 * the proposal's synchronized flag. Facebook sharing runs through a session lifecycle helper that
 * is handed each lifecycle call, and a share asked for before login waits in sharePending until
 * the session opens.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.ProposalEntry.ProposalType;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.json.UpdateProposalsResponse;
import com.dradeto.bhappy.social.SocialShareCallback;
import com.dradeto.bhappy.social.Twitt_Sharing;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Common;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.view.DetailView;
import com.dradeto.bhappy.ws.ServiceManagerFacade;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The database field used throughout is not declared here, so it comes from BaseDetailActivity.
 */
public class ProposalDetailActivity extends BaseDetailActivity {

	/**
	 * Within onActivityResult this constant is hidden by the parameter of the same name.
	 */
	public static final int requestCode = 110;
	private TextView detailText;

	private TextView dateHour;

	private DetailView detailView;

	private Button doitProposalBtn;

	private Button shareFbBtn, shareTwBtn, shareEmailBtn;

	/**
	 * Replaced on every onResume; the button handlers, share listeners and sync callback all read
	 * whichever entry is current when they run.
	 */
	private ProposalEntry proposalEntry;

	/**
	 * Kept across recreation through onSaveInstanceState and cleared once the session reports
	 * OPENED_TOKEN_UPDATED.
	 */
	private boolean pendingPublishReauthorization = false;
	private GraphUser mUser;
	/**
	 * Holds the outcome of the latest done or undo call, so a failed call after a success resets
	 * it to false.
	 */
	boolean result = false;
	/**
	 * Created once here and released in onDestroy.
	 */
	private MediaPlayer myMediaPlayer;
	/**
	 * Must receive onCreate, onResume, onPause, onDestroy, onSaveInstanceState and
	 * onActivityResult for the Facebook session to track login.
	 */
	private UiLifecycleHelper uiHelper;
	LoginButton loginButton;
	MyNetworkReceiver nr;
	IntentFilter intf;
	Tracker tracker;
	/**
	 * Set when a Facebook share is tapped without an open session; onSessionStateChange consumes
	 * it after login succeeds or fails.
	 */
	boolean sharePending;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.proposal_detail);
		result = false;
		myMediaPlayer = MediaPlayer.create(ProposalDetailActivity.this, R.raw.proposal_done);

		// Stored in the app-wide preference manager so twitterListener can fetch the same object
		// later and change its onlyLogin flag.
		AppPreferenceManager.getInstance(getApplication()).setTwitterApp(
				new Twitt_Sharing(this, getString(R.string.CONSUMER_KEY), getString(R.string.CONSUMER_SECRET)));

		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}

		// The callback field is initialized when the activity object is built, before onCreate
		// runs, so it is already set here.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			public void onUserInfoFetched(GraphUser user) {
				mUser = user;
			}
		});

		findViewById(R.id.detailBackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caller receives an intent with action PROPOSAL_UPDATE only when the latest
				// state change succeeded; otherwise it gets RESULT_OK with no data.
				if (result) {
					ProposalDetailActivity.this.setResult(Activity.RESULT_OK, new Intent("PROPOSAL_UPDATE"));
				} else {
					ProposalDetailActivity.this.setResult(Activity.RESULT_OK);

				}
				finish();
			}
		});

		Typeface fontRegularType = Typeface.createFromAsset(getApplicationContext().getAssets(),
				getResources().getString(R.string.FONT_REGULAR));
		Typeface fontLiteType = Typeface.createFromAsset(getApplicationContext().getAssets(),
				getResources().getString(R.string.FONT_LITE));

		TextView headerLogo = (TextView) findViewById(R.id.headerLogo);
		headerLogo.setTypeface(fontLiteType);

		detailText = (TextView) findViewById(R.id.detailText);
		detailText.setTypeface(fontRegularType);

		dateHour = (TextView) findViewById(R.id.detailDateHour);
		dateHour.setTypeface(fontLiteType);

		detailView = (DetailView) findViewById(R.id.detailView1);

		doitProposalBtn = (Button) findViewById(R.id.detailActionBtn);
		shareFbBtn = (Button) findViewById(R.id.detailFbBtn);
		shareTwBtn = (Button) findViewById(R.id.detailTwitterBtn);
		shareEmailBtn = (Button) findViewById(R.id.detailemailBtn);

		doitProposalBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (proposalEntry != null) {
					// Any type other than DONE marks the proposal done, and DONE undoes it, so
					// each tap toggles the state.
					if (ProposalType.DONE.compareTo(proposalEntry.getType()) != 0) {
						setProposalDone();

					} else if (ProposalType.DONE.compareTo(proposalEntry.getType()) == 0) {
						setProposalUndone();
					}
					// By this point the type has already changed, so the event label records the
					// new state and not the old one.
					EasyTracker easyTracker = EasyTracker.getInstance(ProposalDetailActivity.this);
					easyTracker.send(MapBuilder.createEvent("ProposalDetails", "change_state", proposalEntry.getType()
							.toString(), null).build());

				}

			}

		});

		shareFbBtn.setOnClickListener(fbListener);
		shareTwBtn.setOnClickListener(twitterListener);
		shareEmailBtn.setOnClickListener(emailListener);

	}

	private void setProposalDone() {
		myMediaPlayer.start();

		// The entry, the view and the server are updated only when the database reports success.
		result = database.doitProposal(proposalEntry.getId());
		if (result) {
			proposalEntry.setType((ProposalType.DONE));
			proposalEntry.setFinishDate(new Date());
			detailView.setProposalEntry(proposalEntry);
			detailView.postInvalidate();
			// The close drawable marks a done proposal, matching the choice onResume makes.
			doitProposalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.detail_close));
			// Runs after setType and setFinishDate so the request carries the DONE status and the
			// new finish date.
			sycronizeProposalStatusWS();
			Points p = database.getPoints();
			// Thresholds are checked from THIRD down to FIRST and only the first match shows a
			// dialog; with points at or above SECOUND and FIRST but below THIRD, only the SECOUND
			// dialog appears.
			if (p.getPoints() >= Common.THIRD_FREE_HAPPYPACK) {
				Util.showAlertDialog(
						ProposalDetailActivity.this,
						getString(android.R.string.dialog_alert_title),
						getString(R.string.free_happy_pack_level, Common.THIRD_FREE_HAPPYPACK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Confirming the dialog closes this screen and broadcasts an
								// action named after the level reached.
								finish();
								ProposalDetailActivity.this.sendBroadcast(new Intent("THIRD_FREE_HAPPYPACK"));
							}
						});

			} else if (p.getPoints() >= Common.SECOUND_FREE_HAPPYPACK) {
				Util.showAlertDialog(
						ProposalDetailActivity.this,
						getString(android.R.string.dialog_alert_title),
						getString(R.string.free_happy_pack_level, Common.SECOUND_FREE_HAPPYPACK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
								ProposalDetailActivity.this.sendBroadcast(new Intent("SECOUND_FREE_HAPPYPACK"));
							}
						});
	
			} else if (p.getPoints() >= Common.FIRST_FREE_HAPPYPACK) {
				Util.showAlertDialog(
						ProposalDetailActivity.this,
						getString(android.R.string.dialog_alert_title),
						getString(R.string.free_happy_pack_level, Common.FIRST_FREE_HAPPYPACK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
								ProposalDetailActivity.this.sendBroadcast(new Intent("FIRST_FREE_HAPPYPACK"));
							}
						});
			}
		}
		Log.d(String.format("Result: %B", result));
	}

	private void setProposalUndone() {
		ProposalType typeToSet = null;
		// Undoing reverts to TODAY when the creation date's year, month and getDate() all equal the
		// current date's, and to PENDING otherwise. A null creation date throws here.
		Date proposalDate = proposalEntry.getCreationDate();
		Date currentDate = new Date();
		if (proposalDate.getYear() == currentDate.getYear() && proposalDate.getMonth() == currentDate.getMonth()
				&& proposalDate.getDate() == currentDate.getDate()) {
			typeToSet = ProposalType.TODAY;
		} else {
			typeToSet = ProposalType.PENDING;
		}
		// Database first; the in-memory entry and the view follow only on success.
		result = database.unDoneProposal(proposalEntry.getId(), typeToSet);
		if (result) {
			proposalEntry.setType((typeToSet));
			detailView.setProposalEntry(proposalEntry);
			detailView.postInvalidate();
			// The check drawable returns the button to its mark-done look.
			doitProposalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.detail_check));
			sycronizeProposalStatusWS();
		}
		Log.d(String.format("Result: %B", result));
	}

	public User getCurrentUser() {
		// Opens the database before reading, since this may run from the web-service path.
		database.open();
		return database.getUser();
	}

	private void sycronizeProposalStatusWS() {


		Map<String, Object> parameters = new HashMap<String, Object>();

		// Each list below has exactly one element, so index 0 of the id, status and dates lists
		// describes the same proposal.
		parameters.put("aUserGuid", this.getCurrentUser().getGuid());

		java.util.ArrayList<String> listProposalsId = new ArrayList<String>();
		// Sends the server-side id, while the local id is used for the database calls.
		long proposalId = proposalEntry.getServerId();
		String proposalIdStr = String.valueOf(proposalId);
		listProposalsId.add(proposalIdStr);
		parameters.put("aProposalsIdList", listProposalsId);

		java.util.ArrayList<String> listProposalsStatus = new ArrayList<String>();
		listProposalsStatus.add(proposalEntry.getType().toString());
		parameters.put("aProposalsStatusList", listProposalsStatus);

		// creation and finish dates joined by '#'
		java.util.ArrayList<String> listProposalsDates = new ArrayList<String>();
		// With both dates set the value is creation#finish in yyyy-MM-dd HH:mm:ss form; with only
		// a creation date it ends in "#"; with neither it is just "#".
		String dates = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (proposalEntry.getCreationDate() != null)
			dates = df.format(proposalEntry.getCreationDate());
		dates = dates + "#";

		if (proposalEntry.getFinishDate() != null)
			dates = dates + df.format(proposalEntry.getFinishDate());

		listProposalsDates.add(dates);
		parameters.put("aProposalsDatesList", listProposalsDates);

		ServiceManagerFacade facade = ServiceManagerFacadeImpl.getInstance(ProposalDetailActivity.this);
		facade.updateProposalsStatus(parameters, new WebServiceCallback() {
			@Override
			public void onSuccess(Object response) {

				UpdateProposalsResponse res = (UpdateProposalsResponse) response;

				Log.d("WS Response Proposal status updated:");

				// Only a reply whose errorCode equals OK, ignoring case, marks the proposal
				// synchronized; any other reply, or a null one, leaves it unsynchronized.
				if ((res != null) && res.responseObj.errorCode.equalsIgnoreCase("OK")) {
					(database).setProposalSyncronizedValue(proposalEntry.getId(), true);
				} else {
					(database).setProposalSyncronizedValue(proposalEntry.getId(), false);
				}
			}

			@Override
			public void onFailure(String error) {
				// A failed request clears the synchronized flag just as an error reply does.
				Log.e(error);

				(database).setProposalSyncronizedValue(proposalEntry.getId(), false);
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
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Replays the state of an already open or closed session so a held share or a failed-login
		// toast is handled on return from login.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();

		// A push launch loads today's proposal, falling back to the first element of the full list
		// when there is none.
		if (getIntent().hasExtra("PROPOSAL_PUSH")) {
			proposalEntry = database.getTodayProposal();
			// A proposal handed out today keeps STATE OTHER: then take the newest handed-out one.
			if (proposalEntry == null && database.getAllProposals() != null)
				proposalEntry = database.getAllProposals().get(0);
		}
		// Checked second, so an explicit proposal in the intent wins over the push lookup when
		// both extras are present.
		if (getIntent().hasExtra("PROPOSAL_PARAM")) {
			proposalEntry = (ProposalEntry) getIntent().getSerializableExtra("PROPOSAL_PARAM");
		}

		// Reads proposalEntry without a null check, while the later button test allows for null.
		detailText.setText(proposalEntry.getProposalDesc());
		detailText.setGravity(Gravity.CENTER_HORIZONTAL);
		dateHour.setText(Util.getTimeString(getApplicationContext(), proposalEntry.getCreationDate()));
		detailView.setProposalEntry(proposalEntry);
		detailView.postInvalidate();

		// The button shows close for a done proposal and check for any other type, the same
		// drawables the toggle methods set.
		if (proposalEntry != null && ProposalType.DONE.compareTo(proposalEntry.getType()) == 0)
			doitProposalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.detail_close));
		else
			doitProposalBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.detail_check));

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity can restore it in onCreate.
		outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any successful result, whatever the request code, including the e-mail chooser's request
		// 1, plays the done sound through a new player.
		if (resultCode == Activity.RESULT_OK) {
			MediaPlayer myMediaPlayer = MediaPlayer.create(ProposalDetailActivity.this, R.raw.proposal_done);
			myMediaPlayer.start();
		}
		// Forwards every result so the Facebook login result reaches the session.
		uiHelper.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("onDestroy");
		uiHelper.onDestroy();
		// Releases the player created in onCreate; the ones made in onActivityResult are separate.
		myMediaPlayer.release();
		result = false;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker = EasyTracker.getInstance(this);
		// Sets the Analytics screen name before the screen view is sent.
		tracker.set("&cd", "ProposalDetail");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the device back key leaves the screen open; only detailBackBtn
		// finishes it and sets the result.
		Log.d("onBackPressed");
	}

	public class MyNetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null)
				ni.isConnectedOrConnecting();
		}
	}

	View.OnClickListener twitterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Cleared before posting so the shared Twitter helper publishes the message and
				// not just a login.
				AppPreferenceManager.getInstance(ProposalDetailActivity.this.getApplication()).getTwitterApp().onlyLogin = false;
				// Html.fromHtml then String.valueOf turns the resource's markup into plain text
				// before the proposal text follows after a space.
				Util.postTwitt(ProposalDetailActivity.this, null, String
						.valueOf(Html.fromHtml(ProposalDetailActivity.this.getString(R.string.social_proposal_share_twitter)
								+ " " + detailText.getText().toString())), sharedCallback(true));

				EasyTracker easyTracker = EasyTracker.getInstance(ProposalDetailActivity.this);
				easyTracker.send(MapBuilder.createEvent("ProposalDetails", "twitter_share",
						String.valueOf(proposalEntry.getId()) , null)
						.build());

			} catch (Exception e) {
				// Errors whose message contains "duplicate" show a duplicate-post toast; all
				// errors are printed and swallowed.
				if (e.getMessage() != null && e.getMessage().toString().contains("duplicate")) {
					Util.postAsToast(ProposalDetailActivity.this, Util.FROM.TWITTER_POST, Util.MESSAGE.DUPLICATE);
				}
				e.printStackTrace();
			}
		};
	};

	View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/HTML");

				// The body resource is split on the %@ marker, and the proposal text goes between
				// the first two pieces; a body without the marker gives one piece, and arr[1] then
				// throws, which the catch absorbs, so no mail starts.
				String[] arr = getResources().getString(R.string.SE_MESSBODY).split("\\%@");

				String subject = getResources().getString(R.string.SE_MESSUBJECT);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent
						.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(arr[0] + detailText.getText() + arr[1]));
				// Started for a result, so returning with RESULT_OK also plays the done sound in
				// onActivityResult.
				startActivityForResult(emailIntent, 1);

				EasyTracker easyTracker = EasyTracker.getInstance(ProposalDetailActivity.this);
				easyTracker.send(MapBuilder.createEvent("ProposalDetails", "email_share",
						String.valueOf(proposalEntry.getId()), null)
						.build());

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	View.OnClickListener fbListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Session session = Session.getActiveSession();

			// Shares at once only when a session is already open.
			if (session != null && session.isOpened()) {

				Util.ShareInFacebook(ProposalDetailActivity.this,
						String.valueOf(Html.fromHtml(ProposalDetailActivity.this.getString(R.string.social_proposal_share)
								+ " " + detailText.getText().toString())), sharedCallback(false));
				EasyTracker easyTracker = EasyTracker.getInstance(ProposalDetailActivity.this);
				easyTracker.send(MapBuilder.createEvent("ProposalDetails", "facebook_share",
						String.valueOf(proposalEntry.getId()), null)
						.build());

			} else {
				// Asks for publish permission and starts login through the login button; the share
				// itself waits in sharePending for onSessionStateChange.
				loginButton.setPublishPermissions(Arrays.asList("publish_actions"));
				loginButton.performClick();
				sharePending = true;
			}

		}

	};

	/**
	 * Marks the proposal shared on Twitter or Facebook once the post succeeded.
	 */
	private SocialShareCallback sharedCallback(final boolean twitter) {
		// The twitter flag picks which shared flag the database records on success; failure
		// changes nothing.
		return new SocialShareCallback() {
			public void onShareSuccess() {
				if (twitter)
					database.shareProposalInTwitter(proposalEntry.getId());
				else
					database.shareProposalInFacebook(proposalEntry.getId());
			}

			public void onShareFailure() {
			}
		};
	}

	/**
	 * Passed to uiHelper so every session change goes through onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {


		// Any opened state, including a token update, sends a held share once and then clears
		// sharePending so later state changes do not post again.
		if (state.isOpened()) {
			if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
			}
			if (sharePending) {
				Util.ShareInFacebook(ProposalDetailActivity.this,
						String.valueOf(Html.fromHtml(ProposalDetailActivity.this.getString(R.string.social_proposal_share)
								+ " " + detailText.getText().toString())), sharedCallback(false));
				EasyTracker easyTracker = EasyTracker.getInstance(ProposalDetailActivity.this);
				easyTracker.send(MapBuilder.createEvent("ProposalDetails", "facebook_share",
						String.valueOf(proposalEntry.getId()), null)
						.build());
				sharePending = false;
			}
		} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			if (sharePending) {
				Toast.makeText(ProposalDetailActivity.this.getApplicationContext(),
						R.string.FACEBOOK_AUTH_ERROR, Toast.LENGTH_LONG).show();
				sharePending = false;
			}

		}

	}
}
