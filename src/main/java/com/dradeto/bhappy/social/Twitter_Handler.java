/*
 * authorize starts a chain. RequestTokenTask fetches a request token off the main thread and opens
 * TwDialog on its authorization URL, whose WebViewClient waits for the callback URL, takes
 * oauth_verifier from it and runs AccessTokenTask. That task exchanges the token and verifier for
 * an access token, saves it and reports the screen name. A failure at any step, or a cancelled
 * dialog, ends in authError. The request token is instance state shared by both tasks, and every
 * handler and caller shares the static twitterObj.
 */
package com.dradeto.bhappy.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradeto.bhappy.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth through twitter4j) and the client that Twitt_Sharing posts through.
 * The access token is kept in SharedPreferences. Twitter's URLs are twitter4j's own: its
 * twitter4j.* system properties, read by ConfigurationBuilder, may point them elsewhere.
 */
public class Twitter_Handler {

	/**
	 * Both callbacks run on the main thread, from onPostExecute or from the dialog; onComplete
	 * gets the screen name and onError a localized message.
	 */
	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	private static final String PREFS_NAME = "twitter_handler";
	private static final String PREF_TOKEN = "access_token";
	private static final String PREF_SECRET = "access_token_secret";

	/** The client statuses are posted through; signed in once an access token is stored. */
	public static Twitter twitterObj;

	private final Activity activity;
	private final String consumerKey;
	private final String consumerSecret;
	private final String callbackUrl;
	private final SharedPreferences prefs;
	private TwDialogListener listener;
	/**
	 * Written by RequestTokenTask and read by AccessTokenTask, so a second authorize before the
	 * first finishes replaces it.
	 */
	private RequestToken requestToken;

	public Twitter_Handler(Activity act, String consumer_key, String consumer_secret) {
		activity = act;
		consumerKey = consumer_key;
		consumerSecret = consumer_secret;
		callbackUrl = act.getString(R.string.CALLBACK_URL);
		prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each new handler replaces the shared client, then signs it in again from the stored
		// token if one exists.
		twitterObj = newTwitter();
		if (hasAccessToken())
			twitterObj.setOAuthAccessToken(new AccessToken(prefs.getString(PREF_TOKEN, null),
					prefs.getString(PREF_SECRET, null)));
	}

	private Twitter newTwitter() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(consumerKey);
		builder.setOAuthConsumerSecret(consumerSecret);
		return new TwitterFactory(builder.build()).getInstance();
	}

	public void setListener(TwDialogListener aListener) {
		listener = aListener;
	}

	public boolean hasAccessToken() {
		// Only the token key is checked; the secret is always saved and removed together with it.
		return prefs.getString(PREF_TOKEN, null) != null;
	}

	public void resetAccessToken() {
		prefs.edit().remove(PREF_TOKEN).remove(PREF_SECRET).commit();
		// A new client is needed because the old one still holds the access token in memory after
		// the preferences are cleared.
		twitterObj = newTwitter();
	}

	/** Gets a request token, then shows the sign-in page; the listener hears the outcome. */
	public void authorize() {
		new RequestTokenTask().execute();
	}

	private void authError() {
		listener.onError(activity.getString(R.string.TWITTER_AUTH_ERROR));
	}

	class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// A network call, so it runs in doInBackground; any exception becomes null, and
				// onPostExecute reports it on the main thread.
				requestToken = twitterObj.getOAuthRequestToken(callbackUrl);
				return requestToken.getAuthorizationURL();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			if (url == null) {
				authError();
			} else {
				new TwDialog(url).show();
			}
		}
	}

	class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
		@Override
		protected AccessToken doInBackground(String... verifier) {
			try {
				return twitterObj.getOAuthAccessToken(requestToken, verifier[0]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken token) {
			if (token == null) {
				authError();
			} else {
				// Saving both parts lets the next Twitter_Handler sign its client in at
				// construction without another login.
				prefs.edit().putString(PREF_TOKEN, token.getToken())
						.putString(PREF_SECRET, token.getTokenSecret()).commit();
				listener.onComplete(token.getScreenName());
			}
		}
	}

	/** The sign-in page in a WebView; its client catches the callback URL and the verifier. */
	class TwDialog extends Dialog {
		private final WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages other than the callback load normally; returning true for the callback
				// stops the WebView from loading it.
				if (!url.startsWith(callbackUrl))
					return false;
				// dismiss does not run the cancel listener, so authError does not fire on the
				// success path.
				dismiss();
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null)
					authError();
				else
					new AccessTokenTask().execute(verifier);
				return true;
			}
		};

		TwDialog(String url) {
			super(activity);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WebView webView = new WebView(activity);
			webView.setWebViewClient(client);
			webView.loadUrl(url);
			setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					authError();
				}
			});
		}
	}
}
