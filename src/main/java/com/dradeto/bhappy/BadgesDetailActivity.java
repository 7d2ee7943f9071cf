/*
 * Shows one badge passed in through the launching intent and lets the user share it on Twitter or
 * Facebook once it is unlocked. Each network is offered only if the badge has not yet been shared
 * there. Twitter sharing posts directly through a Twitt_Sharing helper stored in
 * AppPreferenceManager. Facebook sharing needs an open Session. If there is none, the hidden login
 * button asks for publish permission, sharePending is set, and onSessionStateChange posts the
 * message once the session opens. Both paths write the "shared" flag to the database through
 * sharedCallback when the post succeeds, and each share is also logged as an Analytics event.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.social.SocialShareCallback;
import com.dradeto.bhappy.social.Twitt_Sharing;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Util;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;

public class BadgesDetailActivity extends Activity {
 
	
	private TextView nameText;
	private Button twitterShareBtn;
	private Button facebookShareBtn;
	private TextView titleText;
	private ImageView badgeImage;
	private ImageView badgeLocked;
	private TextView detailText;
	private Badge badge;
    private GraphUser mUser;
	private UiLifecycleHelper uiHelper;
	/**
	 * Kept across recreation through onSaveInstanceState under PENDING_PUBLISH_KEY. It is cleared
	 * when a session opens with an updated token.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * Set when a Facebook share had to wait for login. onSessionStateChange reads it, posts once,
	 * and resets it on success or on login failure.
	 */
	boolean sharePending ;
	LoginButton loginButton;	
	Tracker tracker; 

	View.OnClickListener twitterListener = new View.OnClickListener() {
   		
   		@Override
   		public void onClick(View v) {
   		  	// Clicks do nothing unless a badge is loaded, it is unlocked, and it has not been
   		  	// shared on Twitter. This stops repeat posts after a successful share.
   		  	if(badge!=null && badge.isUnlocked() && !badge.isSharedOnTwitter()){
				try{               			
		  			// onlyLogin is switched off so the helper posts the tweet instead of only
		  			// authenticating.
		  			AppPreferenceManager.getInstance(getApplication()).getTwitterApp().onlyLogin = false;
		  			// Html.fromHtml turns the concatenated resource and view text into plain text
		  			// before posting. sharedCallback(true) marks the Twitter flag on success.
		  			Util.postTwitt(BadgesDetailActivity.this, null, String.valueOf(Html.fromHtml(  getString(R.string.social_badge_share) + " " + nameText.getText().toString() + " - " + titleText.getText().toString() + "," +" con @exampleapp." ) ) , sharedCallback(true));
		  			EasyTracker easyTracker = EasyTracker.getInstance(BadgesDetailActivity.this);
		  		    // MapBuilder.createEvent().build() returns a Map of event fields and values
		  		    // that are set and sent with the hit.
		  		    easyTracker.send(MapBuilder.createEvent("BagdesDetails",    // Event category (required)
		  		                   "twitter_share",  									// Event action (required)
		  		                   String.valueOf(badge.getId()),    // Event label         							
		  		                   null)            				  // Event value
		  		                    .build());
           		}
		  		catch(Exception exception){
					// An exception whose message contains "duplicate" is shown to the user as a
					// duplicate-post toast. Every other exception is only printed.
					if (exception.getMessage() != null && exception.getMessage().contains("duplicate")){
						 Util.postAsToast(BadgesDetailActivity.this, Util.FROM.TWITTER_POST, Util.MESSAGE.DUPLICATE);
					}
					exception.printStackTrace();
	             }
   		  	}
   		}
   	};

   	View.OnClickListener fbListener =  new View.OnClickListener() {
   		
   		@Override
   		public void onClick(View v) {
   			if(badge!=null && badge.isUnlocked() && !badge.isSharedOnFacebook()){
	   			 Session session = Session.getActiveSession();
	 	         // Posting needs an open session. Otherwise the login button is driven in code to
	 	         // request publish_actions, and the share is resumed later in
	 	         // onSessionStateChange.
	 	         if (session != null && session.isOpened()) {
	 	        	 String mssg = getString(R.string.social_badge_share) + " " + nameText.getText().toString() + " - " + titleText.getText().toString() + ". " + detailText.getText().toString();
	 	        	String finalmssg = String.valueOf(Html.fromHtml( mssg )) ; 		   
	 	        	Util.ShareInFacebook(BadgesDetailActivity.this, finalmssg, sharedCallback(false));
	 	        	EasyTracker easyTracker = EasyTracker.getInstance(BadgesDetailActivity.this);
	 	    		    // MapBuilder.createEvent().build() returns a Map of event fields and values
	 	    		    // that are set and sent with the hit.
	 	    		    easyTracker.send(MapBuilder.createEvent("BadgesDetails",     // Event category (required)
	 	    		                   "facebook_share",  				              // Event action (required)
	 	    		                   String.valueOf(badge.getId()),    // Event label         							
	 	    		                   null)            				  // Event value
	 	    		                    .build());
	 	         } else {
	 	        	 loginButton.setPublishPermissions(Arrays.asList("publish_actions"));
	 	        	 loginButton.performClick();
	 	        	 sharePending = true;
	 	        	
				}
			}
   		}
   	};
   	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.badge_detail);
		// A fresh Twitter helper is built with keys from resources and stored in the shared
		// preference manager, where twitterListener reads it back.
		AppPreferenceManager.getInstance(getApplication()).setTwitterApp(
				 new Twitt_Sharing(this, getString(R.string.CONSUMER_KEY),getString(R.string.CONSUMER_SECRET)));
		  if (savedInstanceState != null) {
		        pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		    }
	       // The Facebook UiLifecycleHelper must get every lifecycle callback this activity
	       // forwards to it: create, resume, pause, activity result, saved state and destroy. The
	       // session state depends on those calls.
	       uiHelper = new UiLifecycleHelper(this, callback);
	       uiHelper.onCreate(savedInstanceState);
	       loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
          	loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
      	        @Override
      	        public void onUserInfoFetched(GraphUser user) {
      	            mUser = user;
      	        }
      	    });
		findViewById(R.id.detailBackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Typeface fontLiteType = Typeface.createFromAsset(getApplicationContext().getAssets(), getResources().getString(R.string.FONT_LITE));
	    Typeface fontRegularType = Typeface.createFromAsset(getApplicationContext().getAssets(), getResources().getString(R.string.FONT_REGULAR));

		((TextView) findViewById(R.id.headerLogo)).setTypeface(fontLiteType);

		detailText = ((TextView) findViewById(R.id.detailText));
		detailText.setTypeface(fontLiteType);
		
		// The header view is reused to show the badge name. It is the same view that received the
		// lite font above.
		nameText = ((TextView) findViewById(R.id.headerLogo));
		titleText = ((TextView) findViewById(R.id.badgeTitle));
		titleText.setTypeface(fontRegularType);
		
		badgeImage = ((ImageView) findViewById(R.id.badgeImg));
		badgeLocked = ((ImageView) findViewById(R.id.badgeLockedImg));
		
		twitterShareBtn = ((Button) findViewById(R.id.detailTwitterBtn));
		facebookShareBtn = ((Button) findViewById(R.id.detailFbBtn));
		
		twitterShareBtn.setOnClickListener(twitterListener);
		facebookShareBtn.setOnClickListener(fbListener);

	}
	 private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	 @Override
     public void onSaveInstanceState(Bundle outState) {
	     super.onSaveInstanceState(outState);
	     outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	     uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		Session session = Session.getActiveSession();
        // Replays the current session state on resume, so a share left pending while the login UI
        // was on top is posted when the user returns.
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
		
		// The badge is read from the intent on every resume. The activity must be started with a
		// Badge under BADGE_ID_PARAM, because the lines below dereference it.
		badge = (Badge) getIntent().getSerializableExtra("BADGE_ID_PARAM");
		
		nameText.setText(badge.getName());
		titleText.setText(badge.getTitle());
		detailText.setText(badge.getDescription());
		badgeImage.setImageDrawable(getResources().getDrawable(badge.getImageBigResourceId()));
		badgeLocked.setVisibility(badge.isUnlocked() ? View.INVISIBLE : View .VISIBLE);
		
		// Locked badges keep both share buttons disabled, and the listeners also check isUnlocked
		// before acting.
		if (!badge.isUnlocked()) {
			
			twitterShareBtn.setEnabled(false);
			facebookShareBtn.setEnabled(false);
		}
		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	/**
	 * Marks the badge shared on Twitter or Facebook once the post succeeded.
	 */
	private SocialShareCallback sharedCallback(final boolean twitter) {
		// Each success opens a short-lived database, marks the matching network's flag for this
		// badge, and closes it. Failure leaves the flag unset, so the user can try again.
		return new SocialShareCallback() {
			public void onShareSuccess() {
				BHappyDatabase database = new BHappyDatabase(BadgesDetailActivity.this);
				database.open();
				if (twitter)
					database.shareBadgeInTwitter(badge.getId());
				else
					database.shareBadgeInFacebook(badge.getId());
				database.close();
			}

			public void onShareFailure() {
			}
		};
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Only an opened state triggers the pending Facebook post, which uses the same message as
     * fbListener and then clears sharePending. A failed login instead shows an error toast and
     * drops the pending share.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            if (pendingPublishReauthorization &&
                    state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                pendingPublishReauthorization = false;
            } 
            if(sharePending){
		        	 String mssg = getString(R.string.social_badge_share) + " " + nameText.getText().toString() + " - " + titleText.getText().toString() + ". " + detailText.getText().toString();
		        	String finalmssg = String.valueOf(Html.fromHtml( mssg )) ; 		   
		        	Util.ShareInFacebook(this, finalmssg, sharedCallback(false));
		        	EasyTracker easyTracker = EasyTracker.getInstance(this);
            		  	        	
		    	    easyTracker.send(MapBuilder.createEvent("BadgesDetails",  // Event category (required)
			                    "facebook_share",  							  // Event action (required)
			                    String.valueOf(badge.getId()),    // Event label         							
			                    null)            				  // Event value
			                     .build());
			     sharePending = false;
		       }	
        }else if (state == SessionState.CLOSED_LOGIN_FAILED && sharePending) {		     
		     Toast.makeText(getApplicationContext(),R.string.FACEBOOK_AUTH_ERROR,Toast.LENGTH_LONG).show();	
		     sharePending = false;
        }
	}

	@Override
	protected void onStart() {
		super.onStart();

		tracker = EasyTracker.getInstance(this);
		tracker.set("&cd", "BadgesDetails");
		tracker.send(MapBuilder.createAppView().build());
	}
}
