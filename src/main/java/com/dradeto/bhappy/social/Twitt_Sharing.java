/*
 * Posts a text message, optionally with an image file, to Twitter through twitter4j and reports
 * the outcome to a SocialShareCallback. shareToTwitter stores the message and file in fields. If
 * the Twitter_Handler already holds an access token, it starts the posting task right away;
 * otherwise it asks the handler to authorize, and the login listener then starts the same task or
 * reports failure. PostTwittTask shows a progress dialog and posts on a background thread. It maps
 * the outcome to OK, DUPLICATED or ERROR, then shows a toast and calls the callback.
 */
package com.dradeto.bhappy.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Util;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class Twitt_Sharing {

    private final Activity activity;
    public final Twitter_Handler mTwitter;
    SocialShareCallback shareCallback;
    private String twitt_msg;
    private File image_path;
    /**
     * When true, the task skips posting and only records the Twitter login in preferences.
     */
    public boolean onlyLogin;

    public Twitt_Sharing(Activity act, String consumer_key, String consumer_secret) {
        this.activity = act;

        mTwitter = new Twitter_Handler(activity, consumer_key, consumer_secret);
    }

    public void shareToTwitter(String msg, File Image_url, SocialShareCallback aCallback) {
        this.twitt_msg = msg;
        this.image_path = Image_url;
        // The listener is set before authorize is called so a login result can continue the share
        // with the message and file stored above.
        mTwitter.setListener(mTwLoginDialogListener);
        // A null callback is replaced with a no-op one, so the later success and failure calls
        // never need a null check.
        if (aCallback != null) {
            shareCallback = aCallback;
        } else {
            shareCallback = new SocialShareCallback() {
                @Override
                public void onShareSuccess() {

                }

                @Override
                public void onShareFailure() {

                }
            };
        }
        // Token present means post now; otherwise authorization runs first and the share continues
        // from mTwLoginDialogListener.
        if (mTwitter.hasAccessToken()) {
            showTwittDialog();
        } else
            mTwitter.authorize();
    }

    /**
     * Handles the authorization result: completion posts the pending message and marks the user
     * logged in, while an error shows a toast, marks them logged out, resets the access token and
     * reports failure.
     */
    private final Twitter_Handler.TwDialogListener mTwLoginDialogListener = new Twitter_Handler.TwDialogListener() {
        @Override
        public void onComplete(String value) {
            showTwittDialog();
            AppPreferenceManager.getInstance(activity).setIsTwitterLoged(true);
        }

        @Override
        public void onError(String value) {
            Toast.makeText(activity, R.string.TWITTER_POST_ERROR, Toast.LENGTH_LONG).show();
            AppPreferenceManager.getInstance(activity).setIsTwitterLoged(false);
            mTwitter.resetAccessToken();
            shareCallback.onShareFailure();

        }
    };

    private void showTwittDialog() {
        // The message is passed as the task argument, but doInBackground reads the twitt_msg and
        // image_path fields instead.
        new PostTwittTask().execute(twitt_msg);
    }

    public void Authorize_UserDetail() {

    }

    class PostTwittTask extends AsyncTask<String, Void, String> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            Util.ShowDialog(activity, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... twitt) {

            String responseTwitt = null;
            try {
                // Posts with the static Twitter_Handler.twitterObj client; in login-only mode
                // nothing is posted and the result is still OK.
                if (!onlyLogin)
                    Share_Pic_Text_Titter(image_path, twitt_msg, Twitter_Handler.twitterObj);
                responseTwitt = "OK";
            } catch (Exception e) {
                String message = e.getMessage();
                // Any exception whose message contains "duplicate" becomes DUPLICATED; other
                // exceptions, including ones with a null message, become ERROR.
                if(message != null && message.contains("duplicate")){
                    responseTwitt="DUPLICATED";
                }else {
                    responseTwitt = "ERROR";
                }
            }
            return responseTwitt;
        }

        @Override
        protected void onPostExecute(String result) {
            Util.ShowDialog(activity, false);
            if (result != null
                    && result.equals("OK")) {
                // In login-only mode the preference is marked logged in and the callback receives
                // onShareFailure rather than onShareSuccess.
                if (!onlyLogin) {
                    Toast.makeText(activity, R.string.TWITTER_POST_OK, Toast.LENGTH_LONG).show();
                    shareCallback.onShareSuccess();
                } else {
                    AppPreferenceManager.getInstance(activity).setIsTwitterLoged(true);
                    shareCallback.onShareFailure();
                }
            } else if (result != null
                    && result.equals("DUPLICATED")) {
                Toast.makeText(activity, R.string.TWITTER_DUPLICATED_ERROR, Toast.LENGTH_LONG).show();
                shareCallback.onShareFailure();

            }  else {
                Toast.makeText(activity, R.string.TWITTER_POST_ERROR, Toast.LENGTH_LONG).show();
                shareCallback.onShareFailure();

            }
            super.onPostExecute(result);
        }
    }

    public void Share_Pic_Text_Titter(File image_path, String message, Twitter twitter)
            throws Exception {
        try {

            StatusUpdate st = new StatusUpdate(message);
            // With a null file only the text is posted.
            if (image_path != null) {
                st.setMedia(image_path);
            }
            twitter.updateStatus(st);

        } catch (TwitterException e) {
            // Logs the Twitter error and rethrows it so PostTwittTask can classify it by message;
            // other exception types propagate without this log.
            Log.d("TAG", "Pic Upload error" + e.getErrorMessage());
            throw e;
        }

    }

}
