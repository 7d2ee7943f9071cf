// Stand-in for the Facebook SDK: sign-in stand-in, no network. A plain empty view; the profile
// id and preset size it is given change nothing (no picture is fetched).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
	}

	public void setPresetSize(int presetSize) {
	}
}
