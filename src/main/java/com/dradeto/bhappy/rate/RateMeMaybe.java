package com.dradeto.bhappy.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once enough launches and days have passed.
 * Each run() counts one launch. The first prompt needs minLaunchesUntilInitialPrompt launches and
 * minDaysUntilInitialPrompt days since the first counted launch; after "Not now" (or a cancelled
 * dialog) the counting starts again and minLaunches / minDays apply. "Yes" opens the store page
 * and "Never" stops the prompts for good.
 */
public class RateMeMaybe implements RateMeMaybeFragment.RMMFragInterface {

	private static final String PREFS_NAME = "rate_me_maybe";
	private static final String KEY_LAUNCHES = "launches";
	private static final String KEY_FIRST_LAUNCH = "first_launch";
	private static final String KEY_ASKED_BEFORE = "asked_before";
	private static final String KEY_DONT_ASK = "dont_ask";
	private static final String DIALOG_TAG = "rate_me_maybe_dialog";

	private FragmentActivity mActivity;

	private int mMinLaunches;
	private int mMinDays;
	private int mMinLaunchesUntilInitialPrompt;
	private int mMinDaysUntilInitialPrompt;
	private boolean mRunWithoutPlayStore = false;

	private String mDialogTitle;
	private String mDialogMessage;
	private String mPositiveBtn;
	private String mNeutralBtn;
	private String mNegativeBtn;

	public RateMeMaybe(FragmentActivity activity) {
		mActivity = activity;
	}

	public void setPromptMinimums(int minLaunches, int minDays,
			int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt) {
		mMinLaunches = minLaunches;
		mMinDays = minDays;
		mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
		mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
	}

	/**
	 * When false, run() does nothing on a device with no app for market: links.
	 */
	public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
		mRunWithoutPlayStore = runWithoutPlayStore;
	}

	public void setDialogTitle(String title) {
		mDialogTitle = title;
	}

	public void setDialogMessage(String message) {
		mDialogMessage = message;
	}

	public void setPositiveBtn(String text) {
		mPositiveBtn = text;
	}

	public void setNeutralBtn(String text) {
		mNeutralBtn = text;
	}

	public void setNegativeBtn(String text) {
		mNegativeBtn = text;
	}

	/**
	 * Counts this launch and shows the dialog when the minimums are reached.
	 */
	public void run() {
		SharedPreferences prefs = getPrefs();
		if (prefs.getBoolean(KEY_DONT_ASK, false))
			return;
		if (!mRunWithoutPlayStore && !canOpen(marketIntent()))
			return;

		long now = System.currentTimeMillis();
		int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0)
			firstLaunch = now;
		prefs.edit().putInt(KEY_LAUNCHES, launches)
				.putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		boolean askedBefore = prefs.getBoolean(KEY_ASKED_BEFORE, false);
		int minLaunches = askedBefore ? mMinLaunches : mMinLaunchesUntilInitialPrompt;
		int minDays = askedBefore ? mMinDays : mMinDaysUntilInitialPrompt;
		long days = (now - firstLaunch) / DateUtils.DAY_IN_MILLIS;

		if (launches >= minLaunches && days >= minDays)
			showDialog();
	}

	private void showDialog() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		if (fm.findFragmentByTag(DIALOG_TAG) != null)
			return;
		RateMeMaybeFragment frag = RateMeMaybeFragment.newInstance(mDialogTitle, mDialogMessage,
				mPositiveBtn, mNeutralBtn, mNegativeBtn);
		frag.setListener(this);
		frag.show(fm, DIALOG_TAG);
	}

	@Override
	public void _handlePositiveChoice() {
		getPrefs().edit().putBoolean(KEY_DONT_ASK, true).commit();
		Intent intent = marketIntent();
		if (!canOpen(intent)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
		}
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Nothing can show the store page.
		}
	}

	@Override
	public void _handleNeutralChoice() {
		startCountingAgain();
	}

	@Override
	public void _handleNegativeChoice() {
		getPrefs().edit().putBoolean(KEY_DONT_ASK, true).commit();
	}

	@Override
	public void _handleCancel() {
		startCountingAgain();
	}

	private void startCountingAgain() {
		getPrefs().edit().putInt(KEY_LAUNCHES, 0)
				.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
				.putBoolean(KEY_ASKED_BEFORE, true).commit();
	}

	private Intent marketIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ mActivity.getPackageName()));
	}

	private boolean canOpen(Intent intent) {
		return !mActivity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	private SharedPreferences getPrefs() {
		return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

}
