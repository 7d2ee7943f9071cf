// Working replacement for the maker's helper library (com.gmixon.phonetools): strict mode set-up.
package com.gmixon.phonetools;

import android.os.StrictMode;

public class Util {

	/** Lets the main thread do disk and network work (the app makes some calls there). */
	public static void setStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
