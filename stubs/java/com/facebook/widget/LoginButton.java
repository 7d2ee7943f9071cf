// Stand-in for the Facebook SDK: sign-in stand-in, no network.
// A plain Button. Its click opens a new active Session for the user named by the system
// properties facebook.user.* (see Session) with the permissions set on the button; the state
// (OPENED, or CLOSED_LOGIN_FAILED without facebook.user.id) reaches the resumed
// UiLifecycleHelpers' callbacks, and the "/me" user
// (null when not signed in) reaches the UserInfoChangedCallback; all on the main looper.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private final List<String> permissions = new ArrayList<String>();
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	public void setPublishPermissions(List<String> permissions) {
		this.permissions.clear();
		this.permissions.addAll(permissions);
	}

	/** Opens the stand-in session (see the top comment); then fetches the user with "/me". */
	@Override
	public boolean performClick() {
		super.performClick();
		Session.openActiveSession(null, true, new ArrayList<String>(permissions), new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				if (userInfoChangedCallback == null) {
					return;
				}
				if (state.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						public void onCompleted(GraphUser user, Response response) {
							userInfoChangedCallback.onUserInfoFetched(user);
						}
					}).executeAsync();
				} else {
					userInfoChangedCallback.onUserInfoFetched(null);
				}
			}
		});
		return true;
	}
}
