/*
 * Shows a splash layout, waits a number of seconds read from a string resource, then opens one
 * next screen and finishes itself. A single-thread scheduled executor runs the delay off the UI
 * thread and hands the navigation back to the UI thread. onDestroy shuts the executor down, so a
 * jump still pending when the splash is destroyed is dropped.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dradeto.bhappy.util.AppPreferenceManager;
import com.gmixon.phonetools.Util;
import com.google.analytics.tracking.android.Tracker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends Activity {
	private ScheduledExecutorService scheduleTaskExecutor;
	
	Tracker tracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		Util.setStrictMode();

		scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
		// The resource must hold a plain integer, or Integer.valueOf throws NumberFormatException
		// here; with "3" the jump happens about three seconds after onCreate.
		int splashTime=Integer.valueOf(getString(R.string.TIME_TO_SPLASH));
		scheduleTaskExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				SplashActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						// The tutorial check comes first, so a user who is already logged in still
						// sees the tutorial until it has been marked displayed.
						if (!AppPreferenceManager.getInstance(getApplication()).isTutorialDisplayed()) {

							Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
							startActivity(intent);
							finish();
						}else if (AppPreferenceManager.getInstance(getApplication()).isUserLogged() ) {

							Intent intent = new Intent(getApplicationContext(), BHappyMainActivity.class);
							startActivity(intent);
							finish();
						} else {

							Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}
				});
			}
		}, splashTime, TimeUnit.SECONDS);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		scheduleTaskExecutor.shutdownNow();
	}

}
