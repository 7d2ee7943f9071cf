/*
 * Shows a web page whose URL comes in the launching intent, with a button that closes the screen,
 * and reports a screen view to Google Analytics each time it starts.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.gmixon.phonetools.Log;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class TermsAndPrivacyActivity extends Activity{
	
	 WebView webView;
	 Tracker tracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_privacy);
		
		findViewById(R.id.prefPropCancelBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		 webView = (WebView) findViewById(R.id.termsPrivacyWebView);
		
		
		webView.getSettings().setJavaScriptEnabled(true);

		
		// Without the TERM_PRIVACY_LINK_PARAM extra nothing is loaded and the WebView stays empty.
		if(getIntent().hasExtra("TERM_PRIVACY_LINK_PARAM")){
			Log.d("Url: "+getIntent().getStringExtra("TERM_PRIVACY_LINK_PARAM"));
			webView.loadUrl(getIntent().getStringExtra("TERM_PRIVACY_LINK_PARAM"));
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		 // This runs in onStart, so the view is counted again each time the activity returns to
		 // the foreground, not only on creation.
		 tracker=EasyTracker.getInstance(this);
		
		// "&cd" is the screen name field
		tracker.set("&cd", "TermsUsesAndPrivacy");
		tracker.send(MapBuilder.createAppView().build());
		
	}

}
