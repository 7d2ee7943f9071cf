/*
 * Drives the purchase of a happy pack end to end under Robolectric. Each pack test registers a
 * user through Host, opens the packs pager and taps a pack by name. runForResult then plays the
 * purchase activity, the StoreStandIn buy screen and the return of the result by hand, because the
 * test runner starts no activity on its own. A paid answer needs StoreStandIn.payNextPurchase
 * before the tap; without it the flow ends in buy_failed. openHappyPacks must run first, since it
 * sets main, which tapPack, pack and the badge checks read.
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
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.dradeto.bhappy.billing.BillingMainActivity;
import com.dradeto.bhappy.billing.HappyPackSku;
import com.dradeto.bhappy.billing.Navigator;
import com.dradeto.bhappy.billing.PurchaseHappyPackActivity;
import com.dradeto.bhappy.entity.HappyPack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Buying a happy pack through PurchaseHappyPackActivity, IabHelper and the store stand-in;
 * BillingMainActivity and Navigator.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Used both to register in openHappyPacks and to look up the server user in guid(), so the two
	 * always refer to the same account.
	 */
	private static final String EMAIL = "buyer@example.com";

	/**
	 * Set only by openHappyPacks; it stays null in tests that build their activities directly.
	 */
	private BHappyMainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Test
	public void unpaidStoreEndsInBuyFailedAndPackStaysLocked() throws Exception {
		// No payNextPurchase is queued here, so the store's answer is not a paid purchase.
		Activity buy = runForResult(tapPack(openHappyPacks(), "Kindness"));

		assertTrue(buy instanceof PurchaseHappyPackActivity);
		assertEquals(main.getString(R.string.buy_failed), latestAlertMessage());
		HappyPack pack = pack(2);
		assertTrue(pack.isLocked());
		assertFalse(pack.isBought());
		assertFalse(main.getBuyerBadge().isUnlocked());
		// Both the server's pack list and the local PROPOSAL table must be untouched by a failed
		// buy.
		assertFalse(Host.server.getUserPacks(guid()).contains(2));
		assertTrue(proposalIds().isEmpty());
	}

	@Test
	public void paidPurchaseBuysPackUnlocksBuyerAndDownloadsItsProposals() throws Exception {
		ViewPager pager = openHappyPacks();
		StoreStandIn.payNextPurchase();
		runForResult(tapPack(pager, "Kindness"));

		assertEquals(main.getString(R.string.buy_success_first), latestAlertMessage());
		HappyPack pack = pack(2);
		assertFalse(pack.isLocked());
		assertTrue(pack.isBought());
		assertTrue(main.getBuyerBadge().isUnlocked());
		// The proposals download after the buy completes, so this polls up to 10000 ms until five
		// rows with server id of 200 or more exist.
		assertTrue(Host.idleUntil(() -> proposalIds().size() == 5, 10000));
		assertEquals("[201, 202, 203, 204, 205]", proposalIds().toString());
		assertTrue(Host.server.getUserPacks(guid()).contains(2));
		assertTrue(Host.texts(main).contains(main.getString(R.string.item_bougth_price_text)));
	}

	@Test
	public void noStoreBoundEndsInNotAvailableToast() throws Exception {
		// With the bind action unbindable, the purchase activity finishes during setup, and
		// runForResult skips the store screen.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(StoreStandIn.BIND_ACTION);
		Activity buy = runForResult(tapPack(openHappyPacks(), "Kindness"));

		assertTrue(buy.isFinishing());
		assertEquals("Sorry buying a happy pack is not available at this current time",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		// This failure shows only a toast, never an alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(pack(2).isLocked());
	}

	@Test
	public void billingMainButtonReachesPurchaseWithItsSku() throws Exception {
		Activity billing = Robolectric.buildActivity(BillingMainActivity.class).setup().get();
		billing.findViewById(R.id.main_passport_image).performClick();
		Host.idle();

		// peek leaves the entry in place, so runForResult below can still take the same started
		// intent.
		IntentForResult started = shadowOf(billing).peekNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(PurchaseHappyPackActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(HappyPackSku.SKU_02, started.intent.getStringExtra("HAPPY_PACK_SKU_PARAM"));
		assertEquals(Navigator.REQUEST_HAPPYPACK_PURCHASE, started.requestCode);
		runForResult(billing);
		// No paid purchase was queued, so BillingMainActivity reports buy_failed, here as a toast.
		assertEquals(billing.getString(R.string.buy_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyTheFirstPaidPackGivesTheFirstPurchaseAlert() throws Exception {
		ViewPager pager = openHappyPacks();
		StoreStandIn.payNextPurchase();
		runForResult(tapPack(pager, "Kindness"));
		assertEquals(main.getString(R.string.buy_success_first), latestAlertMessage());

		// Queued again for the second purchase.
		StoreStandIn.payNextPurchase();
		runForResult(tapPack(pager, "Friends & Family"));
		// The second paid pack gets buy_success, not the first-purchase text.
		assertEquals(main.getString(R.string.buy_success), latestAlertMessage());
		assertTrue(pack(3).isBought());
	}

	@Test
	public void storeAnswerOtherThanAPaidPurchaseOfTheAskedSkuFails() throws Exception {
		// The user backs out of the store's buy screen.
		StoreStandIn.payNextPurchase();
		Activity buy = purchase(HappyPackSku.SKU_04);
		// Hands a cancel straight to the purchase activity under the request code of the buy
		// intent it sent, without running the store screen.
		shadowOf(buy).callOnActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_CANCELED, null);
		assertFailed(buy);

		// A paid answer of the store, but for another sku than the one asked.
		StoreStandIn.payNextPurchase();
		Context app = RuntimeEnvironment.getApplication();
		// Asks the store directly for a buy intent for SKU_03 (API version 3, in-app type), only
		// to get an answer that names another sku.
		Bundle answer = new StoreStandIn(app).getBuyIntent(3, app.getPackageName(), HappyPackSku.SKU_03, "inapp", "");
		// The intent saved inside the returned PendingIntent becomes the RESULT_OK data for the
		// SKU_05 purchase.
		Intent other = shadowOf((PendingIntent) answer.getParcelable("BUY_INTENT")).getSavedIntent();
		StoreStandIn.payNextPurchase();
		buy = purchase(HappyPackSku.SKU_05);
		shadowOf(buy).callOnActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode,
				Activity.RESULT_OK, other);
		assertFailed(buy);
	}

	/**
	 * Builds PurchaseHappyPackActivity with no parent, so callers feed the store's answer in
	 * through callOnActivityResult, and asserts a buy intent was sent.
	 */
	private static Activity purchase(String sku) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseHappyPackActivity.class)
				.putExtra("HAPPY_PACK_SKU_PARAM", sku);
		Activity buy = Robolectric.buildActivity(PurchaseHappyPackActivity.class, intent).setup().get();
		Host.idle();
		assertNotNull("no buy intent sent", shadowOf(buy).getLastIntentSenderRequest());
		return buy;
	}

	/**
	 * The failure result the purchase activity must leave: finishing, RESULT_CANCELED and the
	 * failed flag set to true.
	 */
	private static void assertFailed(Activity buy) {
		Host.idle();
		assertTrue(buy.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		assertTrue(shadowOf(buy).getResultIntent().getBooleanExtra("HAPPY_PACK_BUY_RESULT_FAILED_PARAM", false));
	}

	/** From the start: registered, the packs stored, then the menu's Happy packs button. */
	private ViewPager openHappyPacks() throws Exception {
		main = Host.registerFromStart("Buyer", EMAIL, "secret1");
		// getAllHappyPacks can be null until the packs are stored, hence the null check before
		// counting the 12 packs.
		assertTrue(Host.idleUntil(() -> main.getAllHappyPacks() != null && main.getAllHappyPacks().size() == 12, 10000));
		main.findViewById(R.id.mainMenuBtn).performClick();
		Host.idle();
		main.findViewById(R.id.menuHPackBtn).performClick();
		Host.idle();
		return (ViewPager) main.findViewById(R.id.hpPager);
	}

	/** Turns to the pack's page and taps its name; returns the activity that started the purchase. */
	private Activity tapPack(ViewPager pager, String name) {
		List<HappyPack> packs = main.getAllHappyPacks();
		// Moves the pager to the adapter index whose pack has this name; if no name matches, the
		// search below throws.
		for (int i = 0; i < packs.size(); i++) {
			if (name.equals(packs.get(i).getName()))
				pager.setCurrentItem(i);
		}
		Host.idle();
		// ViewPager holds only the pages near the current one as children, and their order need
		// not follow the adapter, so pages are matched by the name they show.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView nameTxt = (TextView) pager.getChildAt(i).findViewById(R.id.hpNameTxt);
			if (nameTxt != null && name.equals(nameTxt.getText().toString())) {
				nameTxt.performClick();
				Host.idle();
				// main is returned because it is the activity that starts the purchase for result.
				return main;
			}
		}
		throw new AssertionError("no page for " + name);
	}

	/**
	 * Runs the activity that the parent started for result (and, while it waits, the store's buy
	 * screen), then hands its result back to the parent as Android would. Returns the child.
	 */
	@SuppressWarnings("unchecked")
	private static Activity runForResult(Activity parent) throws Exception {
		// get consumes the entry, so the next call sees the next started activity.
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		Class<Activity> type = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
		Activity child = Robolectric.buildActivity(type, started.intent).setup().get();
		Host.idle();
		// A child that finished during setup has already set its result; any other child is
		// waiting for the store's answer.
		if (!child.isFinishing())
			runStoreBuyScreen(child);
		assertTrue(child.isFinishing());
		// receiveResult matches the original intent to its request code and calls the parent's
		// onActivityResult with the child's result.
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		Host.idle();
		return child;
	}

	/** The store's buy screen, started through the buy intent the store answered; its answer handed back. */
	private static void runStoreBuyScreen(Activity purchase) {
		IntentSenderRequest request = shadowOf(purchase).getLastIntentSenderRequest();
		assertNotNull("no buy intent sent", request);
		// The buy intent arrives as a RoboIntentSender; the intent saved in its PendingIntent is
		// the one that starts StoreStandIn.BuyActivity.
		PendingIntent buyIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
		Activity store = Robolectric.buildActivity(StoreStandIn.BuyActivity.class,
				shadowOf(buyIntent).getSavedIntent()).setup().get();
		// The store screen sets its result during setup, and that code and intent are forwarded
		// under the request's code.
		shadowOf(purchase).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
				shadowOf(store).getResultIntent());
		Host.idle();
	}

	private HappyPack pack(long serverId) {
		for (HappyPack pack : main.getAllHappyPacks()) {
			if (pack.getIdServer() == serverId)
				return pack;
		}
		throw new AssertionError("no pack " + serverId);
	}

	private static String guid() {
		// The server keys user packs by guid, so the guid is read from the server record for
		// EMAIL.
		return Host.server.getUser(EMAIL).guid;
	}

	private static String latestAlertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert", alert);
		return shadowOf(alert).getMessage().toString();
	}

	/** Server ids of the proposals of the paid packs (ids from 200) stored in the app's database. */
	private static List<Long> proposalIds() {
		List<Long> ids = new ArrayList<Long>();
		// Opens the app's database file read-only by path, without going through the app's own
		// database class.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("bhappy_database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// SERVER_ID>=200 ordered ascending, so toString gives a fixed order such as [201, 202,
		// 203, 204, 205].
		Cursor cursor = db.query("PROPOSAL", new String[] { "SERVER_ID" }, "SERVER_ID>=?",
				new String[] { "200" }, null, null, "SERVER_ID");
		while (cursor.moveToNext())
			ids.add(cursor.getLong(0));
		// Closed on every call because idleUntil may poll this many times.
		cursor.close();
		db.close();
		return ids;
	}
}
