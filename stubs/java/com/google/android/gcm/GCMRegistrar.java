// Stand-in for Google's GCM client library: push stand-in, no network.
// register() makes a registration id (a random UUID) and hands it to the app's
// <package>.GCMIntentService as the push service would:
//   startService(Intent ACTION_REGISTRATION "com.google.android.c2dm.intent.REGISTRATION",
//                extra EXTRA_REGISTRATION_ID "registration_id" = the id).
// Whoever plays the push server hands a message the same way:
//   startService(Intent ACTION_RECEIVE "com.google.android.c2dm.intent.RECEIVE", class
//                <package>.GCMIntentService, the message's data as string extras).
// A REGISTRATION intent may instead carry EXTRA_UNREGISTERED "unregistered" (the old id) or
// EXTRA_ERROR "error" (an error id). Robolectric does not run started services by itself: the
// launcher or the test runs them (ShadowApplication's started services, resolved through the
// package manager, then Robolectric.buildService(...).create().startCommand(...)).
// State (registration id, registered-on-server flag) is kept in the SharedPreferences file
// PREFERENCES "com.google.android.gcm".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String PREFERENCES = "com.google.android.gcm";

	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device can take the stand-in's pushes. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in needs no receiver or permission in the manifest. */
	public static void checkManifest(Context context) {
	}

	/** The id the app's service was given, or "" when it has none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** Nothing to release. */
	public static void onDestroy(Context context) {
	}

	/** Kept by GCMBaseIntentService when the id arrives; a new id is not yet on the server. */
	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).putBoolean(KEY_ON_SERVER, false).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
