package com.dradeto.bhappy.fm;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dradeto.bhappy.AppGlobalFacade;

/**
 * Base of the main screen's fragments. mCallback is the hosting activity, which must implement
 * AppGlobalFacade; it is set when the fragment is attached.
 */
public class BaseFragment extends Fragment {

	/**
	 * The screens of the main activity. ZERO_POS stands for "no screen yet".
	 */
	public enum NavigationItem {
		ZERO_POS,
		MENU,
		PROPOSAL,
		PROFILE,
		BADGES,
		HAPPY_PACKS,
		PREFERENCE
	}

	protected AppGlobalFacade mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (AppGlobalFacade) activity;
	}

}
