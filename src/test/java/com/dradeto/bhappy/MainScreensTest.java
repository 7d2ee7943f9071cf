/*
 * Robolectric tests that drive the app's main screens after a fresh registration, using Host's
 * loopback server and its helpers for moving between activities. Each test begins with start(),
 * which registers a user and waits until the proposal list has rows and every server pack is
 * stored. The tests then click views and check the screen texts, the intents started, alerts,
 * toasts, the app's database rows and what the server recorded. Helpers open a menu screen by
 * tapping the shown fragment's menu button and then a menu entry. A static database connection and
 * Gallery.path are shared with the helpers; setUp resets the database reference and tearDown
 * settles web calls, restores the locale and closes the connection.
 */
package com.dradeto.bhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.fm.BadgesFragment;
import com.dradeto.bhappy.fm.HappyPacksFragment;
import com.dradeto.bhappy.fm.PreferenceFragment;
import com.dradeto.bhappy.fm.ProfileFragment;
import com.dradeto.bhappy.fm.ProposalFragment;
import com.dradeto.bhappy.server.BHappyServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The main screens from the start: side menu, profile, happy packs, shares, suggestion, error report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {

	/**
	 * Used both to register the user and as the expected address in the bug report body and on the
	 * error screen, so all three stay consistent.
	 */
	private static final String EMAIL = "ana@example.com";

	/**
	 * Static so the static helpers can reach it; database() opens it lazily, so a test that never
	 * reads the database leaves it null.
	 */
	private static BHappyDatabase db;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Drops the previous test's reference, so this test's first database() call opens a new
		// connection.
		db = null;
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
		// happyPacksShowPacksAndPrices sets a language with no country; resetting here keeps that
		// default locale from reaching later tests in the same JVM.
		Locale.setDefault(Locale.US);
		if (db != null)
			db.close();
	}

	/** Counters, picture, every navigation button, the menu button slides the menu. */
	@Test
	public void sideMenuShowsCountersAndNavigates() throws Exception {
		BHappyMainActivity main = start();
		// The returned value is the server-side total of done points, which the menu counter must
		// match.
		int points = doTodaysProposal(main);

		assertFalse(main.getSlidingMenu().isMenuShowing());
		current(main).getView().findViewById(R.id.mainMenuBtn).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertEquals(String.valueOf(points), text(main, R.id.menuHappyPoints));
		assertEquals(String.valueOf(unlockedBadges()), text(main, R.id.menuBadges));
		// Exactly one proposal was marked done, by doTodaysProposal.
		assertEquals("1", text(main, R.id.menuProposals));
		assertEquals(View.VISIBLE, main.findViewById(R.id.menuProfileImg).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.profilePicture).getVisibility());
		current(main).getView().findViewById(R.id.mainMenuBtn).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());

		// Parallel arrays: the button at index i must open the fragment class at index i, so keep
		// their order and length matched.
		int[] buttons = { R.id.menuProfileBtn, R.id.menuTrophyBtn, R.id.menuHPackBtn, R.id.menuInfoBtn, R.id.menuProposalBtn };
		Class<?>[] screens = { ProfileFragment.class, BadgesFragment.class, HappyPacksFragment.class,
				PreferenceFragment.class, ProposalFragment.class };
		for (int i = 0; i < buttons.length; i++) {
			go(main, buttons[i]);
			assertEquals(screens[i], current(main).getClass());
			assertTrue(current(main).isVisible());
			// Each menu entry also closes the menu once its screen is shown.
			assertFalse(main.getSlidingMenu().isMenuShowing());
		}
	}

	/** Counters; name and gallery picture saved in the USER row; "pp" refreshes the menu picture. */
	@Test
	public void profileEditsNameAndPicture() throws Exception {
		BHappyMainActivity main = start();
		int points = doTodaysProposal(main);
		go(main, R.id.menuProfileBtn);
		View profile = current(main).getView();
		assertEquals(String.valueOf(points), text(profile, R.id.profileHappyPointsLabel));
		assertEquals(unlockedBadges() + "/15", text(profile, R.id.profileBadgesPointsLabel));
		// One proposal done out of all of pack 1's proposals on the server.
		assertEquals("1/" + Host.server.getPack(1).proposals.size(), text(profile, R.id.profileProposalLabel));
		assertEquals("1", text(profile, R.id.profileDonePointsLabel));
		assertEquals("0", text(profile, R.id.profilePendingPointsLabel));
		// At this point the user holds one of the server's packs.
		assertEquals("1/" + Host.server.getPacks().size(), text(profile, R.id.profilePackagePointsLabel));

		// A picture in the gallery, as the media provider knows it.
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0001.png");
		// Creates DCIM if needed so the FileOutputStream below can create the file.
		picture.getParentFile().mkdirs();
		// A solid red picture, so the centre pixel checked later shows that this exact image
		// reached the menu.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Makes Gallery answer queries on the media store authority, so the app can turn the
		// picked content URI into a file path.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// Gallery returns this path for any URI, so this field, not the "7" appended below,
		// decides which file counts as picked.
		Gallery.path = picture.getPath();

		ImageView menuPicture = (ImageView) main.findViewById(R.id.menuProfileImg);
		// Kept to show that saving replaces the menu picture's drawable.
		Drawable before = menuPicture.getDrawable();
		profile.findViewById(R.id.profileEditBtn).performClick();
		((EditText) profile.findViewById(R.id.profileEditName)).setText("Anita");
		profile.findViewById(R.id.profileEditPic).performClick();
		// The picture button starts a pick for a result; receiveResult then hands back a URI under
		// the external images URI.
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "7")));
		profile.findViewById(R.id.profileAcceptBtn).performClick();
		// Runs the work the Accept click posted before the database and views are read.
		Host.idle();

		User user = database().getUser();
		assertEquals("Anita", user.getFirstName());
		assertEquals(picture.getPath(), user.getImage());
		assertEquals("Anita", text(profile, R.id.profileName));
		assertNotSame(before, menuPicture.getDrawable());
		Bitmap shown = ((BitmapDrawable) menuPicture.getDrawable()).getBitmap();
		// Centre of the shown bitmap, for example (30, 20) if it keeps the 60 by 40 size, must be
		// red.
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		// Another picture picked, then Cancel: a later Accept of the name alone keeps the saved one.
		File second = new File(picture.getParentFile(), "IMG_0002.png");
		// Same content as the first picture, so only the stored path can tell the two apart.
		java.nio.file.Files.copy(picture.toPath(), second.toPath());
		Gallery.path = second.getPath();
		profile.findViewById(R.id.profileEditBtn).performClick();
		profile.findViewById(R.id.profileEditPic).performClick();
		pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "8")));
		// Cancel must drop the picture picked in this edit, so the later Accept that changes only
		// the name keeps the first path.
		profile.findViewById(R.id.profileCancelBtn).performClick();
		profile.findViewById(R.id.profileEditBtn).performClick();
		((EditText) profile.findViewById(R.id.profileEditName)).setText("Ana");
		profile.findViewById(R.id.profileAcceptBtn).performClick();
		assertEquals(picture.getPath(), database().getUser().getImage());
	}

	/** The packs get_packages gave, the level header, free / bought / price texts; a bought pack's tap. */
	@Test
	public void happyPacksShowPacksAndPrices() throws Exception {
		BHappyMainActivity main = start();
		int points = doTodaysProposal(main);
		// The server grants pack 2 by a push message; the app downloads it and marks it bought.
		Intent push = new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("message", "A new pack").putExtra("packageId", "2");
		// Targets GCMIntentService directly; Host.startService resolves it through the manifest
		// and waits until the service stops itself.
		Host.startService(push.setClassName(main, GCMIntentService.class.getName()));
		// idleUntil returns false after 10 s without the pack marked bought, and assertTrue turns
		// that timeout into a failure.
		assertTrue(Host.idleUntil(() -> isBought(2), 10000));

		Locale.setDefault(new Locale("en")); // a phone language with no country
		// Opened after the locale change, so the price texts are formatted under that locale.
		go(main, R.id.menuHPackBtn);
		View packs = current(main).getView();
		assertEquals(main.getString(R.string.hp_level_value, points), text(packs, R.id.hpLevel));
		ViewPager pager = (ViewPager) packs.findViewById(R.id.hpPager);
		assertEquals(Host.server.getPacks().size(), pager.getAdapter().getCount());
		// Moving to item 1 with the pager's default offscreen limit of one keeps items 0 to 2 as
		// children, which page() needs to find the three packs.
		pager.setCurrentItem(1, false);
		Host.idle();
		assertEquals(main.getString(R.string.happy_pack_free), text(page(pager, Host.server.getPack(1).name), R.id.hpPriceTxt));
		View bought = page(pager, Host.server.getPack(2).name);
		assertEquals(main.getString(R.string.item_bougth_price_text), text(bought, R.id.hpPriceTxt));
		// The expected text depends on the locale set above.
		assertEquals("0.99 $", text(page(pager, Host.server.getPack(3).name), R.id.hpPriceTxt));

		// Tapping the price of a pack already bought must show an alert instead of starting a
		// purchase.
		bought.findViewById(R.id.hpPriceTxt).performClick();
		assertEquals(main.getString(R.string.item_already_bought), alertMessage());
		// A rotation on the packs screen makes Main again from its saved state.
		assertNotNull(Host.rotate(main));
	}

	/** The detail's e-mail button sends the proposal inside SE_MESSBODY. */
	@Test
	public void proposalSharedByEmail() throws Exception {
		BHappyMainActivity main = start();
		tapFirstProposal(main);
		// Opens the detail that tapFirstProposal started; Main goes to the back.
		ProposalDetailActivity detail = Host.next(main);
		String proposal = text(detail, R.id.detailText);
		detail.findViewById(R.id.detailemailBtn).performClick();

		// Consumes the started intent, so it is read only once.
		Intent mail = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(main.getString(R.string.SE_MESSUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		String template = main.getString(R.string.SE_MESSBODY);
		// The template holds a placeholder from its first '<' to its last '>'; for a template such
		// as "Try: <x> now" the body must start with "Try: ", contain the proposal and end with "
		// now".
		assertTrue(body, body.startsWith(template.substring(0, template.indexOf('<'))));
		assertTrue(body, body.contains(proposal));
		assertTrue(body, body.endsWith(template.substring(template.lastIndexOf('>') + 1)));
	}

	/** Preferences rows: e-mail chooser, bug report mail, About, rate (market, then https). */
	@Test
	public void preferencesRowsStartTheirIntents() throws Exception {
		BHappyMainActivity main = start();
		go(main, R.id.menuInfoBtn);
		View prefs = current(main).getView();

		prefs.findViewById(R.id.preferencesMailContainer).performClick();
		// The mail row starts a chooser that wraps the actual send intent, checked next.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.pref_send_email_text), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());

		prefs.findViewById(R.id.preferencesReportContainer).performClick();
		// Unlike the mail row, the report is started for a result.
		Intent report = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertEquals(main.getString(R.string.RB_MESSUBJECT), report.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = report.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertFalse(body, body.contains("#"));
		assertTrue(body, body.contains(main.getString(R.string.RB_MESSFOOTER)));
		assertTrue(body, body.contains(main.getString(R.string.APP_VERSION_LABEL) + " 1.0"));
		assertTrue(body, body.contains(main.getString(R.string.APP_BUILD_LABEL) + " 1"));
		assertTrue(body, body.contains(main.getString(R.string.OS_VERSION_LABEL) + " " + Build.VERSION.RELEASE));
		assertTrue(body, body.contains(main.getString(R.string.EMAIL_LABEL) + " " + EMAIL));
		// (?s) lets .* cross the body's line breaks; the time must read as dd-dd-dddd dd:dd:dd,
		// such as 05-03-2024 14:07:09.
		assertTrue(body, body.matches("(?s).*" + main.getString(R.string.TIME_LABEL) + " \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d.*"));

		prefs.findViewById(R.id.preferencesAboutContainer).performClick();
		Activity about = Host.next(main);
		assertTrue(about instanceof AboutActivity);
		about.findViewById(R.id.preferencesBackBtn).performClick();
		// Host.back destroys About and resumes Main, which Host.next had moved to the back.
		Host.back(about, main);

		// Rate: the store app when one is installed, else the store's web page.
		PackageManager pm = main.getPackageManager();
		// With this set, a started intent that no registered activity resolves is treated as an
		// error instead of silently recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Kept so the store's viewer can be removed later to force the web fallback.
		ComponentName store = viewer(pm, "com.android.vending", "market");
		viewer(pm, "com.android.browser", "https");
		prefs.findViewById(R.id.preferencesValorarContainer).performClick();
		// With both viewers installed, the market URI wins.
		assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
		// Without the store's viewer the market URI no longer resolves, so the second tap must
		// fall back to the https page.
		shadowOf(pm).removeActivity(store);
		prefs.findViewById(R.id.preferencesValorarContainer).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Preferences' add row -> AddProposalActivity -> suggest; empty and offline give alerts. */
	@Test
	public void addProposalSendsSuggestion() throws Exception {
		BHappyMainActivity main = start();
		go(main, R.id.menuInfoBtn);
		current(main).getView().findViewById(R.id.preferencesAddContainer).performClick();
		AddProposalActivity add = Host.next(main);

		// Description still empty, so the send must stop at the required-fields alert.
		add.findViewById(R.id.prefPropSendBtn).performClick();
		assertEquals(add.getString(R.string.fields_required), alertMessage());

		((EditText) add.findViewById(R.id.propDescText)).setText("Sing in the shower");
		ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept to restore the connection after the offline check.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		add.findViewById(R.id.prefPropSendBtn).performClick();
		assertEquals(add.getString(R.string.device_offline), alertMessage());
		// Runs any posted work, so a request sent anyway would have reached the server before the
		// check.
		Host.idle();
		assertTrue(Host.server.getSuggestions().isEmpty());

		shadowOf(cm).setActiveNetworkInfo(online);
		add.findViewById(R.id.prefPropSendBtn).performClick();
		// The activity finishes only after the send; waiting for that also waits for the server's
		// answer.
		assertTrue(Host.idleUntil(() -> add.isFinishing(), 10000));
		assertEquals(1, Host.server.getSuggestions().size());
		// The server stores the request's parameters by name, as aProposalText and aUserGuid.
		assertEquals("Sing in the shower", Host.server.getSuggestions().get(0).get("aProposalText"));
		assertEquals(database().getUser().getGuid(), Host.server.getSuggestions().get(0).get("aUserGuid"));
		assertEquals(add.getString(R.string.proposal_send_text), ShadowToast.getTextOfLatestToast());
	}

	/** SendErrorActivity -> report_error; empty fields give an alert. */
	@Test
	public void errorReportSent() throws Exception {
		BHappyMainActivity main = start();
		// No screen of the app opens it; it is started as its own screen.
		SendErrorActivity report = Robolectric.buildActivity(SendErrorActivity.class).setup().get();
		// The sender address comes from the registered user.
		assertEquals(EMAIL, text(report, R.id.fromEmail));
		((EditText) report.findViewById(R.id.errorName)).setText("Crash");
		report.findViewById(R.id.prefErrorSendBtn).performClick();
		// Only the name is filled, so the description's absence must raise the alert.
		assertEquals(report.getString(R.string.fields_required), alertMessage());
		Host.idle();
		assertTrue(Host.server.getReports().isEmpty());

		((EditText) report.findViewById(R.id.errorDescText)).setText("It closes when I tap Done");
		report.findViewById(R.id.prefErrorSendBtn).performClick();
		assertTrue(Host.idleUntil(() -> report.isFinishing(), 10000));
		Map<String, String> sent = Host.server.getReports().get(0);
		assertEquals("Crash", sent.get("aErrorName"));
		assertEquals("It closes when I tap Done", sent.get("aErrorDesc"));
		assertEquals(main.getCurrentUser().getGuid(), sent.get("aUserGuid"));
		assertEquals(report.getString(R.string.error_send_text), ShadowToast.getTextOfLatestToast());
	}

	/** The media provider's part: the gallery's content URI answers the file's path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; the test chooses the answered
		 * file through this field.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with only the DATA column, whatever URI, projection or selection is asked.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are not supported: insert gives null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// Helpers: the screens as the app joins them.

	/**
	 * From the start to Main, once the first pack's proposals and the packs are in (a progress
	 * dialog covers Main until then).
	 */
	private static BHappyMainActivity start() throws Exception {
		// Goes splash, tutorial, register and then Main, and settles the web calls Main started.
		BHappyMainActivity main = Host.registerFromStart("Ana", EMAIL, "secret1");
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Both conditions must hold within 10 s; the list gets its adapter only once proposals
		// arrive, so the null check comes first.
		assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& storedPacks() == Host.server.getPacks().size(), 10000));
		return main;
	}

	private static Fragment current(BHappyMainActivity main) {
		// The fragment currently placed in the container, which go() replaces.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The shown screen's menu button, then the menu's button. */
	private static void go(BHappyMainActivity main, int button) {
		current(main).getView().findViewById(R.id.mainMenuBtn).performClick();
		// The menu entries are tapped only after the menu is confirmed open.
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(button).performClick();
		// Runs the fragment change the entry posted, so current() returns the new screen.
		Host.idle();
	}

	/** Taps the first proposal of the list, marks it done, goes back; returns its points. */
	private static int doTodaysProposal(BHappyMainActivity main) throws Exception {
		// Kept because receiveResult needs the same intent the detail was started with to match
		// the request.
		Intent request = tapFirstProposal(main);
		ProposalDetailActivity detail = Host.next(main);
		detail.findViewById(R.id.detailActionBtn).performClick();
		// The server's answer to the status is in before the user goes back.
		assertTrue(Host.idleUntil(() -> doneAndSynced(), 10000));
		detail.findViewById(R.id.detailBackBtn).performClick();
		// As Android would: Main gets the result, then comes back to the front.
		shadowOf(main).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Host.back(detail, main);
		// Points are summed from the server's records, not from what the app shows.
		return serverDonePoints();
	}

	private static boolean doneAndSynced() {
		// True as soon as any proposal is both done and synced with the server.
		for (ProposalEntry proposal : database().getAllProposals())
			if (proposal.getType() == ProposalEntry.ProposalType.DONE && proposal.getSynced())
				return true;
		return false;
	}

	/** The points of the proposals that the server holds as done for the user. */
	private static int serverDonePoints() {
		int points = 0;
		// Only the map's values are used; proposals not done add nothing.
		for (BHappyServer.ProposalStatus status : Host.server.getStatuses(database().getUser().getGuid()).values())
			if (status.status == BHappyServer.STATUS_DONE)
				points += Host.server.getProposal(status.proposalId).points;
		return points;
	}

	/** Taps the first row of the proposal list; returns the detail's intent, started for result. */
	private static Intent tapFirstProposal(BHappyMainActivity main) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// getView builds a row view for the click; the id comes from the adapter, as a real tap
		// would pass it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		// peek leaves the intent queued, so Host.next can still open the detail.
		return shadowOf(main).peekNextStartedActivityForResult().intent;
	}

	/** The pager's page that shows the named pack. */
	private static View page(ViewPager pager, String name) {
		// Only pages the pager has created are searched; a pack on a page not yet created fails
		// the test.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.hpNameTxt);
			if (title != null && name.equals(title.getText().toString()))
				return pager.getChildAt(i);
		}
		throw new AssertionError("No page shows " + name);
	}

	/** An installed app whose activity views URIs of the scheme. */
	private static ComponentName viewer(PackageManager pm, String app, String scheme) throws Exception {
		ComponentName component = new ComponentName(app, app + ".View");
		// Adds the activity only when absent, so repeated calls for the same app do not duplicate
		// it.
		shadowOf(pm).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// ACTION_VIEW with the default category and the scheme lets an implicit VIEW intent for
		// that scheme resolve to this activity.
		filter.addDataScheme(scheme);
		shadowOf(pm).addIntentFilterForActivity(component, filter);
		return component;
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test when no alert appeared or the latest one is no longer showing.
		assertTrue(alert != null && alert.isShowing());
		// Dismissed so a later call fails unless a new alert shows, instead of reading this one
		// again.
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	/** The app's database, one connection a test. */
	private static BHappyDatabase database() {
		// Opened once per test; setUp clears the reference and tearDown closes it.
		if (db == null) {
			db = new BHappyDatabase(RuntimeEnvironment.getApplication());
			db.open();
		}
		return db;
	}

	/**
	 * False both for a stored pack not bought and for a server id no stored pack has.
	 */
	private static boolean isBought(long serverId) {
		for (HappyPack pack : database().getAllHappyPacks())
			if (pack.getIdServer() == serverId)
				return pack.isBought();
		return false;
	}

	/** The packs stored from get_packages (null while none are). */
	private static int storedPacks() {
		List<HappyPack> packs = database().getAllHappyPacks();
		// A null list counts as zero, so start() keeps waiting instead of throwing.
		return packs == null ? 0 : packs.size();
	}

	private static int unlockedBadges() {
		return database().getPoints().getUnlockedBadges();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
