/*
 * Robolectric tests that take the app from registration or log-in into Main's proposal list, the
 * proposal detail and Main's syncs, and that also call BHappyDatabase and Util directly. Each test
 * first runs Host.setUp and then opens its own BHappyDatabase on the same application. Rows a test
 * inserts are therefore read by any activity it later starts from the splash. Host.server answers
 * the app's calls, and the tests read the users, statuses and packs it records. The open helper
 * clicks a row, which starts the detail for a result, and backButton hands that result back to
 * Main. Steps that depend on sync or filtering wait with Host.idleUntil instead of asserting at
 * once.
 */
package com.dradeto.bhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.ProposalEntry.ProposalType;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.fm.HappyPacksFragment;
import com.dradeto.bhappy.server.BHappyServer;
import com.dradeto.bhappy.util.Util;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Proposal list, proposal detail, Main's syncs, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProposalsTest {

	/**
	 * Every registration and log-in here uses this account; loginFromStart types EMAIL and PASS
	 * into the login screen.
	 */
	private static final String NAME = "Ana";
	private static final String EMAIL = "ana@example.com";
	private static final String PASS = "secret1";

	private Application app;
	private BHappyDatabase db;
	/**
	 * Set by open and read by backButton, so backButton only works after an open of the same
	 * detail; it holds the intent Main started for a result.
	 */
	private IntentForResult request;

	@Before
	public void setUp() throws Exception {
		// Host is reset before the test's own database handle is opened on the application.
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
		db = new BHappyDatabase(app);
		db.open();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	// ---------------------------------------------------------------- screens

	/** First proposals after registering, the filters, a tap, the empty-state alert. */
	@Test
	public void proposalList() throws Exception {
		BHappyMainActivity main = Host.registerFromStart(NAME, EMAIL, PASS);
		// The list fills off the main thread, so wait for its single row, today's proposal.
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		// Registration stores five proposals, yet only one is listed.
		assertEquals(5, db.countAllProposals());
		ProposalEntry today = db.getAllProposals().get(0);
		assertTrue(today.isForToday());
		// An English phone: the English text is stored and listed.
		assertEquals(Host.server.getProposal((int) today.getServerId()).descriptionEn, today.getProposalDesc());
		assertEquals(today.getProposalDesc(), rowText(main, 0, R.id.text));
		// getTimeString starts a time of today with the today string, which is trimmed here before
		// the prefix check.
		assertTrue(rowText(main, 0, R.id.date).startsWith(app.getString(R.string.today).trim()));
		assertIcon(main, 0, R.drawable.today_ontime_img);

		// Earlier days, as a sync brings them: one done yesterday, one left pending two days ago.
		insert(ProposalType.DONE, 50, 901, new DateTime().minusDays(1));
		insert(ProposalType.PENDING, 50, 902, new DateTime().minusDays(2));
		// A new Main, started from the splash, reads the two inserted rows, so the list grows to
		// three.
		BHappyMainActivity next = (BHappyMainActivity) Host.startFromSplash();
		assertTrue(Host.idleUntil(() -> rowCount(next) == 3, 10000));
		// Done keeps only yesterday's row. Pending keeps the row from two days ago plus today's
		// undone one, which gives 2. All shows all 3.
		assertTrue(filter(next, R.id.proposalDoneBtn, 1));
		assertEquals("DONE", item(next, 0).toString());
		assertTrue(filter(next, R.id.proposalPendingBtn, 2));
		assertTrue(filter(next, R.id.proposalAllBtn, 3));
		// With All, today's proposal heads the list again.
		assertEquals(today.getId(), item(next, 0).getId());
		String empty = app.getString(R.string.proposal_empty);
		// While rows exist, the empty-state alert must not have shown.
		assertFalse(alerts().contains(empty));

		// A tap opens the detail of that proposal.
		ProposalDetailActivity detail = open(next, 0);
		assertEquals(today.getProposalDesc(), ((TextView) detail.findViewById(R.id.detailText)).getText().toString());
		// Its day is still drawn after a garbage collection.
		System.gc();
		// The shadow canvas records draw calls. The first text that detailView1 draws must be the
		// proposal's month-day string.
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		detail.findViewById(R.id.detailView1).draw(canvas);
		assertEquals(today.getMonthDayStr(), shadowOf(canvas).getDrawnTextEvent(0).text);

		// Every proposal handed out: back on the list, the empty-state alert.
		while (db.generateProposal() != null)
			;
		// Returning from the detail after generateProposal has run dry is what brings up the
		// empty-state alert.
		backButton(next, detail);
		assertTrue(alerts().contains(empty));
	}

	/** Done and undo change the row, points and icon; the status goes to the server. */
	@Test
	public void doneAndUndo() throws Exception {
		BHappyMainActivity main = Host.registerFromStart(NAME, EMAIL, PASS);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		String guid = Host.server.getUser(EMAIL).guid;
		ProposalEntry today = db.getAllProposals().get(0);

		ProposalDetailActivity detail = open(main, 0);
		// On a TODAY proposal the action button marks it DONE, credits its points and swaps the
		// button to the close background.
		detail.findViewById(R.id.detailActionBtn).performClick();
		assertEquals(ProposalType.DONE, db.getAllProposals().get(0).getType());
		assertEquals(today.getPoints(), db.getPoints().getPoints());
		assertBackground(detail, R.drawable.detail_close);
		// The entry keeps a long server id, while the server keys statuses by int.
		final int serverId = (int) today.getServerId();
		// Waits for two things: the server has recorded the status, and the local row has been
		// flagged synced after the answer.
		assertTrue(Host.idleUntil(() -> Host.server.getStatuses(guid).containsKey(serverId)
				&& db.getAllProposals().get(0).getSynced(), 10000));
		BHappyServer.ProposalStatus st = Host.server.getStatuses(guid).get(serverId);
		assertEquals(BHappyServer.STATUS_DONE, st.status);
		// A done status carries both the creation date and the finish date.
		assertNotNull(st.creationDate);
		assertNotNull(st.finishDate);
		backButton(main, detail);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1 && item(main, 0).getType() == ProposalType.DONE, 10000));
		assertIcon(main, 0, R.drawable.today_done_icon);
		// Once done, today's proposal no longer counts as pending.
		assertTrue(filter(main, R.id.proposalPendingBtn, 0));
		assertTrue(filter(main, R.id.proposalDoneBtn, 1));

		// Undo; the server no longer knows the user, so its answer is not OK.
		Host.server.reset();
		detail = open(main, 0);
		detail.findViewById(R.id.detailActionBtn).performClick();
		// Undo on today's proposal puts it back to TODAY, not PENDING, and the points fall back to
		// zero.
		assertEquals(ProposalType.TODAY, db.getAllProposals().get(0).getType());
		assertEquals(0, db.getPoints().getPoints());
		assertBackground(detail, R.drawable.detail_check);
		// The answer is not OK, so the row stays unsynced and is left for a later resume sync to
		// resend.
		assertTrue(Host.idleUntil(() -> !db.getAllProposals().get(0).getSynced(), 10000));
		backButton(main, detail);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1 && item(main, 0).getType() == ProposalType.TODAY, 10000));
		assertIcon(main, 0, R.drawable.today_ontime_img);
		assertTrue(filter(main, R.id.proposalDoneBtn, 0));
		assertTrue(filter(main, R.id.proposalPendingBtn, 1));
	}

	/** The undo of a proposal of the same weekday in another week of this month makes it pending. */
	@Test
	public void undoOfAnotherWeeksProposalIsPending() throws Exception {
		BHappyMainActivity main = Host.registerFromStart(NAME, EMAIL, PASS);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		DateTime now = new DateTime();
		// Picks a date one week away in the same month: a week back when the day of month is past
		// 7, otherwise a week ahead. For example, the 5th gives the 12th and the 20th gives the
		// 13th, and both fall on today's weekday.
		long id = insert(ProposalType.DONE, 10, 990, now.plusDays(now.getDayOfMonth() > 7 ? -7 : 7));
		BHappyMainActivity next = (BHappyMainActivity) Host.startFromSplash();
		assertTrue(Host.idleUntil(() -> rowCount(next) == 2, 10000));
		// The order of the two rows is not fixed, so open whichever row holds the inserted id.
		ProposalDetailActivity detail = open(next, item(next, 0).getId() == id ? 0 : 1);
		detail.findViewById(R.id.detailActionBtn).performClick();
		// The type is read back by row id, because getAllProposals returns both rows.
		ProposalType type = null;
		for (ProposalEntry p : db.getAllProposals())
			if (p.getId() == id)
				type = p.getType();
		assertEquals(ProposalType.PENDING, type);
	}

	/** The done that reaches 300 points shows the level alert, then Main shows the happy packs. */
	@Test
	public void levelAlertThenHappyPacks() throws Exception {
		BHappyMainActivity main = Host.registerFromStart(NAME, EMAIL, PASS);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		int todayPoints = db.getAllProposals().get(0).getPoints();
		// Inserts just enough DONE points that doing today's proposal brings the total to exactly
		// 300. For example, a 40-point proposal means 260 are inserted.
		insert(ProposalType.DONE, 300 - todayPoints, 901, new DateTime().minusDays(1));

		ProposalDetailActivity detail = open(main, 0);
		detail.findViewById(R.id.detailActionBtn).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(app.getString(R.string.free_happy_pack_level, 300), shadowOf(alert).getMessage().toString());
		// Confirming the alert finishes the detail. Main then puts HappyPacksFragment in its
		// container, showing the 300 level.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(detail.isFinishing());
		Host.back(detail, main);
		assertTrue(Host.idleUntil(() -> main.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container) instanceof HappyPacksFragment, 5000));
		assertTrue(Host.texts(main).contains(app.getString(R.string.hp_level_value, 300)));
	}

	/** A status answer that lands after Main paused marks the proposals synced; nothing throws. */
	@Test
	public void statusAnswerAfterPauseMarksSynced() throws Exception {
		BHappyMainActivity main = Host.registerFromStart(NAME, EMAIL, PASS);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		ProposalDetailActivity detail = open(main, 0);
		// The server (its handler holds this lock) answers Main's resume sync only once the
		// user has opened the proposal again.
		synchronized (Host.server) {
			// Both steps run while this thread holds the server's lock, so Main's resume sync
			// cannot be answered until open has shown the detail again.
			backButton(main, detail);
			open(main, 0);
		}
		// The answer arrives after Main paused for the new detail, and it still marks the row
		// synced.
		assertTrue(Host.idleUntil(() -> db.getAllProposals().get(0).getSynced(), 10000));
	}

	/** Time offset at start; unsynced statuses on resume; a saved pack id downloaded and cleared. */
	@Test
	public void syncsAtStartAndResume() throws Exception {
		BHappyMainActivity main = Host.registerFromStart(NAME, EMAIL, PASS);
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		String guid = Host.server.getUser(EMAIL).guid;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The Z pattern gives the zone as +hhmm, for example +0100. Both the server and the
		// default preferences must hold exactly this string.
		String offset = new SimpleDateFormat("Z").format(new Date());
		assertEquals(offset, Host.server.getTimeOffsets().get(guid));
		assertEquals(offset, prefs.getString("PREFERENCE_TIME_ZONE", null));

		// Today's proposal was handed out after Main resumed, so it waits for the next resume.
		ProposalEntry today = db.getAllProposals().get(0);
		assertFalse(today.getSynced());
		// Wait until the first packs exist on the server and in the local database before a saved
		// pack id is added.
		assertTrue(Host.idleUntil(() -> Host.server.getUserPacks(guid).size() > 0 && db.getHappyPackCount() > 0, 10000));
		// The saved pack id is what the resume sync looks for to download that pack.
		prefs.edit().putString("PREFERENCE_KEY_PACKAGE_ID", "2").commit();
		// Pause, stop, restart, start and resume run through the activity's own instrumentation,
		// so Main's resume sync really runs.
		Instrumentation in = lifecycle(main);
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
		in.callActivityOnRestart(main);
		in.callActivityOnStart(main);
		in.callActivityOnResume(main);
		assertTrue(Host.idleUntil(() -> db.getAllProposals().get(0).getSynced(), 10000));
		BHappyServer.ProposalStatus st = Host.server.getStatuses(guid).get((int) today.getServerId());
		// Today's untouched proposal is sent with STATUS_OTHER.
		assertEquals(BHappyServer.STATUS_OTHER, st.status);
		// When nothing is left to sync the query gives null, not an empty list.
		assertNull(db.getProposalsForSycronize());

		// After the download the pack id preference is set to an empty string rather than removed.
		assertTrue(Host.idleUntil(() -> "".equals(prefs.getString("PREFERENCE_KEY_PACKAGE_ID", null)), 10000));
		// Pack 2's proposals are added on top of the five from registration.
		assertEquals(5 + Host.server.getPack(2).proposals.size(), db.countAllProposals());
		assertTrue(Host.server.getUserPacks(guid).contains(2));
		assertTrue(boughtPack(2));
	}

	// ---------------------------------------------------------------- rules

	/** Today's proposal: generated at log-in when none is dated today, not when one is. */
	@Test
	public void todaysProposalIsGeneratedOncePerDay() throws Exception {
		// The account exists only on the server, so the app logs in rather than registering.
		String guid = Host.server.addUser(EMAIL, PASS, NAME);
		BHappyMainActivity main = loginFromStart();
		assertTrue(Host.idleUntil(() -> rowCount(main) == 1, 10000));
		ProposalEntry today = db.getAllProposals().get(0);
		assertTrue(today.isForToday());
		// The next resume sends it, dated today, to the server.
		lifecycle(main).callActivityOnPause(main);
		lifecycle(main).callActivityOnResume(main);
		assertTrue(Host.idleUntil(() -> Host.server.getStatuses(guid).size() == 1, 10000));

		// Same day, a new phone: the server's proposal of today is kept, no second one.
		app.deleteDatabase("bhappy_database.db");
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		app.getSharedPreferences("BHappyAppData", Context.MODE_PRIVATE).edit().clear().commit();
		BHappyMainActivity again = loginFromStart();
		BHappyDatabase fresh = new BHappyDatabase(app);
		fresh.open();
		// The new install again holds five proposals, and only one of them, the server's proposal
		// of today, is dated.
		assertTrue(Host.idleUntil(() -> fresh.countAllProposals() == 5 && rowCount(again) >= 1, 10000));
		List<ProposalEntry> dated = fresh.getAllProposals();
		assertEquals(1, dated.size());
		assertEquals(today.getServerId(), dated.get(0).getServerId());
		// The list shows this month's name on it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		row(again, 0).findViewById(R.id.icon).draw(canvas);
		// The month names are consecutive string resources starting at month_01, so January maps
		// to month_01 + 0. The row icon draws the month name as its second text.
		assertEquals(app.getString(R.string.month_01 + new DateTime().getMonthOfYear() - 1),
				shadowOf(canvas).getDrawnTextEvent(1).text);
	}

	/** generateProposal: non-free proposals before free ones, each stamped today and unsynced. */
	@Test
	public void generateProposalPrefersNonFree() throws Exception {
		// Two free and two non-free pack proposals, none of them dated, alternating so that
		// insertion order cannot explain the result.
		insertPending(true, 101);
		insertPending(false, 201);
		insertPending(true, 102);
		insertPending(false, 202);
		assertTrue(db.hasProposalForAsign());
		List<Long> order = new ArrayList<Long>();
		for (int i = 0; i < 4; i++)
			order.add(db.generateProposal().getServerId());
		// Only the split between the two pairs is checked, not the order inside each pair.
		assertTrue(order.subList(0, 2).contains(201L) && order.subList(0, 2).contains(202L));
		assertTrue(order.subList(2, 4).contains(101L) && order.subList(2, 4).contains(102L));
		assertNull(db.generateProposal());
		assertFalse(db.hasProposalForAsign());
		// Handing a proposal out dates it, so getAllProposals now returns all four.
		assertEquals(4, db.getAllProposals().size());
		for (ProposalEntry p : db.getAllProposals())
			assertTrue(p.isForToday());
		// Each handed-out proposal waits to be synced.
		assertEquals(4, db.getProposalsForSycronize().size());
	}

	/** getPoints: the sum of DONE proposals only, their count and the unlocked badges. */
	@Test
	public void pointsSumDoneProposalsOnly() throws Exception {
		Points none = db.getPoints();
		assertEquals(0, none.getPoints());
		assertEquals(0, none.getProposals());
		long done = insert(ProposalType.DONE, 50, 1, new DateTime());
		insert(ProposalType.DONE, 75, 2, new DateTime().minusDays(3));
		insert(ProposalType.TODAY, 100, 3, new DateTime());
		insert(ProposalType.PENDING, 30, 4, new DateTime().minusDays(1));
		insertPending(false, 5);
		db.insertBadge(badge("Bronze"));
		db.unlockBadge(db.insertBadge(badge("Silver")));
		Points p = db.getPoints();
		// The DONE rows give 50 + 75 = 125. The TODAY (100), PENDING (30) and undated rows add
		// nothing, and 2 proposals are counted.
		assertEquals(125, p.getPoints());
		assertEquals(2, p.getProposals());
		// Bronze is inserted but never unlocked, so only Silver counts.
		assertEquals(1, p.getUnlockedBadges());
		// Undoing the 50-point proposal leaves 75.
		db.unDoneProposal(done, ProposalType.PENDING);
		assertEquals(75, db.getPoints().getPoints());
	}

	/** toProposalType: the server's status ints. */
	@Test
	public void toProposalTypeMapsServerStatuses() {
		// Both 0 and 4 map to OTHER; 5 and -1 give null.
		assertEquals(ProposalType.OTHER, Util.toProposalType(0));
		assertEquals(ProposalType.TODAY, Util.toProposalType(1));
		assertEquals(ProposalType.DONE, Util.toProposalType(2));
		assertEquals(ProposalType.PENDING, Util.toProposalType(3));
		assertEquals(ProposalType.OTHER, Util.toProposalType(4));
		assertNull(Util.toProposalType(5));
		assertNull(Util.toProposalType(-1));
	}

	/** getTimeString: today, yesterday (also across midnight), this week, then the full date. */
	@Test
	public void timeStringBranches() {
		DateTime now = new DateTime();
		String today = app.getString(R.string.today);
		String yesterday = app.getString(R.string.yesterday);
		String week = app.getString(R.string.week_ago);
		assertEquals(today + now.toString("HH:mm") + "h", Util.getTimeString(app, now.toDate()));
		DateTime d = now.minusDays(1);
		assertEquals(yesterday + d.toString("HH:mm") + "h", Util.getTimeString(app, d.toDate()));
		// One minute before today's midnight still counts as yesterday, even when it is less than
		// a day ago.
		d = now.withTimeAtStartOfDay().minusMinutes(1);
		assertEquals(yesterday + d.toString("HH:mm") + "h", Util.getTimeString(app, d.toDate()));
		d = now.minusDays(2);
		// Two to seven days back use the week_ago prefix.
		assertEquals(week + d.toString("HH:mm") + "h", Util.getTimeString(app, d.toDate()));
		d = now.minusDays(7);
		assertEquals(week + d.toString("HH:mm") + "h", Util.getTimeString(app, d.toDate()));
		d = now.minusDays(8);
		// Eight days back falls through to the full date in the default locale.
		assertEquals(d.toString("dd MMMMM yyyy, HH:mm", Locale.getDefault()) + "h", Util.getTimeString(app, d.toDate()));
	}

	/** The level alert of the detail: 300, 600 and 900 points, the highest level reached only. */
	@Test
	public void levelThresholds() throws Exception {
		User user = new User();
		user.setUserName(EMAIL);
		user.setFirstName(NAME);
		user.setLastName(NAME);
		user.setGuid(Host.server.addUser(EMAIL, PASS, NAME));
		// The user is stored locally with a guid the server knows, so the detail can act without
		// any registration screens.
		db.insertUser(user);
		ProposalEntry target = entry(ProposalType.TODAY, 1, 101, new DateTime());
		// The row id is put back on the entry so the detail's action updates this stored row.
		target.setId(db.insertProposal(target, true));
		Intent intent = new Intent(app, ProposalDetailActivity.class).putExtra("PROPOSAL_PARAM", target);
		// The detail is built directly, not from Main, with the entry in the PROPOSAL_PARAM extra.
		Activity detail = Robolectric.buildActivity(ProposalDetailActivity.class, intent).setup().get();
		int[] totals = { 299, 300, 599, 600, 899, 900 };
		// For each total, the level alert expected when the click reaches it; 0 means no alert.
		int[] levels = { 0, 300, 300, 600, 600, 900 };
		int before = 0;
		for (int i = 0; i < totals.length; i++) {
			// Inserts DONE points so the running sum is totals[i] - 1, and the click on the
			// one-point target then lands on totals[i]. For example, for 300 after 299: before is
			// 298, so 1 point is inserted, the sum becomes 299 and the click makes it 300.
			insert(ProposalType.DONE, totals[i] - 1 - before, 900 + i, new DateTime().minusDays(1));
			before = totals[i] - 1;
			// The reset ensures the latest dialog comes from this click alone.
			ShadowAlertDialog.reset();
			detail.findViewById(R.id.detailActionBtn).performClick();
			assertEquals(totals[i], db.getPoints().getPoints());
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (levels[i] == 0) {
				assertNull("no alert at " + totals[i], alert);
			} else {
				assertNotNull("alert at " + totals[i], alert);
				assertEquals(app.getString(R.string.free_happy_pack_level, levels[i]),
						shadowOf(alert).getMessage().toString());
				alert.dismiss();
			}
			// A second click undoes the target, removing its point before the next round.
			detail.findViewById(R.id.detailActionBtn).performClick();
			Host.idle();
		}
	}

	// ---------------------------------------------------------------- helpers

	private BHappyMainActivity loginFromStart() throws Exception {
		// The path runs from the splash to the tutorial, through its log-in button, to the login
		// screen, where registerBtn submits the credentials.
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoLoginBtn).performClick();
		Activity login = Host.next(tutorial);
		((EditText) login.findViewById(R.id.regEmailTxt)).setText(EMAIL);
		((EditText) login.findViewById(R.id.regPassTxt)).setText(PASS);
		login.findViewById(R.id.registerBtn).performClick();
		// Log-in waits on the server off the main thread, so wait until the next activity is
		// started.
		assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
		return Host.next(login);
	}

	/**
	 * Builds an unsaved entry whose two descriptions are both "Proposal <serverId>". A null date
	 * leaves it undated. DONE reuses the creation date as its finish date, so a DONE entry needs a
	 * date.
	 */
	private static ProposalEntry entry(ProposalType type, int points, long serverId, DateTime created) {
		ProposalEntry p = new ProposalEntry();
		p.setType(type);
		p.setPoints(points);
		p.setServerId(serverId);
		p.setProposalDesc("Proposal " + serverId);
		p.setProposalDescEN("Proposal " + serverId);
		p.setCreationDate(created == null ? null : created.toDate());
		if (type == ProposalType.DONE)
			p.setFinishDate(created.toDate());
		return p;
	}

	/** A dated proposal, as a sync from the server stores it. */
	private long insert(ProposalType type, int points, long serverId, DateTime created) {
		// Returns the row id, which callers use to find the row again.
		return db.insertProposal(entry(type, points, serverId, created), true);
	}

	/** A proposal of a pack, not yet handed out. */
	private void insertPending(boolean free, long serverId) {
		// A 10-point OTHER entry with no date, stored with false; these are the rows
		// generateProposal hands out.
		ProposalEntry p = entry(ProposalType.OTHER, 10, serverId, null);
		p.setIsFree(free);
		db.insertProposal(p, false);
	}

	private static Badge badge(String name) {
		Badge badge = new Badge();
		badge.setName(name);
		badge.setTitle(name);
		badge.setDescription(name);
		return badge;
	}

	/** The messages of the alerts shown so far. */
	private static List<String> alerts() {
		List<String> out = new ArrayList<String>();
		// The list includes alerts that were already dismissed, so a message stays found once
		// shown.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog)
				out.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return out;
	}

	private boolean boughtPack(int serverId) {
		for (com.dradeto.bhappy.entity.HappyPack hp : db.getAllHappyPacks())
			if (hp.getIdServer() == serverId)
				return hp.isBought() && !hp.isLocked();
		return false;
	}

	private static ListView list(BHappyMainActivity main) {
		ListFragment f = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.proposalListFm);
		// Null until the fragment has a view, so callers can poll before Main is ready.
		return f == null || f.getView() == null ? null : f.getListView();
	}

	private static int rowCount(BHappyMainActivity main) {
		ListView list = list(main);
		// -1 while the list or its adapter is missing, a value no awaited count equals.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static ProposalEntry item(BHappyMainActivity main, int position) {
		return (ProposalEntry) list(main).getAdapter().getItem(position);
	}

	/** Clicks a filter button; true once the list shows that many rows (the filter runs on its own thread). */
	private static boolean filter(BHappyMainActivity main, int buttonId, int rows) throws Exception {
		main.findViewById(buttonId).performClick();
		return Host.idleUntil(() -> rowCount(main) == rows, 5000);
	}

	/** The row as the list lays it out on a 480x800 screen. */
	private static View row(BHappyMainActivity main, int position) {
		// Measuring and laying out the decor view creates the list's child views. Children are
		// indexed from the first visible position.
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ListView list = list(main);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String rowText(BHappyMainActivity main, int position, int id) {
		return ((TextView) row(main, position).findViewById(id)).getText().toString();
	}

	private static void assertIcon(BHappyMainActivity main, int position, int drawableId) {
		ImageView icon = (ImageView) row(main, position).findViewById(R.id.icon);
		// Matching constant states mean the same drawable resource.
		assertSame(main.getResources().getDrawable(drawableId).getConstantState(),
				icon.getDrawable().getConstantState());
	}

	private static void assertBackground(Activity detail, int drawableId) {
		assertSame(detail.getResources().getDrawable(drawableId).getConstantState(),
				detail.findViewById(R.id.detailActionBtn).getBackground().getConstantState());
	}

	/** The instrumentation that runs the activity's lifecycle, as the host does. */
	private static Instrumentation lifecycle(Activity activity) {
		// Reads the activity's private mInstrumentation field.
		return ReflectionHelpers.getField(activity, "mInstrumentation");
	}

	/** Taps a row: the list starts the detail for a result; Main goes to the back while it shows. */
	private ProposalDetailActivity open(BHappyMainActivity main, int position) throws Exception {
		ListView list = list(main);
		View row = row(main, position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Kept so that backButton can answer this exact request.
		request = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(ProposalDetailActivity.class.getName(), request.intent.getComponent().getClassName());
		return Host.next(main);
	}

	/** The detail's back button: Main gets the result, then comes back to the front. */
	private void backButton(BHappyMainActivity main, Activity detail) {
		detail.findViewById(R.id.detailBackBtn).performClick();
		// The shadow does not deliver the detail's result by itself, so it is passed to Main along
		// with the stored request's intent.
		shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(),
				shadowOf(detail).getResultIntent());
		Host.back(detail, main);
	}
}
