package com.dradeto.bhappy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.util.Common;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.ws.GCMServerUtilities;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Gets what the push service hands this app: its registration id (sent on to the BHappy server
 * for the stored user) and its messages (extras "message" and, for a new happy pack, "packageId").
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String CHANNEL_ID = "bhappy_push";

	public GCMIntentService() {
		super();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Util.displayMessage(context, context.getString(R.string.gcm_registered, registrationId));
		BHappyDatabase database = new BHappyDatabase(context);
		database.open();
		String userGuid = database.getUserGuid();
		database.close();
		GCMServerUtilities.register(context, userGuid != null ? userGuid : "", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Util.displayMessage(context, context.getString(R.string.gcm_unregistered, registrationId));
	}

	@Override
	protected void onError(Context context, String errorId) {
		Util.displayMessage(context, context.getString(R.string.gcm_error, errorId));
	}

	/**
	 * Shows the message, asks ProposalFragment to download a pack named by "packageId" (now, or
	 * at its next start) and posts a notification that opens today's proposal.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra(Common.EXTRA_MESSAGE);
		if (message == null) {
			message = context.getString(R.string.gcm_message);
		}
		Util.displayMessage(context, message);

		String packageId = intent.getStringExtra(Common.PACAGE_ID);
		if (packageId != null) {
			// Kept for ProposalFragment.onStart when no list is open to take the broadcast.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(Common.PREFERENCE_KEY_PACKAGE_ID, packageId).commit();
			Intent push = new Intent(Common.ACTION_PROPOSAL_PUSH);
			push.putExtra(Common.PACAGE_ID, packageId);
			context.sendBroadcast(push);
		}

		Intent detail = new Intent(context, ProposalDetailActivity.class);
		detail.putExtra(Common.ACTION_PROPOSAL_PUSH, true);
		detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detail,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name))
				.setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true);
		manager.notify(0, builder.build());
	}
}
