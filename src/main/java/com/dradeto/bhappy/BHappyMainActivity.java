/*
 * Runs the app's main screen: a sliding menu behind a content area whose fragment is swapped by
 * navigateTo and addFragment. onCreate stores the user in preferences, seeds the local database,
 * syncs packages, proposals and the time-zone offset, and registers for push and in-app
 * broadcasts. Most AppGlobalFacade methods reopen the shared BHappyDatabase and delegate to it,
 * because onPause closes it and onResume reopens it. Fragment commits wait for onResumeFragments:
 * the resumed flag makes free-happy-pack requests that arrive while paused wait until then. The
 * first screen is also shown there, when no view has been chosen yet.
 */
package com.dradeto.bhappy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeto.bhappy.billing.util.IabHelper;
import com.dradeto.bhappy.billing.util.IabResult;
import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.fm.BadgesFragment;
import com.dradeto.bhappy.fm.BaseFragment;
import com.dradeto.bhappy.fm.BaseFragment.NavigationItem;
import com.dradeto.bhappy.fm.HappyPacksFragment;
import com.dradeto.bhappy.fm.MenuFragment;
import com.dradeto.bhappy.fm.PreferenceFragment;
import com.dradeto.bhappy.fm.ProfileFragment;
import com.dradeto.bhappy.fm.ProposalFragment;
import com.dradeto.bhappy.json.GetHappyPacksResponse.GetHappyPacksResp;
import com.dradeto.bhappy.json.GetHappyPacksResponse.GetHappyPacksResp.PackageRes;
import com.dradeto.bhappy.json.UpdateProposalsResponse;
import com.dradeto.bhappy.json.UpdateTimeZoneResponse.UpdateUsersTimeOffSetResp;
import com.dradeto.bhappy.util.Common;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.ws.GCMServerUtilities;
import com.dradeto.bhappy.ws.ServiceManagerFacade;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.WakeLocker;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BHappyMainActivity extends SlidingFragmentActivity
		implements AppGlobalFacade, IabHelper.OnIabSetupFinishedListener {

	/**
	 * Menu fragment in menu_frame, kept across recreation; the menu button, toggleMenu and
	 * pmHandler call refreshData or refreshProfileImage on it.
	 */
	protected MenuFragment mFrag;
	/**
	 * Opened in onCreate and onResume and closed in onPause, so facade methods and web callbacks
	 * call open() before each query.
	 */
	BHappyDatabase database;
	/**
	 * currentView is what fragment_container shows and stays null until onResumeFragments first
	 * navigates to PROPOSAL; fromView keeps the origin passed with the last navigation.
	 */
	BaseFragment.NavigationItem fromView, currentView;
	/**
	 * Extras of the launching intent, handed to the first PROPOSAL fragment and to onNext calls
	 * that give no bundle.
	 */
	Bundle fromActivityBoundle;

	Button mainMenuBtn;
	TextView mainHeaderText;
	IntentFilter intf;

	/**
	 * Dispatches on msg.arg1: 1 refreshes the menu's profile image, and the three free-happy-pack
	 * codes all lead to navigateToHappyPacks; other values are ignored.
	 */
	public Handler pmHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				// A failure while refreshing the menu image is printed and swallowed, so the
				// handler keeps running.
				try {
					Log.d("Message >>>>>>>>>>>>>>");
					mFrag.refreshProfileImage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case Common.FIRST_FREE_HAPPYPACK:
				navigateToHappyPacks();
				break;
			case Common.SECOUND_FREE_HAPPYPACK:
				navigateToHappyPacks();
				break;
			case Common.THIRD_FREE_HAPPYPACK:
				navigateToHappyPacks();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created in onCreate; startSetup(this) runs asynchronously and reports back through
	 * onIabSetupFinished.
	 */
	private IabHelper billingHelper;
	/**
	 * Snapshot taken by syncronizeProposalStatus; the web callbacks read this field when they run,
	 * so they mark whatever list the latest sync stored.
	 */
	private List<ProposalEntry> proposalsForSyncList;
	// Fragments can be committed only while resumed; a level reached meanwhile waits for it.
	private boolean resumed, happyPacksPending;

	/**
	 * A request made while paused only sets happyPacksPending; onResumeFragments calls this again.
	 * Example: a broadcast arrives while paused, so resumed is false and pending becomes true. On
	 * resume, resumed becomes true, pending is seen, and this call clears pending and
	 * force-navigates even if HAPPY_PACKS is already shown.
	 */
	void navigateToHappyPacks() {
		happyPacksPending = !resumed;
		if (resumed)
			navigateTo(NavigationItem.HAPPY_PACKS, currentView, null, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() only schedules closing; the rest of onCreate still runs.
		if (this.getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		billingHelper = new IabHelper(this, base64EncodedPublicKey);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		billingHelper.startSetup(this);
		// Keep the extras of the launching intent
		fromActivityBoundle = getIntent().getExtras();
		nr = new MyNetworkReceiver();
		intf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		setContentView(R.layout.activity_main);

		// Uses the application context and is opened here because the seeding and sync steps below
		// run before onResume.
		database = new BHappyDatabase(getApplicationContext());
		database.open();
		// Update Username
		User user = database.getUser();
		// Without a stored user, the preferences keep whatever Username and UserGuid they held
		// before.
		if (user != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Username", user.getUserName());
			editor.putString("UserGuid", user.getGuid());
			editor.commit();
		}

		// Create local data base info
		loadDatabaseData();
		// Runs after loadDatabaseData; this step and syncTimeOfZoneInUse call
		// getCurrentUser().getGuid() without a null check, so a user row must exist by now.
		loadPackages();
		removeAllProposals();
		syncTimeOfZoneInUse();
		// configure the SlidingMenu
		setSlidingActionBarEnabled(true);
		setBehindContentView(R.layout.menu_frame);

		// On first creation a new MenuFragment is committed; after recreation the fragment manager
		// has restored it, so it is looked up by id instead of being added twice.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new MenuFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (MenuFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// Full-screen touch mode lets a swipe anywhere open the menu; setMenuTouchMode can switch
		// this to margin-only later.
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// configure the MainMenuButton
		mainMenuBtn = (Button) findViewById(R.id.mainMenuBtn);
		// Opening the menu refreshes its data first, so it shows current values; a second tap
		// returns to the content.
		mainMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showMenu(true);
					mFrag.refreshData();
				} else {
					getSlidingMenu().showContent();
				}
			}
		});

		// configure the Header LOGO Text
		mainHeaderText = (TextView) findViewById(R.id.headerLogo);

		// Both checks run before any GCM registration, confirming that the device and the manifest
		// support it.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.dradeto.bhappy.DISPLAY_MESSAGE"));
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device has no GCM registration yet, so one is requested with the
		// sender id.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				// Skips registration.
				Log.d("Already registered with GCM. Skips registration.");
			} else {
				final BHappyMainActivity activity = this;
				// Try to register again, but not in the UI thread.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						String userGuid = "";
						User user = database.getUser();
						if (user != null) {
							userGuid = user.getGuid();
						}
						// Register on our server
						GCMServerUtilities.register(activity, userGuid, regId);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clearing the field marks that no registration task is running.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}

		// One receiver instance is registered under four filters and is built with pmHandler; a
		// single unregisterReceiver in onDestroy removes all four registrations.
		uiUpdateReceiver = new UpdateUiBroadcastReceiver(pmHandler);

		// Activity Receiver about UI update messages
		IntentFilter filter = new IntentFilter("pp");
		registerReceiver(uiUpdateReceiver, filter);

		// Activity Receiver about FIRST_FREE_HAPPYPACK
		IntentFilter filter1 = new IntentFilter("FIRST_FREE_HAPPYPACK");
		registerReceiver(uiUpdateReceiver, filter1);

		// Activity Receiver about SECOUND_FREE_HAPPYPACK
		IntentFilter filter2 = new IntentFilter("SECOUND_FREE_HAPPYPACK");
		registerReceiver(uiUpdateReceiver, filter2);

		// Activity Receiver about THIRD_FREE_HAPPYPACK
		IntentFilter filter3 = new IntentFilter("THIRD_FREE_HAPPYPACK");
		registerReceiver(uiUpdateReceiver, filter3);

		// Gives Util's static helpers the same database instance this activity opens and closes.
		Util.setDataBase(database);

	}

	UpdateUiBroadcastReceiver uiUpdateReceiver;

	// Sends the users time offset to the server when it changed.
	private void syncTimeOfZoneInUse() {

		// The GMT calendar only supplies the current instant; SimpleDateFormat("Z") formats it in
		// the device's default zone, giving an RFC 822 offset such as "+0100" for a device one
		// hour east of UTC.
		Calendar now = Calendar.getInstance(
				TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentLocalTime = now.getTime();
		DateFormat date = new SimpleDateFormat("Z");
		String localTime = date.format(currentLocalTime);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The default "" never equals a formatted offset, so the first run always sends the
		// offset.
		String actualTimeOfInZone = preference.getString("PREFERENCE_TIME_ZONE", "");
		if (!actualTimeOfInZone.equals(localTime)) {
			
			Map<String, String> reqParms = new HashMap<String, String>();
			reqParms.put("aUserGuid", getCurrentUser().getGuid());
			reqParms.put("aTimeZone", localTime);

			ServiceManagerFacade managerFacade = ServiceManagerFacadeImpl
					.getInstance(BHappyMainActivity.this);
			managerFacade.updateTimeOffSet(reqParms,
					new WebServiceCallback() {

						@Override
						public void onSuccess(Object result) {
							UpdateUsersTimeOffSetResp response = (UpdateUsersTimeOffSetResp) result;
							Log.d("Time zone updated");
							// The server's returned value is stored, not localTime; if the two
							// strings differ, the next launch sends the offset again.
							String userTimeOfInZone = response.timeZone;
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("PREFERENCE_TIME_ZONE", userTimeOfInZone);
							editor.commit();
						}

						@Override
						public void onFailure(String error) {
							Log.e("Error updating time zone: " + error);
						}

						@Override
						public void onFinish() {
							super.onFinish();

						}

						@Override
						public void onStart() {
							super.onStart();

						}

					});
		}
	}

	/**
	 * Network Control
	 * 
	 */
	public class MyNetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni != null)
				ni.isConnectedOrConnecting();

		}
	}

	MyNetworkReceiver nr;

	private void loadPackages() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Flags are kept as the strings "true" and "false", and a missing key reads as "false";
		// the package table is therefore wiped once per install before the first fetch.
		if (prefs.getString("PACKAGE_DELETED", "false").equals(
				"false")) {
			database.deletePackages();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PACKAGE_DELETED", "true");
			editor.commit();
		}
		// Load the packages from the server only if none are stored locally.
		happyPacksList = this.getAllHappyPacks();
		// A fetch happens only when the table is empty, so a wipe above always leads to a fresh
		// download.
		if ((happyPacksList == null) || (happyPacksList.isEmpty())) {
			ServiceManagerFacade managerFacade = ServiceManagerFacadeImpl
					.getInstance(BHappyMainActivity.this);
			Map<String, String> reqParms = new HashMap<String, String>();
			reqParms.put("aUserGuid", getCurrentUser().getGuid());
			reqParms.put("aPlatformDevice", "GOOGLE");
			// For Mandarin execption
			if (Util.getLanguage().equals("zh"))
				reqParms.put("lang", "ch");
			else
				reqParms.put("lang", Util.getLanguage());

			// Language "zh" is sent as "ch"; every other language code from Util.getLanguage() is
			// sent as it is.
			managerFacade.getPackages(reqParms, new WebServiceCallback() {

				@Override
				public void onSuccess(Object result) {
					GetHappyPacksResp getHappyPackResponse = (GetHappyPacksResp) result;
					Log.d("WS Response HappyPack count :"
							+ getHappyPackResponse.packagesList.size());
					// Each server entry becomes one HappyPack row; a null storeId leaves the store
					// id unset, while a present one gets the fixed package prefix.
					for (PackageRes entry : getHappyPackResponse.packagesList) {
						HappyPack hp = new HappyPack();
						hp.setIdServer(entry.Id);
						hp.setName(entry.name);
						hp.setType(entry.type);
						hp.setImagePath(entry.imagePath);
						hp.setImageLockPath(entry.imageLockPath);
						hp.setImageUnlockPath(entry.imageUnlockPath);
						hp.setLocked(entry.locked);
						hp.setRequiredPoints(entry.requiredPoints);
						hp.setPrice(entry.price);
						hp.setFree(entry.isFree);
						if (entry.storeId != null)
							hp.setStoreId("com.dradeto.apps.android.bhappy."
									+ entry.storeId);
						hp.setStoreIdFree(entry.storeIdFree);
						insertHappyPack(hp);
					}
					// The cache is refreshed from the database after all inserts, not built from
					// the response, so it reflects the stored rows.
					happyPacksList = getAllHappyPacks();
				}

				@Override
				public void onFailure(String error) {
					Log.e(error);
				}

				@Override
				public void onFinish() {
					super.onFinish();

				}

				@Override
				public void onStart() {
					super.onStart();

				}

			});
		}

	}

	/**
	 * If PROPOSALS_DELETED is not in shared preferences, set the flag and
	 * delete all Proposals in database.
	 */
	private void removeAllProposals() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getString("PROPOSALS_DELETED", "false").equals(
				"false")) {
			database.deleteProposals();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PROPOSALS_DELETED", "true");
			editor.commit();
			// PROPOSALS_LOADED is reset to "false" in the same one-time pass that wipes the
			// proposals.
			editor.putString("PROPOSALS_LOADED", "false");
			editor.commit();
		}
	}

	/**
	 * Builds three parallel lists in which index i of each describes the same proposal (server id,
	 * type name, dates) and sends them in one request.
	 */
	private void syncronizeProposalStatus() {
		proposalsForSyncList = database.getProposalsForSycronize();
		// With nothing to send no request is made; this runs on every onResume.
		if (proposalsForSyncList == null || proposalsForSyncList.isEmpty()) {
			return;
		}
		Map<String, Object> reqParms = new HashMap<String, Object>();
		reqParms.put("aUserGuid", getCurrentUser().getGuid());
		ArrayList<String> listProposalsId = new ArrayList<String>();
		ArrayList<String> listProposalsStatus = new ArrayList<String>();
		ArrayList<String> listProposalsDate = new ArrayList<String>();
		String proposalDates = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (ProposalEntry proposalEntry : proposalsForSyncList) {
			// Reset for each entry, so one proposal's dates cannot carry over to the next.
			proposalDates = "";
			String proposalId = String.valueOf(proposalEntry.getServerId());
			listProposalsId.add(proposalId);
			String proposalStatus = String
					.valueOf(proposalEntry.getType().toString());
			listProposalsStatus.add(proposalStatus);

			if (proposalEntry.getCreationDate() != null) {
				proposalDates = sdf.format(proposalEntry.getCreationDate());
			}
			// Dates are joined as "creation#finish", each part formatted yyyy-MM-dd HH:mm:ss or
			// left empty when null; a proposal with neither date yields just "#".
			proposalDates += "#";
			if (proposalEntry.getFinishDate() != null) {
				proposalDates = proposalDates
						+ sdf.format(proposalEntry.getFinishDate());
			}

			listProposalsDate.add(proposalDates);
		}
		reqParms.put("aProposalsIdList", listProposalsId);
		reqParms.put("aProposalsStatusList", listProposalsStatus);
		reqParms.put("aProposalsDatesList", listProposalsDate);
		// Send the proposal statuses to the server and mark them as
		// synchronized on success
		ServiceManagerFacade managerFacade = ServiceManagerFacadeImpl
				.getInstance(BHappyMainActivity.this);
		managerFacade.updateProposalsStatus(reqParms,
				new WebServiceCallback() {
					@Override
					public void onSuccess(Object result) {
						UpdateProposalsResponse responseResult = (UpdateProposalsResponse) result;
						Log.d("WS Response Proposal status updated:");
						// The callback may run after onPause closed the database, so it reopens it
						// first.
						database.open();
						// Only a non-null response with errorCode "OK" (case-insensitive) marks
						// the sent proposals synchronized; every other outcome marks them
						// unsynchronized.
						if (responseResult != null
								&& responseResult.responseObj.errorCode
										.equalsIgnoreCase("OK")) {
							for (ProposalEntry proposalEntry : proposalsForSyncList) {
								database.setProposalSyncronizedValue(
										proposalEntry.getId(), true);
							}
						} else {
							for (ProposalEntry proposalEntry : proposalsForSyncList) {
								database.setProposalSyncronizedValue(
										proposalEntry.getId(), false);
							}
						}
					}

					@Override
					public void onFailure(String error) {
						Log.e(error);
						database.open();
						for (ProposalEntry proposalEntry : proposalsForSyncList) {
							database.setProposalSyncronizedValue(
									proposalEntry.getId(), false);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onStart() {
						super.onStart();
					}
				});

	}

	@Override
	protected void onResume() {
		// The database is opened before anything else in the resumed activity queries it, and the
		// proposal sync is then sent.
		database.open();
		super.onResume();
		syncronizeProposalStatus();
	}

	@Override
	protected void onPause() {
		// Cleared first, so navigation requests that arrive while paused are deferred instead of
		// committing fragments.
		resumed = false;
		database.close();
		super.onPause();
	}

	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onDestroy() {
		// If the first unregisterReceiver throws, the second one and GCMRegistrar.onDestroy are
		// skipped, and only the error is logged.
		try {
			unregisterReceiver(uiUpdateReceiver);
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error, " + e.getMessage());
		}

		super.onDestroy();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Log.i("onResumeFragments");
		resumed = true;
		if (currentView == null)
			navigateTo(NavigationItem.PROPOSAL, NavigationItem.ZERO_POS,
					fromActivityBoundle, true);
		if (happyPacksPending)
			navigateToHappyPacks();

		checkBadgesRules();

	}

	void loadDatabaseData() {
		// Seeding happens only when the badge table is empty, so it runs once; the fifteen badges
		// below are inserted in this fixed order, all locked.
		database.open();
		if (database.getBadgesCount() == 0) { // Insertar valores por defecto de
												// los Badges si es la primera
												// vez.
			// Happy Rookie
			Badge bRookie = new Badge();
			bRookie.setName("Happy Roockie");
			bRookie.setTitle(getString(R.string.BADGE_SUBTITLE_HR));
			bRookie.setDescription(getString(R.string.BADGE_DESC_HR));
			bRookie.setImageResourceId(R.drawable.badge_happy_rookie);
			bRookie.setImageBigResourceId(R.drawable.badge_happy_rookie_big);
			bRookie.setUnlocked(false);
			database.insertBadge(bRookie);

			// Happy Adventure
			Badge bHA = new Badge();
			bHA.setName("Happy Adventure");
			bHA.setTitle(getString(R.string.BADGE_SUBTITLE_HADV));
			bHA.setDescription(getString(R.string.BADGE_DESC_HADV));
			bHA.setImageResourceId(R.drawable.badge_happy_adventure);
			bHA.setImageBigResourceId(R.drawable.badge_happy_adventure_big);
			bHA.setUnlocked(false);
			database.insertBadge(bHA);

			// Happy Explorer
			Badge bHExp = new Badge();
			bHExp.setName("Happy Explorer");
			bHExp.setTitle(getString(R.string.BADGE_SUBTITLE_HEXP));
			bHExp.setDescription(getString(R.string.BADGE_DESC_HEXP));
			bHExp.setImageResourceId(R.drawable.badge_happy_explorer);
			bHExp.setImageBigResourceId(R.drawable.badge_happy_explorer_big);
			bHExp.setUnlocked(false);
			database.insertBadge(bHExp);

			// Happy Star
			Badge bHS = new Badge();
			bHS.setName("Happy Star");
			bHS.setTitle(getString(R.string.BADGE_SUBTITLE_HST));
			bHS.setDescription(getString(R.string.BADGE_DESC_HST));
			bHS.setImageResourceId(R.drawable.badge_happy_star);
			bHS.setImageBigResourceId(R.drawable.badge_happy_star_big);
			bHS.setUnlocked(false);
			database.insertBadge(bHS);

			// Happy Master
			Badge bHM = new Badge();
			bHM.setName("Happy Master");
			bHM.setTitle(getString(R.string.BADGE_SUBTITLE_HMST));
			bHM.setDescription(getString(R.string.BADGE_DESC_HMST));
			bHM.setImageResourceId(R.drawable.badge_happy_master);
			bHM.setImageBigResourceId(R.drawable.badge_happy_master_big);
			bHM.setUnlocked(false);
			database.insertBadge(bHM);

			// Social Crazy
			Badge bHSC = new Badge();
			bHSC.setName("Social Crazy");
			bHSC.setTitle(getString(R.string.BADGE_SUBTITLE_HSC));
			bHSC.setDescription(getString(R.string.BADGE_DESC_HSC));
			bHSC.setImageResourceId(R.drawable.badge_social_crazy);
			bHSC.setImageBigResourceId(R.drawable.badge_social_crazy_big);
			bHSC.setUnlocked(false);
			database.insertBadge(bHSC);

			// 5 x Active Days
			Badge bH5AC = new Badge();
			bH5AC.setName("5 x Active Days");
			bH5AC.setTitle(getString(R.string.BADGE_SUBTITLE_H5AC));
			bH5AC.setDescription(getString(R.string.BADGE_DESC_H5AC));
			bH5AC.setImageResourceId(R.drawable.badge_5_x_active_days);
			bH5AC.setImageBigResourceId(R.drawable.badge_5_x_active_days_big);
			bH5AC.setUnlocked(false);
			database.insertBadge(bH5AC);

			// 3 x Active Weeks
			Badge bH3AW = new Badge();
			bH3AW.setName("3 x Active Weeks");
			bH3AW.setTitle(getString(R.string.BADGE_SUBTITLE_H3AW));
			bH3AW.setDescription(getString(R.string.BADGE_DESC_H3AW));
			bH3AW.setImageResourceId(R.drawable.badge_3_x_active_weeks);
			bH3AW.setImageBigResourceId(R.drawable.badge_3_x_active_weeks_big);
			bH3AW.setUnlocked(false);
			database.insertBadge(bH3AW);

			// Shark Week
			Badge bHSW = new Badge();
			bHSW.setName("Shark Week");
			bHSW.setTitle(getString(R.string.BADGE_SUBTITLE_HSW));
			bHSW.setDescription(getString(R.string.BADGE_DESC_HSW));
			bHSW.setImageResourceId(R.drawable.badge_shark_week);
			bHSW.setImageBigResourceId(R.drawable.badge_shark_week_big);
			bHSW.setUnlocked(false);
			database.insertBadge(bHSW);

			// Killer Month
			Badge bHKM = new Badge();
			bHKM.setName("Killer Month");
			bHKM.setTitle(getString(R.string.BADGE_SUBTITLE_HKM));
			bHKM.setDescription(getString(R.string.BADGE_DESC_HKM));
			bHKM.setImageResourceId(R.drawable.badge_killer_month);
			bHKM.setImageBigResourceId(R.drawable.badge_killer_month_big);
			bHKM.setUnlocked(false);
			database.insertBadge(bHKM);

			// FastAnimal
			Badge bHFA = new Badge();
			bHFA.setName("Fast Animal");
			bHFA.setTitle(getString(R.string.BADGE_SUBTITLE_HFA));
			bHFA.setDescription(getString(R.string.BADGE_DESC_HFA));
			bHFA.setImageResourceId(R.drawable.badge_faster);
			bHFA.setImageBigResourceId(R.drawable.badge_faster_big);
			bHFA.setUnlocked(false);
			database.insertBadge(bHFA);

			// Buyer
			Badge bHB = new Badge();
			bHB.setName("Buyer");
			bHB.setTitle(getString(R.string.BADGE_SUBTITLE_HB));
			bHB.setDescription(getString(R.string.BADGE_DESC_HB));
			bHB.setImageResourceId(R.drawable.badge_buyer);
			bHB.setImageBigResourceId(R.drawable.badge_buyer_big);
			bHB.setUnlocked(false);
			database.insertBadge(bHB);

			// Bronze
			Badge bHBrc = new Badge();
			bHBrc.setName("Bronze");
			bHBrc.setTitle(getString(R.string.BADGE_SUBTITLE_HBRC));
			bHBrc.setDescription(getString(R.string.BADGE_DESC_HBRC));
			bHBrc.setImageResourceId(R.drawable.badge_bronze);
			bHBrc.setImageBigResourceId(R.drawable.badge_bronze_big);
			bHBrc.setUnlocked(false);
			database.insertBadge(bHBrc);

			// Silver
			Badge bHSv = new Badge();
			bHSv.setName("Silver");
			bHSv.setTitle(getString(R.string.BADGE_SUBTITLE_HSV));
			bHSv.setDescription(getString(R.string.BADGE_DESC_HSV));
			bHSv.setImageResourceId(R.drawable.badge_silver);
			bHSv.setImageBigResourceId(R.drawable.badge_silver_big);
			bHSv.setUnlocked(false);
			database.insertBadge(bHSv);

			// Gold
			Badge bHGld = new Badge();
			bHGld.setName("Gold");
			bHGld.setTitle(getString(R.string.BADGE_SUBTITLE_HGLD));
			bHGld.setDescription(getString(R.string.BADGE_DESC_HGLD));
			bHGld.setImageResourceId(R.drawable.badge_gold);
			bHGld.setImageBigResourceId(R.drawable.badge_gold_big);
			bHGld.setUnlocked(false);
			database.insertBadge(bHGld);

		}
		database.getPoints();
	}

	/**
	 * Skips reloading the shown item unless forceNavigate is true, and every caller in this class
	 * passes true. Items with no case here, such as MENU or ZERO_POS, change only fromView. A
	 * failure is logged, and on a forced navigation the menu is closed so the content is visible.
	 */
	void navigateTo(NavigationItem toItem, NavigationItem fromItem,
			Bundle bundle, Boolean forceNavigate) {
		try {
			// Avoid reloading the current content unless navigation is forced.
			if ((currentView != toItem) || forceNavigate) {
				boolean goFoward = true;
				fromView = fromItem;
				Bundle args;
				// A null bundle becomes an empty one, so the fragment always receives arguments.
				if (bundle == null) {
					args = new Bundle();
				} else {
					args = bundle;
				}
				switch (toItem) {
				case PROPOSAL:
					currentView = toItem;
					addFragment(ProposalFragment.class, goFoward, args);
					break;
				case PROFILE:
					currentView = toItem;
					addFragment(ProfileFragment.class, goFoward, args);
					break;
				case BADGES:
					currentView = toItem;
					addFragment(BadgesFragment.class, goFoward, args);
					break;
				case HAPPY_PACKS:
					currentView = toItem;
					addFragment(HappyPacksFragment.class, goFoward, args);
					break;
				case PREFERENCE:
					currentView = toItem;
					addFragment(PreferenceFragment.class, goFoward, args);
					break;
				default:
					break;
				}

				// Close the menu when navigating from it
				if (fromItem == NavigationItem.MENU) {
					getSlidingMenu().showContent();
				}
			}
		} catch (Exception e) {
			Log.e("Error on navigation, error detail: " + e.getMessage());
			if (forceNavigate)
				getSlidingMenu().showContent();
		}
	}

	/**
	 * Uses the class name as the fragment tag, so at most one fragment per class is tracked; an
	 * existing one is reused, otherwise a new one is instantiated.
	 */
	void addFragment(Class<? extends Fragment> tag, boolean goFoward,
			Bundle arguments) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				tag.getName());
		if (fragment == null) {
			fragment = Fragment.instantiate(getApplicationContext(), tag.getName());
		}
		if (arguments != null) {
			fragment.setArguments(arguments);
		}
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Replaces the content without adding to the back stack; commit() is asynchronous and must
		// not run after state is saved, which is why callers wait for the resumed flag.
		ft.replace(R.id.fragment_container, fragment, tag.getName()).commit();
	}

	// *******************************************************************
	// Implementations for AppGlobalFacade.
	// *******************************************************************
	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public NavigationItem getCurrentNavigationItem() {
		return null;
	}

	@Override
	public NavigationItem getFromNavigationItem() {
		return null;
	}

	@Override
	public NavigationItem getPreviousOfGeoInfoNavigationItem() {
		return null;
	}

	@Override
	public void toggleMenu() {
		mFrag.refreshData();
		getSlidingMenu().toggle();
	}

	@Override
	public void updateMenuView() {
		mFrag.refreshProfileImage();
	}

	@Override
	public void setMenuTouchMode(boolean isfullScreen) {
		// False limits the menu swipe to the screen edge, and true allows it anywhere on the
		// content.
		if (!isfullScreen) {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}

	}

	@Override
	public void onNext(NavigationItem toItem, NavigationItem fromItem) {
		navigateTo(toItem, fromItem, fromActivityBoundle, true);
	}

	@Override
	public void onNext(NavigationItem toItem, NavigationItem fromItem,
			Bundle bundle) {
		navigateTo(toItem, fromItem, bundle, true);
	}

	@Override
	public void onBack(NavigationItem currItem) {
	}

	@Override
	public void pushView(NavigationItem toItem, NavigationItem fromItem,
			Bundle bundle)

	{
	}

	@Override
	public void popView() {
		// Pops synchronously, so the fragment change is done by the time this returns.
		getSupportFragmentManager().popBackStackImmediate();
	}

	@Override
	public boolean hasProposalForAsign() {
		database.open();
		return database.hasProposalForAsign();

	}

	@Override
	public boolean updateProfile(User user) {
		database.open();
		return database.updateProfile(user);

	}

	@Override
	public ProposalEntry generateProposal() {
		database.open();
		return database.generateProposal();

	}

	@Override
	public long insertBadge(Badge badge) {
		database.open();
		return database.insertBadge(badge);

	}

	@Override
	public long insertHappyPack(HappyPack happyPack) {
		database.open();
		return database.insertHappyPack(happyPack);

	}

	@Override
	public long insertPackage(PackageRes newPackage) {
		database.open();
		return database.insertPackage(newPackage);

	}

	// -----For Buy----
	@Override
	public boolean unlockHappyPack(Long happyPackId) {
		database.open();
		return database.unlockHappyPack(happyPackId);
	}

	@Override
	public boolean buyHappyPack(Long happyPackId) {
		database.open();
		return database.buyHappyPack(happyPackId);
	}

	@Override
	public boolean buyHappyPackServerId(Long happyPackServerId) {
		database.open();
		return database.buyHappyPackServerId(happyPackServerId);
	}

	@Override
	public int updateUserPoints(int points) {
		return database.updateUserPoints(points);
	}

	@Override
	public List<HappyPack> getAllHappyPacks() {
		database.open();
		return database.getAllHappyPacks();

	}

	@Override
	public List<PackageRes> getAllPackages() {
		database.open();
		return database.getAllPackages();

	}

	/**
	 * Badge rules are evaluated before the list is read, so badges unlocked by those rules already
	 * show; the newly unlocked list is dropped here and no dialog is shown.
	 */
	@Override
	public List<Badge> getAllBadges() {
		database.open();
		database.checkBadgesRules();
		return database.getAllBadges();
	}

	@Override
	public int getBadgesCount() {
		database.open();
		return database.getBadgesCount();
	}

	@Override
	public List<ProposalEntry> getAllProposals() {
		database.open();
		return database.getAllProposals();
	}

	@Override
	public User getCurrentUser() {
		database.open();
		return database.getUser();
	}

	@Override
	public long insertProposal(ProposalEntry proposal, boolean fromTask) {
		database.open();
		return database.insertProposal(proposal, fromTask);
	}

	@Override
	public boolean doitProposal(long idProposal) {
		database.open();
		return database.doitProposal(idProposal);
	}

	@Override
	public Points getPoints() {
		database.open();
		return database.getPoints();
	}

	@Override
	public void checkBadgesRules() {
		database.open();
		// Unlocked titles are joined as " A, B," and cut at the last comma, giving " A, B", which
		// fills the badges_release message; an empty or null result shows nothing.
		List<Badge> unlockedBadgesToMessage = database.checkBadgesRules();
		if (unlockedBadgesToMessage != null
				&& !unlockedBadgesToMessage.isEmpty()) {
			StringBuffer labels = new StringBuffer();
			for (Badge badge : unlockedBadgesToMessage) {
				labels.append(" ");
				labels.append(badge.getTitle());
				labels.append(",");
			}
			Util.showAlertDialog(
					this,
					getString(
							R.string.badges_release,
							labels.substring(0, labels.toString().lastIndexOf(
									","))), null);
		}
	}

	@Override
	public boolean checkBuyerRule() {
		database.open();
		return database.checkBuyer();
	}

	@Override
	public Badge getBuyerBadge() {
		database.open();
		return database.getBuyerBadge();
	}

	@Override
	public boolean unlockBadge(Long id) {
		database.open();
		return database.unlockBadge(id);
	}

	/**
	 * Static, so the cached package list is shared by every instance of this activity; it is
	 * refilled by loadPackages and its web callback.
	 */
	private static List<HappyPack> happyPacksList;

	/**
	 * Handles the DISPLAY_MESSAGE broadcast registered in onCreate and shows the message text from
	 * its "message" extra.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());

			// Showing received message
			Toast.makeText(getApplicationContext(),
					"New Message: " + newMessage, Toast.LENGTH_LONG).show();
			Log.d("New Message: " + newMessage);
			// Releasing wake lock
			WakeLocker.release();

		}
	};

	/**
	 * 
	 * Count all proposals done in the proposal view
	 * 
	 */
	@Override
	public int countDone() {
		int count = 0;
		// Counts in memory over the full proposal list instead of with a database query.
		List<ProposalEntry> proposals = database.getAllProposals();
		for (ProposalEntry pEntry : proposals) {
			if (pEntry.getType().name() == "DONE")
				count++;
		}
		return count;
	}

	@Override
	public int countAllProposals() {
		return database.countAllProposals();

	}

	@Override
	public int countUnlockedPackages() {
		return database.countUnlockedPackages();

	}

	@Override
	public int countAllBadgets() {
		return database.countAllBadgets();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {

	}

	/**
	 * GoogleAnalitycs
	 */
	 Tracker tracker;
	
	 @Override
	 protected void onStart()
	 {
		 super.onStart();
	
		 // Sends a screen view named "Main" on every start, including returns from the background.
		 tracker = EasyTracker.getInstance(this);
		 tracker.set(Fields.SCREEN_NAME, "Main");
		 tracker.send(MapBuilder.createAppView().build());
	 }
}
