/*
 * Walks the entry screens from Splash through Tutorial, Register, Login, password recovery and the
 * terms pages against Host.server. It checks the server's records and the app database through
 * BHappyDatabase. Tests move from screen to screen with Host.startFromSplash and Host.next, click
 * buttons and poll with Host.idleUntil, because server calls finish asynchronously. Facebook
 * sign-in reads the facebook.user.* system properties, which tearDown clears. The register, login
 * and sendAndAlert helpers spot a new alert by comparing it with the latest dialog seen before the
 * click.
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
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.webkit.WebView;

import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.server.BHappyServer;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Common;
import com.dradeto.bhappy.util.NavegateActivity;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The entry screens from the start: Splash, Tutorial, Register, Login, recovery, terms. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

	/**
	 * Created in setUp but not opened; each test calls db.open() before reading.
	 */
	private BHappyDatabase db;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		db = new BHappyDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
		// Clears the four Facebook identity properties so they do not carry into the next test.
		for (String key : new String[] { "id", "email", "first", "last" })
			System.clearProperty("facebook.user." + key);
		db.close();
	}

	/** First run -> Tutorial; tutorial seen, not logged in -> Login; registered -> Main. */
	@Test
	public void splashOpensTutorialThenLoginThenMain() throws Exception {
		// A first start lands on Tutorial; the second start, with the tutorial seen, lands on
		// Login.
		Activity tutorial = Host.startFromSplash();
		assertTrue(tutorial instanceof TutorialActivity);
		assertTrue(Host.startFromSplash() instanceof LoginActivity);
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		// register returns non-null only when the register screen started Main.
		assertNotNull(register(Host.next(tutorial), "Ann", "ann@example.com", "pw1"));
		assertTrue(Host.startFromSplash() instanceof BHappyMainActivity);
	}

	/** Five pages to swipe; Login and Register open their screens; their OK closes the tutorial. */
	@Test
	public void tutorialPagesAndButtons() throws Exception {
		TutorialActivity tutorial = (TutorialActivity) Host.startFromSplash();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		Host.idle();
		assertEquals(4, pager.getCurrentItem());
		assertNotNull(((ImageView) pager.findViewById(R.id.tutoPageImg)).getDrawable());
		// The tutorial is flagged as displayed by now, which is why a later splash start skips it.
		assertTrue(AppPreferenceManager.getInstance(tutorial).isTutorialDisplayed());

		tutorial.findViewById(R.id.tutoLoginBtn).performClick();
		assertEquals(LoginActivity.class.getName(), startedFor(tutorial).getComponent().getClassName());
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		Intent register = startedFor(tutorial);
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertFalse(tutorial.isFinishing());
		// Only a RESULT_OK from Register is fed back, and that alone closes the tutorial.
		shadowOf(tutorial).receiveResult(register, Activity.RESULT_OK, null);
		assertTrue(tutorial.isFinishing());
	}

	/** A new e-mail -> server user, USER row, Main with the first pack's proposals and today's one. */
	@Test
	public void registerByEmailReachesMainWithFirstPack() throws Exception {
		BHappyMainActivity main = Host.registerFromStart("Ann", "ann@example.com", "pw1");
		assertNotNull(main);
		BHappyServer.User user = Host.server.getUser("ann@example.com");
		assertEquals("Ann", user.name);
		assertEquals("pw1", user.password);
		db.open();
		// Proposals arrive after Main opens, so this waits for the list to be non-null.
		assertTrue(Host.idleUntil(() -> db.getAllProposals() != null, 10000));
		assertEquals(user.guid, db.getUser().getGuid());
		assertEquals("ann@example.com", db.getUser().getUserName());
		// Every proposal of pack 1 is stored, yet getAllProposals returns just one: today's.
		assertEquals(Host.server.getPack(1).proposals.size(), db.countAllProposals());
		ProposalEntry today = db.getAllProposals().get(0);
		assertEquals(1, db.getAllProposals().size());
		// Integer division on the server id: for example 103 / 100 == 1, a pack 1 proposal.
		assertTrue(today.getServerId() / 100 == 1);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String created = day.format(today.getCreationDate()); // stored in GMT, read in the default zone
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals(day.format(new Date()), created);
	}

	/** Register errors: empty field or bad e-mail sends nothing; an existing e-mail gets the alert, then Login. */
	@Test
	public void registerRejectsEmptyBadAndExistingEmail() throws Exception {
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		Activity register = Host.next(tutorial);
		// An empty name and an e-mail without @ each leave the form unsent, so the server gets no
		// user.
		assertNull(register(register, "", "ann@example.com", "pw1"));
		assertNull(register(register, "Ann", "ann.example.com", "pw1"));
		assertTrue(Host.server.getUsers().isEmpty());

		// Pre-seeded with password "old"; that it stays "old" shows the rejected register changed
		// nothing.
		Host.server.addUser("ann@example.com", "old", "Ann");
		assertNull(register(register, "Ann", "ann@example.com", "pw1"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(register.getString(R.string.user_exists), shadowOf(alert).getMessage().toString());
		// OK on the user_exists alert leads on to Login.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(Host.next(register) instanceof LoginActivity);
		assertEquals("old", Host.server.getUser("ann@example.com").password);
	}

	/** Register with Facebook, then log in with Facebook: /me user -> users / login -> Main. */
	@Test
	public void facebookRegisterThenLogin() throws Exception {
		// The Facebook identity comes from these properties; the asserts below show the id stored
		// as the server password.
		System.setProperty("facebook.user.id", "fb42");
		System.setProperty("facebook.user.email", "fb@example.com");
		System.setProperty("facebook.user.first", "Fay");
		System.setProperty("facebook.user.last", "Book");
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		Activity register = Host.next(tutorial);
		register.findViewById(R.id.fbRegisterBtn).performClick();
		assertMainOpened(register, NavegateActivity.REGISTER);
		BHappyServer.User user = Host.server.getUser("fb@example.com");
		assertEquals("Fay", user.name);
		assertEquals("fb42", user.password);
		db.open();
		assertEquals("fb42", db.getUser().getFbUserId());
		assertEquals(user.guid, db.getUser().getGuid());

		Session.reset(); // the register screen is gone; a fresh sign-in on the login screen
		tutorial.findViewById(R.id.tutoLoginBtn).performClick();
		Activity login = Host.next(tutorial);
		login.findViewById(R.id.loginFbBtn).performClick();
		assertMainOpened(login, NavegateActivity.LOGIN);
	}

	/** After a Facebook register whose server call failed, the button can be tried again. */
	@Test
	public void facebookRegisterTriedAgainAfterAFailure() throws Exception {
		System.setProperty("facebook.user.id", "fb42");
		System.setProperty("facebook.user.email", "fb@example.com");
		// A base URL under which the server has no method: the register call fails.
		System.setProperty("bhappy.server.url", Host.server.getBaseUrl() + "none?");
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		Activity register = Host.next(tutorial);
		// Two attempts; each must end with the session closed, which lets the next click start a
		// new sign-in.
		for (int i = 0; i < 2; i++) {
			register.findViewById(R.id.fbRegisterBtn).performClick();
			assertTrue(Host.idleUntil(() -> Session.getActiveSession().isClosed(), 10000));
		}
		assertTrue(Host.server.getUsers().isEmpty());
	}

	/** Wrong password and an empty field give alerts; the right one -> Main and the user's statuses. */
	@Test
	public void loginByEmailBringsBackProposals() throws Exception {
		String guid = Host.server.addUser("bob@example.com", "secret", "Bob");
		// Seeds 101 as DONE and 103 as TODAY, with dates given as start#end; 103 has an empty end.
		post("update_proposals_status", "{\"aUserGuid\":\"" + guid + "\",\"aProposalsIdList\":[\"101\",\"103\"],"
				+ "\"aProposalsStatusList\":[\"DONE\",\"TODAY\"],\"aProposalsDatesList\":"
				+ "[\"2024-01-02 10:00:00#2024-01-02 18:00:00\",\"2024-01-03 10:00:00#\"]}");
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoLoginBtn).performClick();
		Activity login = Host.next(tutorial);

		// A wrong password gives login_fail, an empty one gives fields_required, and neither
		// starts an activity.
		assertEquals(login.getString(R.string.login_fail), login(login, "bob@example.com", "wrong"));
		assertEquals(login.getString(R.string.fields_required), login(login, "bob@example.com", ""));
		assertNull(shadowOf(login).peekNextStartedActivity());

		login(login, "bob@example.com", "secret");
		assertMainOpened(login, NavegateActivity.LOGIN);
		db.open();
		assertEquals(guid, db.getUser().getGuid());
		assertEquals("Bob", db.getUser().getFirstName());
		// Brings up Main, which downloads the user's proposals with their statuses.
		Host.next(login);
		assertTrue(Host.idleUntil(() -> db.countAllProposals() > 0, 10000));
		assertEquals(Host.server.getPack(1).proposals.size(), db.countAllProposals());
		assertEquals(103, db.getTodayProposal().getServerId());
		// Sums the server ids of DONE proposals; with only 101 marked DONE, the sum is 101.
		int done = 0;
		for (ProposalEntry p : db.getAllProposals())
			if (p.getType() == ProposalEntry.ProposalType.DONE)
				done += p.getServerId();
		assertEquals(101, done);
	}

	/** Recovery form: an unknown e-mail -> try again; a user's e-mail -> recorded, message. */
	@Test
	public void passwordRecovery() throws Exception {
		Host.server.addUser("bob@example.com", "secret", "Bob");
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoLoginBtn).performClick();
		Activity login = Host.next(tutorial);
		login.findViewById(R.id.forgotPassTxt).performClick();
		// The forgot-password link opens a dialog form that recover fills in and sends.
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form.isShowing());

		// An unknown e-mail gets a retry message and the form stays open; a known one is recorded
		// and the form closes.
		assertEquals(login.getString(R.string.recovery_try_again), recover(form, "nobody@example.com"));
		assertEquals(login.getString(R.string.recovey_pass_msg), recover(form, "bob@example.com"));
		assertEquals(List.of("bob@example.com"), Host.server.getRecoveries());
		assertFalse(form.isShowing());
	}

	/** The register screen's terms and privacy links open TermsAndPrivacyActivity on their URL. */
	@Test
	public void termsAndPrivacyLinks() throws Exception {
		Activity tutorial = Host.startFromSplash();
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		Activity register = Host.next(tutorial);
		int lang = 1; // "en", the host's language
		register.findViewById(R.id.termsLink).performClick();
		// terms_link formatted with lang must equal the URL loaded in the WebView.
		assertEquals(register.getString(R.string.terms_link, lang), loadedUrl(Host.next(register)));
		register.findViewById(R.id.privacyLink).performClick();
		assertEquals(register.getString(R.string.privacy_link, lang), loadedUrl(Host.next(register)));
	}

	// Helpers

	/** Fills and sends the register form; returns Main when the register screen opened it. */
	private static BHappyMainActivity register(Activity register, String name, String email, String pass)
			throws Exception {
		((EditText) register.findViewById(R.id.regUserTxt)).setText(name);
		((EditText) register.findViewById(R.id.regEmailTxt)).setText(email);
		((EditText) register.findViewById(R.id.regPassTxt)).setText(pass);
		// The alert shown before the click, so a new one can be told apart.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		register.findViewById(R.id.registerBtn).performClick();
		// Waits up to 3000 ms for a started activity or a new alert; the boolean is ignored, and
		// the outcome is read through Host.next.
		Host.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != before, 3000);
		return Host.next(register);
	}

	/** Fills and sends the login form; returns the alert's message, or null. */
	private static String login(Activity login, String email, String pass) throws Exception {
		((EditText) login.findViewById(R.id.regEmailTxt)).setText(email);
		((EditText) login.findViewById(R.id.regPassTxt)).setText(pass);
		// The login form reuses the register form's view ids.
		return sendAndAlert(login.findViewById(R.id.registerBtn));
	}

	private static String recover(Dialog form, String email) throws Exception {
		((EditText) form.findViewById(R.id.regEmailTxt)).setText(email);
		return sendAndAlert(form.findViewById(R.id.forgotPassBtn));
	}

	/**
	 * Returns null when no new alert appears within 5000 ms; the alert is dismissed before its
	 * message is returned.
	 */
	private static String sendAndAlert(View button) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		boolean alert = Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		if (!alert)
			return null;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Waits until the top started intent carries the expected navigation extra, then asserts it
	 * targets BHappyMainActivity and that from is finishing.
	 */
	private static void assertMainOpened(Activity from, String navigation) throws Exception {
		// Started activities form one stack for the whole app: wait for this start on its top.
		Host.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null && navigation
				.equals(shadowOf(from).peekNextStartedActivity().getStringExtra(Common.NAVEGATE_ACTIVITY_KEY)), 10000);
		Intent main = shadowOf(from).peekNextStartedActivity();
		assertEquals(BHappyMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(navigation, main.getStringExtra(Common.NAVEGATE_ACTIVITY_KEY));
		assertTrue(from.isFinishing());
	}

	private static Intent startedFor(Activity from) {
		// Consumes the entry, so each click's check sees its own start.
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	private static String loadedUrl(Activity terms) {
		assertTrue(terms instanceof TermsAndPrivacyActivity);
		// Robolectric's WebView records the last URL it was asked to load, so no page is fetched.
		return shadowOf((WebView) terms.findViewById(R.id.termsPrivacyWebView)).getLastLoadedUrl();
	}

	/** A request to the server replacement's own endpoint, as a client would send it. */
	private static void post(String method, String json) throws Exception {
		// The endpoint is the server's base URL followed by the method name.
		HttpURLConnection c = (HttpURLConnection) new URL(Host.server.getBaseUrl() + method).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// The response body must contain "OK" in quotes for the seeding to count.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"OK\""));
	}
}
