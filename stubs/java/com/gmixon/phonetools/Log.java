// Working replacement for the maker's helper library (com.gmixon.phonetools): logging through
// android.util.Log under one tag.
package com.gmixon.phonetools;

public class Log {

	public static final String TAG = "BHappy";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
