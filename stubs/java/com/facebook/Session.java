// Stand-in for the Facebook SDK: sign-in stand-in, no network.
// A session is opened for the user named by the system properties facebook.user.id,
// facebook.user.email, facebook.user.first and facebook.user.last (LoginButton's click or
// openActiveSession); without facebook.user.id the login fails (CLOSED_LOGIN_FAILED).
// Every state change is reported on the main looper to the session's own callbacks and to
// the callbacks of the resumed UiLifecycleHelpers. reset() clears all static state (for tests).
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	/** Callbacks of resumed UiLifecycleHelpers; told of every session's changes. */
	static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private GraphUser user;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens a new active session for the stand-in user, asking for the given permissions (granted
	 * when the login succeeds); the outcome reaches callback.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session();
		session.addCallback(callback);
		setActiveSession(session);
		session.open(permissions);
		return session;
	}

	/** Test hook: no active session, no helper callbacks, no recorded statuses. */
	public static void reset() {
		activeSession = null;
		helperCallbacks.clear();
		Request.postedStatuses.clear();
	}

	/** Signs the stand-in user in, later, on the main looper. */
	private void open(final List<String> askedPermissions) {
		post(new Runnable() {
			public void run() {
				GraphUser standInUser = standInUser();
				if (standInUser == null) {
					changeState(SessionState.CLOSED_LOGIN_FAILED,
							new Exception("Login failed: no facebook.user.id set"));
				} else {
					user = standInUser;
					if (askedPermissions != null) {
						permissions.addAll(askedPermissions);
					}
					changeState(SessionState.OPENED, null);
				}
			}
		});
	}

	/**
	 * The user named by the facebook.user.* system properties (the username is the id), or
	 * null when facebook.user.id is not set.
	 */
	private static GraphUser standInUser() {
		String id = System.getProperty("facebook.user.id");
		if (id == null || id.length() == 0) {
			return null;
		}
		String first = System.getProperty("facebook.user.first", "");
		String last = System.getProperty("facebook.user.last", "");
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("username", id);
			json.put("email", System.getProperty("facebook.user.email"));
			json.put("first_name", first);
			json.put("last_name", last);
			json.put("name", (first + " " + last).trim());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new GraphUser(json);
	}

	private void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/** The signed-in user, or null. */
	GraphUser getUser() {
		return isOpened() ? user : null;
	}

	/** Grants the asked permissions to an open session and reports OPENED_TOKEN_UPDATED. */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		post(new Runnable() {
			public void run() {
				if (isOpened()) {
					permissions.addAll(request.permissions);
					changeState(SessionState.OPENED_TOKEN_UPDATED, null);
				}
			}
		});
	}

	public void close() {
		if (!isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		close();
	}

	/** Sets the state now and tells the callbacks on the main looper. */
	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
		for (StatusCallback helperCallback : helperCallbacks) {
			if (!told.contains(helperCallback)) {
				told.add(helperCallback);
			}
		}
		post(new Runnable() {
			public void run() {
				for (StatusCallback callback : told) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
