/*
 * Screen for posting the text the user types to Twitter through the Twitt_Sharing helper kept in
 * AppPreferenceManager. onCreate installs a new helper built from the consumer key and secret
 * string resources. The send button clears the helper's onlyLogin flag and passes the text to
 * Util.postTwitt together with shareCallback. That callback closes the screen once the post
 * succeeds.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.social.SocialShareCallback;
import com.dradeto.bhappy.social.Twitt_Sharing;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class ShareTwitterActivity extends Activity {
	private EditText proposalDescTxt;
	BHappyDatabase database;
	Tracker tracker;
	/**
	 * On success the screen closes. On failure it stays open with the text intact, so the user can
	 * send again.
	 */
	SocialShareCallback shareCallback = new SocialShareCallback() {
		public void onShareSuccess() {
			finish();
		}

		public void onShareFailure() {
		}
	};

	View.OnClickListener twitterListener = new View.OnClickListener() {
		public void onClick(final View v) {

			try {
				AppPreferenceManager.getInstance(getApplication()).getTwitterApp().onlyLogin = false;
				// Html.fromHtml parses the typed text as HTML and String.valueOf flattens the
				// result back to plain text, so any tags or entities are turned into text before
				// posting.
				Util.postTwitt(ShareTwitterActivity.this, null,
						String.valueOf(Html.fromHtml(proposalDescTxt.getText().toString())), shareCallback);
			} catch (Exception e) {

				// Only an exception whose message contains duplicate produces a toast; every other
				// exception is just printed.
				if (e.getMessage() != null && e.getMessage().toString().contains("duplicate")) {
					Util.postAsToast(ShareTwitterActivity.this, Util.FROM.TWITTER_POST, Util.MESSAGE.DUPLICATE);
				}
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_twitter);

		// Each time the screen is created, a new helper replaces any earlier one stored in
		// AppPreferenceManager.
		AppPreferenceManager.getInstance(getApplication()).setTwitterApp(
				new Twitt_Sharing(this, getString(R.string.CONSUMER_KEY), getString(R.string.CONSUMER_SECRET)));

		findViewById(R.id.prefPropCancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		database = new BHappyDatabase(getApplicationContext());
		database.open();
		proposalDescTxt = (EditText) findViewById(R.id.propDescText);

		findViewById(R.id.prefPropSendBtn).setOnClickListener(twitterListener);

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
		// The database opened in onCreate is closed only here, when the activity is destroyed.
		database.close();
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker = EasyTracker.getInstance(this);
		// CONFIGURE SCREEN NAME
		tracker.set("&cd", "ShareTwitter");
		// SEND AN EVENT TYPE AS VIEW (SCREEN VIEW)
		tracker.send(MapBuilder.createAppView().build());
	}

}
