/*
 * Shows the static About screen. On creation it applies two asset fonts to the header, version and
 * text views, and the back button closes the activity. Each time the activity becomes visible it
 * reports an "About" screen view to Google Analytics.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AboutActivity extends Activity {

	TextView versionTxt;
	Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Both typefaces are loaded from asset paths kept in string resources, so the font files
		// can be changed without touching code.
		Typeface fontLiteType = Typeface.createFromAsset(getApplicationContext().getAssets(), getResources().getString(R.string.FONT_LITE));
		Typeface fontRegularType = Typeface.createFromAsset(getApplicationContext().getAssets(), getResources().getString(R.string.FONT_REGULAR));

		((TextView) findViewById(R.id.headerLogo)).setTypeface(fontLiteType);

		versionTxt = ((TextView) findViewById(R.id.aboutVersionTxt));
		versionTxt.setTypeface(fontRegularType);

		((TextView) findViewById(R.id.aboutLine1)).setTypeface(fontRegularType);
		((TextView) findViewById(R.id.aboutLine2)).setTypeface(fontRegularType);
		((TextView) findViewById(R.id.aboutIdea)).setTypeface(fontLiteType);

		findViewById(R.id.preferencesBackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
   


	@Override
	protected void onStart() {
		super.onStart();

		tracker = EasyTracker.getInstance(this);
		// The screen name is set on the tracker before the app-view hit is built, so the hit is
		// recorded under "About".
		tracker.set("&cd", "About");
		tracker.send(MapBuilder.createAppView().build());
	}

}
