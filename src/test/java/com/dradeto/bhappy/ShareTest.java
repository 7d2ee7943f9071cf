/*
 * Drives the app under Robolectric from registration, through the Preferences menu or a proposal's
 * detail screen, to the Twitter and Facebook share screens. It checks the toast shown, the
 * statuses posted, whether the share screen finishes, and the proposal's shared flag in the
 * database. Twitter posts are read from Host.twitter. Facebook posts are read from
 * Request.postedStatuses, and the signed-in Facebook user is picked by the facebook.user.* system
 * properties. Each flow waits on the main looper through Host.idle or Host.idleUntil before it
 * asserts.
 */
package com.dradeto.bhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dradeto.bhappy.entity.ProposalEntry;
import com.facebook.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Twitter share and Facebook share, from the first start through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Null at the start of each test; once set, a second fromPreferences call in the same test
	 * skips registration and the menu tap and goes straight to the row.
	 */
	private BHappyMainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
		// System properties outlive the test, so a user set here would sign in a later test that
		// expects no Facebook user.
		for (String key : new String[] { "id", "email", "first", "last" })
			System.clearProperty("facebook.user." + key);
	}

	/** Registers, opens Preferences from the menu and taps the given row; returns its screen. */
	private Activity fromPreferences(int rowId) throws Exception {
		if (main == null) {
			main = Host.registerFromStart("Ana", "ana@example.com", "secret1");
			main.findViewById(R.id.menuInfoBtn).performClick();
			Host.idle();
		}
		main.findViewById(rowId).performClick();
		Host.idle();
		return Host.next(main);
	}

	private static void send(Activity share, String text) {
		((EditText) share.findViewById(R.id.propDescText)).setText(text);
		share.findViewById(R.id.prefPropSendBtn).performClick();
	}

	private static void assertToast(Activity a, int textId) throws Exception {
		String text = a.getString(textId);
		// Waits up to the 10000 limit for the toast; the assert after it then fails with both
		// texts if the wait ran out.
		Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private List<String> newStatuses(int before) {
		List<String> all = Host.twitter.statuses();
		// Keeps only statuses added during this test: with before = 3 and four statuses in all,
		// one is returned.
		return all.subList(before, all.size());
	}

	@Test
	public void twitterFromPreferencesPostsOnceAfterSignIn() throws Exception {
		int before = Host.twitter.statuses().size();
		Activity share = fromPreferences(R.id.preferencesTwContainer);
		assertTrue(share instanceof ShareTwitterActivity);
		send(share, "Smiled at a stranger");
		Host.signInToTwitter();
		assertToast(share, R.string.TWITTER_POST_OK);
		assertEquals(Arrays.asList("Smiled at a stranger"), newStatuses(before));
		assertTrue(share.isFinishing());

		// The kept token posts at once; the same text is refused as a duplicate.
		Activity again = fromPreferences(R.id.preferencesTwContainer);
		send(again, "Smiled at a stranger");
		// The second send posts with the kept token, so no sign-in page opens, and the repeated
		// text is refused.
		assertToast(again, R.string.TWITTER_DUPLICATED_ERROR);
		assertNull(Host.twitterPage());
		// The refused duplicate adds nothing, so the first post is still the only one.
		assertEquals(1, newStatuses(before).size());
		assertFalse(again.isFinishing());
	}

	@Test
	public void twitterSignInCancelledOrDeniedPostsNothing() throws Exception {
		int before = Host.twitter.statuses().size();
		Activity share = fromPreferences(R.id.preferencesTwContainer);
		send(share, "Smiled at a stranger");
		assertTrue(Host.idleUntil(() -> Host.twitterPage() != null, 10000));
		// Cancelling the sign-in dialog stands for a user who backs out of the sign-in.
		ShadowDialog.getLatestDialog().cancel();
		assertToast(share, R.string.TWITTER_POST_ERROR);

		// No token was kept: the next send asks to sign in again; a denied sign-in fails too.
		ShadowToast.reset();
		send(share, "Smiled at a stranger");
		assertTrue(Host.idleUntil(() -> Host.twitterPage() != null, 10000));
		WebView page = Host.twitterPage();
		// Feeds the page a callback URL with a denied parameter; a true return means the page's
		// client handled that URL itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				share.getString(R.string.CALLBACK_URL) + "?denied=x"));
		assertToast(share, R.string.TWITTER_POST_ERROR);
		assertEquals(0, newStatuses(before).size());
		assertFalse(share.isFinishing());
	}

	@Test
	public void proposalTwitterShareMarksItShared() throws Exception {
		int before = Host.twitter.statuses().size();
		main = Host.registerFromStart("Ana", "ana@example.com", "secret1");
		ListFragment list = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.proposalListFm);
		ListView view = list.getListView();
		Host.idleUntil(() -> view.getAdapter().getCount() > 0, 10000);
		shadowOf(view).performItemClick(0);
		ProposalDetailActivity detail = Host.next(main);
		ProposalEntry proposal = (ProposalEntry) detail.getIntent().getSerializableExtra("PROPOSAL_PARAM");
		detail.findViewById(R.id.detailTwitterBtn).performClick();
		Host.signInToTwitter();
		assertToast(detail, R.string.TWITTER_POST_OK);
		assertEquals(Arrays.asList(detail.getString(R.string.social_proposal_share_twitter) + " "
				+ proposal.getProposalDesc()), newStatuses(before));

		// Opened read-only to check that the share set SHARED_TW on exactly one row, and that the
		// row is the shared proposal.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(detail.getDatabasePath("bhappy_database.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.query("PROPOSAL", new String[] { "_id" }, "SHARED_TW=?", new String[] { "1" },
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(proposal.getId(), c.getLong(0));
		c.close();
		db.close();
	}

	@Test
	public void facebookFromPreferencesPostsForTheSignedInUser() throws Exception {
		System.setProperty("facebook.user.id", "100200");
		System.setProperty("facebook.user.email", "ana@example.com");
		System.setProperty("facebook.user.first", "Ana");
		System.setProperty("facebook.user.last", "Lopez");
		Activity share = fromPreferences(R.id.preferencesFbContainer);
		assertTrue(share instanceof ShareFacebookActivity);
		send(share, "Called my grandmother");
		assertToast(share, R.string.FACEBOOK_POST_OK);
		assertEquals(Arrays.asList("Called my grandmother"), Request.postedStatuses);
		assertTrue(share.isFinishing());
	}

	@Test
	public void facebookWithoutUserShowsAuthError() throws Exception {
		// With no facebook.user.id set the login fails, so the auth error is shown, nothing is
		// posted and the screen stays open.
		Activity share = fromPreferences(R.id.preferencesFbContainer);
		send(share, "Called my grandmother");
		assertToast(share, R.string.FACEBOOK_AUTH_ERROR);
		assertTrue(Request.postedStatuses.isEmpty());
		assertFalse(share.isFinishing());
	}
}
