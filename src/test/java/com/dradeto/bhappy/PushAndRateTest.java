/*
 * Tests push messages handled by GCMIntentService, and the rate prompt that Main shows on some of
 * its starts. The push helper hands the service an intent with a message and an optional
 * packageId. runStartedPushService runs the service Main asked for, so that device registration
 * reaches Host.server. The rate tests count starts with Host.startFromSplash and find the prompt
 * by its title. serverIds, packByServerId and todayProposal each open their own connection to the
 * app's database to check what a push stored.
 */
package com.dradeto.bhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.server.BHappyServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Push messages (GCM stand-in, GCMIntentService, GCMServerUtilities) and the rate prompt
 * (RateMeMaybe, counted each time the proposal list starts).
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndRateTest {

	private static final String EMAIL = "ana@example.com";

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	// Main's registration reaches the server; a plain message is shown as a toast.
	@Test
	public void registrationReachesServerAndMessageShowsToast() throws Exception {
		Host.registerFromStart("Ana", EMAIL, "secret");
		// Runs the push service Main started, so its registration can complete.
		runStartedPushService();
		assertTrue(Host.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app), 10000));

		List<Map<String, String>> devices = Host.server.getDevices();
		assertEquals(1, devices.size());
		assertEquals(Host.server.getUser(EMAIL).guid, devices.get(0).get("aUserGuid"));
		assertEquals(GCMRegistrar.getRegistrationId(app), devices.get(0).get("aDeviceToken"));
		// The device is sent with the user's guid, the registration id and the GOOGLE platform.
		assertEquals("GOOGLE", devices.get(0).get("aPlatformDevice"));

		push("Be kind today", null);
		// A message with no packageId becomes a toast prefixed "New Message: ".
		assertEquals("New Message: Be kind today", ShadowToast.getTextOfLatestToast());
	}

	// A message naming a pack downloads its proposals; the notification opens today's proposal.
	@Test
	public void packMessageDownloadsPackAndNotificationOpensToday() throws Exception {
		Host.registerFromStart("Ana", EMAIL, "secret");
		runStartedPushService();
		BHappyServer.Pack pack = Host.server.getPack(2);

		push("A new happy pack", "2");
		assertTrue(Host.idleUntil(() -> serverIds().size() == 10, 10000));
		for (BHappyServer.Proposal proposal : pack.proposals)
			assertTrue(serverIds().contains(proposal.id));
		assertTrue(Host.server.getUserPacks(Host.server.getUser(EMAIL).guid).contains(2));
		// The pack is recorded on the server for the user and marked bought locally.
		assertTrue(packByServerId(2).isBought());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		// The notification's pending intent is used as it stands to build the detail.
		Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		Activity detail = Robolectric.buildActivity(ProposalDetailActivity.class, open).setup().get();
		ProposalEntry today = todayProposal();
		assertNotNull(today);
		assertEquals(today.getProposalDesc(), ((TextView) detail.findViewById(R.id.detailText)).getText().toString());
	}

	// A pack pushed while Main is closed is downloaded at the next start.
	@Test
	public void packPushedWhileClosedIsDownloadedAtNextStart() throws Exception {
		BHappyMainActivity main = Host.registerFromStart("Ana", EMAIL, "secret");
		// Back closes Main, so the push arrives while no Main is running.
		main.onBackPressed();
		Host.back(main, null);
		push("A new happy pack", "10");
		String guid = Host.server.getUser(EMAIL).guid;
		// The server does not list pack 10 yet, so the push alone did not download it.
		assertFalse(Host.server.getUserPacks(guid).contains(10));

		Host.startFromSplash();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Wait until the pack's proposals appear in the database after the restart.
		assertTrue(Host.idleUntil(() -> serverIds().contains(1001), 10000));
		for (BHappyServer.Proposal proposal : Host.server.getPack(10).proposals)
			assertTrue(serverIds().contains(proposal.id));
		assertTrue(Host.server.getUserPacks(guid).contains(10));
		// The saved pack id is emptied once the download is done.
		assertTrue(Host.idleUntil(() -> "".equals(prefs.getString("PREFERENCE_KEY_PACKAGE_ID", null)), 10000));
	}

	// No prompt before the third start of the list, then the prompt; Not now counts again;
	// Never keeps it away.
	@Test
	public void ratePromptAfterThirdLaunchNotNowAndNever() throws Exception {
		Host.registerFromStart("Ana", EMAIL, "secret");
		// Registration is the first start of the list, so no prompt shows.
		assertNull(rateDialog());
		Host.startFromSplash();
		assertNull(rateDialog());
		Host.startFromSplash();
		// The third start shows the prompt.
		AlertDialog dialog = rateDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.rate_text), shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(R.string.rate_btn_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(app.getString(R.string.rate_btn_not_now), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals(app.getString(R.string.rate_btn_never), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// Not now restarts the count: two starts go by without the prompt, and the third shows it.
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		Host.startFromSplash();
		Host.startFromSplash();
		assertNull(rateDialog());
		Host.startFromSplash();
		dialog = rateDialog();
		assertNotNull(dialog);

		// After Never, no prompt shows on the next start.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		Host.startFromSplash();
		assertNull(rateDialog());
	}

	// Yes opens the store app's page (market:) and stops the prompts.
	@Test
	public void rateYesOpensStoreApp() throws Exception {
		// The package manager is told that a store app resolves the market: intent, so Yes opens
		// that intent.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "StoreActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dradeto.bhappy")), store);
		Host.registerFromStart("Ana", EMAIL, "secret");
		Host.startFromSplash();
		Activity main = Host.startFromSplash();
		click(rateDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.dradeto.bhappy", intent.getDataString());
		Host.startFromSplash();
		// After Yes, no further prompts appear.
		assertNull(rateDialog());
	}

	// With no store app, Yes opens the store's web page.
	@Test
	public void rateYesWithoutStoreAppOpensWebPage() throws Exception {
		Host.registerFromStart("Ana", EMAIL, "secret");
		Host.startFromSplash();
		Activity main = Host.startFromSplash();
		click(rateDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// With nothing resolving market:, Yes opens the web URL instead.
		assertEquals("https://play.google.com/store/apps/details?id=com.dradeto.bhappy", intent.getDataString());
	}

	/** Runs the started push service as Android would; returns false when none was started. */
	private boolean runStartedPushService() throws Exception {
		Intent intent;
		// Drains the started services, skipping any that are not for GCMIntentService.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				Host.startService(intent);
				return true;
			}
		}
		return false;
	}

	/** A message handed in as the push stand-in would hand it. */
	private void push(String message, String packageId) throws Exception {
		// The intent carries the receive action and names GCMIntentService directly. packageId is
		// added only when it is given.
		Intent intent = new Intent(GCMRegistrar.ACTION_RECEIVE);
		intent.setClassName(app, GCMIntentService.class.getName());
		intent.putExtra("message", message);
		if (packageId != null)
			intent.putExtra("packageId", packageId);
		Host.startService(intent);
	}

	/** The rate dialog when one shows, else null. */
	private AlertDialog rateDialog() {
		// Idles first so that a pending prompt has shown.
		Host.idle();
		String title = app.getString(R.string.rate_title);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, so a dismissed earlier prompt is never returned.
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		}
		return null;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Host.idle();
	}

	private List<Integer> serverIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Opens the app's database file read-only on a separate connection and lists the raw
		// SERVER_ID values.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bhappy_database.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT SERVER_ID FROM PROPOSAL", null);
		while (cursor.moveToNext())
			ids.add(cursor.getInt(0));
		cursor.close();
		db.close();
		return ids;
	}

	private HappyPack packByServerId(long id) {
		// Opens a new BHappyDatabase handle; returns null when no pack has that server id.
		BHappyDatabase database = new BHappyDatabase(app);
		database.open();
		for (HappyPack pack : database.getAllHappyPacks()) {
			if (pack.getIdServer() == id)
				return pack;
		}
		return null;
	}

	/** The proposal handed out today, as the list marks it. */
	private ProposalEntry todayProposal() {
		// Returns the first proposal dated today, or null when there is none.
		BHappyDatabase database = new BHappyDatabase(app);
		database.open();
		for (ProposalEntry proposal : database.getAllProposals()) {
			if (proposal.isForToday())
				return proposal;
		}
		return null;
	}
}
