/*
 * Robolectric tests for badges, in two styles. The UI tests register a user through Host, finish a
 * proposal in the app's database and then drive the main activity, the badge grid, the detail
 * screen and Host's Twitter replacement. The rule tests seed the fourteen badges of BADGES into a
 * BHappyDatabase, insert proposals, packs or shares with chosen dates and points, and compare the
 * names that checkBadgesRules returns with the expected ones; unlocked() also checks those names
 * against the stored unlocked flags.
 */
package com.dradeto.bhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.ProposalEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Badges: the grid, the detail and its share from the start; each unlock rule of
 * BHappyDatabase.checkBadgesRules on a real database; the badges_release alert on Main's resume.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

	/** The badges that checkBadgesRules and the buyer check know, by their small image. */
	private static final int[] BADGES = { R.drawable.badge_happy_rookie, R.drawable.badge_happy_adventure,
			R.drawable.badge_happy_explorer, R.drawable.badge_happy_star, R.drawable.badge_happy_master,
			R.drawable.badge_5_x_active_days, R.drawable.badge_3_x_active_weeks, R.drawable.badge_shark_week,
			R.drawable.badge_killer_month, R.drawable.badge_social_crazy, R.drawable.badge_buyer,
			R.drawable.badge_bronze, R.drawable.badge_silver, R.drawable.badge_gold };

	/**
	 * Opened either by seedBadges or, in a UI test, on the main activity.
	 */
	private BHappyDatabase db;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Test
	public void gridDetailAndTwitterShareMarkTheBadgeShared() throws Exception {
		BHappyMainActivity main = Host.registerFromStart("Ana", "ana@example.com", "secret1");
		db = new BHappyDatabase(main);
		db.open();
		// Finishing the first proposal is what makes the rookie badge the only unlocked one in the
		// grid below.
		db.doitProposal(db.getAllProposals().get(0).getId());

		main.findViewById(R.id.mainMenuBtn).performClick();
		Host.idle();
		main.findViewById(R.id.menuTrophyBtn).performClick();
		Host.idle();
		final GridView grid = (GridView) main.findViewById(R.id.myGrid);
		// The grid fills asynchronously, so the test idles until all fifteen views exist, with a
		// limit of 10000.
		assertTrue(Host.idleUntil(() -> grid.getChildCount() == 15, 10000));
		// The rookie badge is unlocked by its first points and shown fully; the rest are faded.
		for (int i = 0; i < 15; i++) {
			Badge badge = (Badge) grid.getItemAtPosition(i);
			assertEquals(badge.getTitle(), badge.getImageResourceId() == R.drawable.badge_happy_rookie, badge.isUnlocked());
			assertEquals(badge.getTitle(), badge.isUnlocked() ? 255 : 90, ((ImageView) grid.getChildAt(i)).getImageAlpha());
		}
		// A faded view that the grid recycles for the unlocked badge shows it fully.
		View recycled = grid.getAdapter().getView(0, grid.getChildAt(1), grid);
		// Position 0 is the unlocked rookie badge and child 1 a faded view, so getView must reset
		// the alpha rather than keep the one on the recycled view.
		assertEquals(255, ((ImageView) recycled).getImageAlpha());

		// A locked badge: its detail shows the lock and cannot be shared.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Activity locked = Host.next(main);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.badgeLockedImg).getVisibility());
		assertFalse(locked.findViewById(R.id.detailTwitterBtn).isEnabled());

		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		Activity detail = Host.next(main);
		assertTrue(detail instanceof BadgesDetailActivity);
		assertTrue(Host.texts(detail).contains("Your first happy points"));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.badgeLockedImg).getVisibility());

		// Share on Twitter: sign in on the Twitter replacement's page, then the status is posted.
		detail.findViewById(R.id.detailTwitterBtn).performClick();
		Host.signInToTwitter();
		// The post runs asynchronously, so the test polls the database until the rookie badge is
		// marked as shared on Twitter.
		assertTrue(Host.idleUntil(() -> badge(R.drawable.badge_happy_rookie).isSharedOnTwitter(), 10000));
		// Exactly one status is posted, and it carries the badge's title and description.
		assertEquals(1, Host.twitter.statuses().size());
		assertTrue(Host.twitter.statuses().get(0).contains("Happy Roockie - Your first happy points"));
		assertFalse(badge(R.drawable.badge_happy_rookie).isSharedOnFacebook());
	}

	@Test
	public void mainResumeAlertsTheBadgesJustUnlocked() throws Exception {
		BHappyMainActivity main = Host.registerFromStart("Ben", "ben@example.com", "secret2");
		// Kept so that a new alert can be told apart from any dialog shown during registration.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		db = new BHappyDatabase(main);
		db.open();
		db.doitProposal(db.getAllProposals().get(0).getId());
		// The badge alert comes on resume, so the activity is paused and resumed rather than
		// restarted.
		pauseAndResume(main);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(first != before && first.isShowing());
		// The message is badges_release filled with each new badge's description, preceded by a
		// space.
		assertEquals(main.getString(R.string.badges_release, " Your first happy points"), shadowOf(first).getMessage());

		// All five proposals of the first pack done this week: only the new badge is listed.
		for (long id = 1; id <= 5; id++)
			db.doitProposal(id);
		pauseAndResume(main);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != first);
		// The rookie badge, already alerted, does not appear again.
		assertEquals(main.getString(R.string.badges_release, " Five in a week"), shadowOf(second).getMessage());

		// Nothing new: no alert.
		pauseAndResume(main);
		assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rookieNeedsPointsOfDoneProposals() throws Exception {
		seedBadges();
		done(1, "2024-03-05 10:00:00", 0);
		proposal(ProposalEntry.ProposalType.PENDING, null, 50);
		// A done proposal with 0 points and a pending one worth 50 are not enough; only points on
		// a done proposal unlock the rookie badge.
		assertEquals(set(), unlocked());
		done(1, "2024-03-12 10:00:00", 50);
		assertEquals(set(R.drawable.badge_happy_rookie), unlocked());
	}

	@Test
	public void proposalCountBadgesUnlockPastEachThreshold() throws Exception {
		seedBadges();
		// One a week, so that no weekly rule joins in; no points, so no rookie.
		long week = 7L * 24 * 3600 * 1000;
		// Each proposal finishes one week after the previous one, so the proposal at count has
		// start plus count weeks as its date.
		long start = date("2010-01-05 10:00:00").getTime();
		int[] thresholds = { 30, 90, 180, 365 };
		int[] badges = { R.drawable.badge_happy_adventure, R.drawable.badge_happy_explorer,
				R.drawable.badge_happy_star, R.drawable.badge_happy_master };
		proposal(ProposalEntry.ProposalType.PENDING, null, 0);
		int count = 0;
		for (int i = 0; i < thresholds.length; i++) {
			for (; count < thresholds[i]; count++)
				proposal(ProposalEntry.ProposalType.DONE, new java.util.Date(start + count * week), 0);
			// Reaching a threshold exactly unlocks nothing: with thresholds 30, 90, 180 and 365,
			// the badges need 31, 91, 181 and 366 done proposals.
			assertEquals("at " + count, set(), unlocked());
			// count++ uses the current count for the date and then moves on, so no two dates
			// repeat.
			proposal(ProposalEntry.ProposalType.DONE, new java.util.Date(start + count++ * week), 0);
			// Only the newly crossed badge is returned, because checkBadgesRules lists only what
			// it unlocks on that call.
			assertEquals("at " + count, set(badges[i]), unlocked());
		}
	}

	@Test
	public void fiveInOneWeek() throws Exception {
		seedBadges();
		done(4, "2024-03-05 10:00:00", 0);
		done(1, "2024-03-12 10:00:00", 0);
		assertEquals(set(), unlocked());
		// Sunday 10 March at 22:00 counts in the same week as Tuesday 5 March and makes five
		// there, while 12 March belongs to the next week.
		done(1, "2024-03-10 22:00:00", 0);
		assertEquals(set(R.drawable.badge_5_x_active_days), unlocked());
	}

	@Test
	public void threeActiveWeeksInARow() throws Exception {
		seedBadges();
		// Three a week in weeks 1, 2 and 4 of March, two in week 3: two weeks in a row do not count.
		done(3, "2024-03-05 10:00:00", 0);
		done(3, "2024-03-12 10:00:00", 0);
		done(2, "2024-03-19 10:00:00", 0);
		done(3, "2024-03-26 10:00:00", 0);
		assertEquals(set(), unlocked());
		// Sunday 24 March falls in the week of Tuesday 19 March, raising it to three, so all four
		// March weeks are active.
		done(1, "2024-03-24 10:00:00", 0);
		assertEquals(set(R.drawable.badge_3_x_active_weeks), unlocked());
	}

	@Test
	public void sharkWeekIsSevenInOneWeek() throws Exception {
		seedBadges();
		done(6, "2024-03-05 10:00:00", 0);
		done(1, "2024-03-12 10:00:00", 0);
		// Six on 5 March reach five in a week but not seven, so only 5_x_active_days is unlocked.
		assertEquals(set(R.drawable.badge_5_x_active_days), unlocked());
		done(1, "2024-03-06 10:00:00", 0);
		// The seventh in that week unlocks shark_week; 5_x_active_days, unlocked earlier, is not
		// returned again.
		assertEquals(set(R.drawable.badge_shark_week), unlocked());
	}

	@Test
	public void killerMonthIsThirtyInOneWeek() throws Exception {
		seedBadges();
		done(29, "2024-03-05 10:00:00", 0);
		assertEquals(set(R.drawable.badge_5_x_active_days, R.drawable.badge_shark_week), unlocked());
		done(1, "2024-03-12 10:00:00", 0);
		// Thirty done in all is only at the adventure threshold, not past it, and the week of 5
		// March still holds 29.
		assertEquals(set(), unlocked());
		// The 30th of the week is the 31st done, past the adventure threshold too.
		done(1, "2024-03-06 10:00:00", 0);
		assertEquals(set(R.drawable.badge_killer_month, R.drawable.badge_happy_adventure), unlocked());
	}

	@Test
	public void fastAnimalCountsProposalsDoneWithinAnHour() throws Exception {
		seedBadges();
		// badge_faster is not in BADGES, so it is inserted here; checkBadgesRules still checks it
		// with the others.
		Badge fast = new Badge();
		fast.setName(name(R.drawable.badge_faster));
		fast.setTitle(fast.getName());
		fast.setDescription(fast.getName());
		fast.setImageResourceId(R.drawable.badge_faster);
		fast.setImageBigResourceId(R.drawable.badge_faster);
		db.insertBadge(fast);
		// One a week, so that no weekly rule joins in: 61 done two hours after, then 61 within half an hour.
		long week = 7L * 24 * 3600 * 1000;
		long start = date("2010-01-05 10:00:00").getTime();
		for (int i = 0; i < 122; i++) {
			if (i == 61)
				assertEquals(set(R.drawable.badge_happy_adventure), unlocked());
			ProposalEntry proposal = new ProposalEntry();
			proposal.setType(ProposalEntry.ProposalType.DONE);
			proposal.setServerId(100);
			proposal.setProposalDesc("Sonríe");
			proposal.setProposalDescEN("Smile");
			proposal.setFinishDate(new java.util.Date(start + i * week));
			// The creation time is set before the finish time, 120 minutes earlier for the first
			// 61 and 30 for the last 61, so the gap between the two decides whether a proposal is
			// fast.
			proposal.setCreationDate(new java.util.Date(start + i * week - (i < 61 ? 120 : 30) * 60000L));
			db.insertProposal(proposal, true);
		}
		// 122 done passes 90, which unlocks explorer, and the 61 quick ones are enough for faster;
		// adventure is not returned again.
		assertEquals(set(R.drawable.badge_happy_explorer, R.drawable.badge_faster), unlocked());
	}

	@Test
	public void socialCrazyNeedsMoreThanTenShares() throws Exception {
		seedBadges();
		// Six proposals (one on both networks) and four badges (one on both): ten shared.
		for (int i = 0; i < 6; i++) {
			long id = proposal(ProposalEntry.ProposalType.PENDING, null, 0);
			if (i < 5)
				db.shareProposalInTwitter(id);
			if (i > 3)
				db.shareProposalInFacebook(id);
		}
		for (long id = 1; id <= 4; id++)
			db.shareBadgeInFacebook(id);
		db.shareBadgeInTwitter(1L);
		assertEquals(set(), unlocked());
		// Badge 5 is the eleventh shared item; the ten before did not unlock the badge, which
		// shows that an item shared on both networks counts once.
		db.shareBadgeInTwitter(5L);
		assertEquals(set(R.drawable.badge_social_crazy), unlocked());
	}

	@Test
	public void buyerIsAPaidPackBought() throws Exception {
		seedBadges();
		pack(1, false, true);
		long paid = pack(2, true, false);
		// One free pack that is not locked and one locked paid pack, neither of them bought, so
		// there is no buyer yet.
		assertFalse(db.checkBuyer());
		db.buyHappyPack(paid);
		assertTrue(db.checkBuyer());
		assertEquals(R.drawable.badge_buyer, db.getBuyerBadge().getImageResourceId());
	}

	@Test
	public void bronzeSilverGoldCountPacksUnlockedNotBought() throws Exception {
		seedBadges();
		long[] packs = new long[5];
		for (int i = 0; i < 5; i++)
			packs[i] = pack(i + 1, true, false);
		db.buyHappyPack(packs[4]);
		db.unlockHappyPack(packs[0]);
		assertEquals(set(), unlocked());
		db.unlockHappyPack(packs[1]);
		assertEquals(set(R.drawable.badge_bronze), unlocked());
		db.unlockHappyPack(packs[2]);
		assertEquals(set(R.drawable.badge_silver), unlocked());
		db.unlockHappyPack(packs[3]);
		assertEquals(set(R.drawable.badge_gold), unlocked());
	}

	/** Pauses and resumes the activity as Android does when the user comes back to it. */
	private static void pauseAndResume(Activity activity) {
		// performPause and performResume are hidden Activity methods reached by reflection; the
		// boolean and String signature must match the platform version that Robolectric runs.
		ReflectionHelpers.callInstanceMethod(activity, "performPause");
		ReflectionHelpers.callInstanceMethod(activity, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
		// Idling lets the work posted during resume, such as the badge alert, run before the test
		// checks.
		Host.idle();
	}

	private void seedBadges() {
		db = new BHappyDatabase(RuntimeEnvironment.getApplication());
		db.open();
		for (int image : BADGES) {
			Badge badge = new Badge();
			// Name, title and description all hold the resource entry name, so set() and
			// unlocked() can compare by name.
			badge.setName(name(image));
			badge.setTitle(name(image));
			badge.setDescription(name(image));
			badge.setImageResourceId(image);
			badge.setImageBigResourceId(image);
			db.insertBadge(badge);
		}
	}

	private Badge badge(int image) {
		for (Badge badge : db.getAllBadges())
			if (badge.getImageResourceId() == image)
				return badge;
		return null;
	}

	/** The badges that checkBadgesRules unlocks now. */
	private Set<String> unlocked() {
		Set<String> names = new HashSet<String>();
		for (Badge badge : db.checkBadgesRules())
			names.add(badge.getName());
		// Each badge that is returned must also be stored as unlocked; the message gives the
		// count.
		assertEquals(names.size() + " unlocked", names, unlockedInDatabase(names));
		return names;
	}

	private Set<String> unlockedInDatabase(Set<String> names) {
		Set<String> found = new HashSet<String>();
		for (Badge badge : db.getAllBadges())
			if (badge.isUnlocked() && names.contains(badge.getName()))
				found.add(badge.getName());
		return found;
	}

	private static Set<String> set(int... images) {
		Set<String> names = new HashSet<String>();
		for (int image : images)
			names.add(name(image));
		return names;
	}

	private static String name(int image) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(image);
	}

	private void done(int count, String finished, int points) throws Exception {
		for (int i = 0; i < count; i++)
			proposal(ProposalEntry.ProposalType.DONE, date(finished), points);
	}

	private long proposal(ProposalEntry.ProposalType type, java.util.Date finished, int points) {
		ProposalEntry proposal = new ProposalEntry();
		proposal.setType(type);
		proposal.setServerId(100);
		proposal.setProposalDesc("Sonríe");
		proposal.setProposalDescEN("Smile");
		proposal.setPoints(points);
		// Creation and finish share one date, so each proposal takes no time, and both dates stay
		// null for a pending one.
		proposal.setCreationDate(finished);
		proposal.setFinishDate(finished);
		return db.insertProposal(proposal, true);
	}

	private long pack(int serverId, boolean locked, boolean free) {
		HappyPack pack = new HappyPack();
		pack.setIdServer(serverId);
		pack.setName("Pack " + serverId);
		// The type text FREE or PAID follows the free flag; bought and the prices keep their
		// defaults.
		pack.setType(free ? "FREE" : "PAID");
		pack.setImagePath("happy_pack_01");
		pack.setImageLockPath("happy_pack_lock_01");
		pack.setImageUnlockPath("happy_pack_unlock_01");
		pack.setLocked(locked);
		pack.setFree(free);
		return db.insertHappyPack(pack);
	}

	private static java.util.Date date(String text) throws Exception {
		// Parsed in the JVM's default time zone; a malformed text throws ParseException and fails
		// the test.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
	}
}
