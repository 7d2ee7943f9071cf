// Stand-in for the Facebook SDK: sign-in stand-in, no network. A plain empty view that only
// keeps the profile id and preset size it is given (no picture is fetched).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	private String profileId;
	private int presetSize;

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setPresetSize(int presetSize) {
		this.presetSize = presetSize;
	}
}
