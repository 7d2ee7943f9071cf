// Stand-in for Google Analytics (tracking.android): one tracker for the app that sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker implements Tracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	@Override
	public void set(String key, String value) {
	}

	@Override
	public void send(Map<String, String> params) {
	}
}
