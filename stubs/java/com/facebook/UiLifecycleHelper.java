// Stand-in for the Facebook SDK: sign-in stand-in, no network.
// Makes a new (not yet opened) active session when there is none, and keeps an activity's
// StatusCallback registered with the session stand-in while the activity is resumed (onResume
// adds it, onPause and onDestroy remove it).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session());
		}
	}

	public void onResume() {
		if (callback != null && !Session.helperCallbacks.contains(callback)) {
			Session.helperCallbacks.add(callback);
		}
	}

	public void onPause() {
		Session.helperCallbacks.remove(callback);
	}

	public void onDestroy() {
		Session.helperCallbacks.remove(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
