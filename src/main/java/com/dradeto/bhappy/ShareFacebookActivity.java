/*
 * Lets the user edit a text and post it on Facebook. The send button posts at once if a session is
 * open. Otherwise it starts a Facebook login with the publish permission and marks the share as
 * pending. onSessionStateChange, called by the UiLifecycleHelper callback or from onResume, posts
 * the pending text once the session opens, or drops it with an error toast if the login fails. A
 * successful post closes the screen.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dradeto.bhappy.social.SocialShareCallback;
import com.dradeto.bhappy.util.Util;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;

public class ShareFacebookActivity extends Activity {
	private EditText proposalDescTxt;
	private UiLifecycleHelper uiHelper;
	LoginButton loginButton;
	Tracker tracker;
	/**
	 * True only between a send click that started a login and the moment that login opens or
	 * fails.
	 */
	boolean sharePending;
	/**
	 * A failed post leaves the screen and its text in place, so the user can press send again.
	 */
	SocialShareCallback shareCallback = new SocialShareCallback() {
		public void onShareSuccess() {
			finish();
		}

		public void onShareFailure() {
		}
	};

	/**
	 * This launches a login only on the path where no open session exists; the flag set just after
	 * performClick is read later by the session callback.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(final View v) {
			Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				shareText();
			} else {
				// Without an open session, log in first; onSessionStateChange posts once it opens.
				loginButton.setPublishPermissions(Arrays.asList("publish_actions"));
				loginButton.performClick();
				sharePending = true;
			}
		}
	};

	private void shareText() {
		// Html.fromHtml strips the markup before posting, so "<b>hi</b>" is posted as "hi".
		Util.ShareInFacebook(ShareFacebookActivity.this,
				String.valueOf(Html.fromHtml(proposalDescTxt.getText().toString())), shareCallback);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_facebook);

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);

		findViewById(R.id.prefPropCancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		proposalDescTxt = (EditText) findViewById(R.id.propDescText);

		findViewById(R.id.prefPropSendBtn).setOnClickListener(facebookListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A login finished while paused still posts the pending share.
		Session session = Session.getActiveSession();
		// Only an opened or closed session is replayed; for a session still opening, the status
		// callback will report it later.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		uiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker = EasyTracker.getInstance(this);
		// CONFIGURE SCREEN NAME
		tracker.set("&cd", "ShareFacebook");
		// SEND AN EVENT TYPE AS VIEW (SCREEN VIEW)
		tracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Field initializers run before onCreate, so this callback is already set when onCreate passes
	 * it to UiLifecycleHelper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			if (sharePending) {
				sharePending = false;
				shareText();
			}
		} else if (state == SessionState.CLOSED_LOGIN_FAILED && sharePending) {
			Toast.makeText(getApplicationContext(), R.string.FACEBOOK_AUTH_ERROR, Toast.LENGTH_LONG).show();
			sharePending = false;
		}
	}

}
