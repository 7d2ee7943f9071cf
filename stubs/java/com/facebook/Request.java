// Stand-in for the Facebook SDK: sign-in stand-in, no network.
// Two requests: "/me" answers the session's signed-in user; a status update is recorded in
// postedStatuses and answered with a graph object {"id": "<user id>_<n>"}.
// Without an open session both answer a FacebookRequestError.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Every status message posted, oldest first (read by tests). */
	public static final List<String> postedStatuses = Collections.synchronizedList(new ArrayList<String>());

	private final Session session;
	private final String message;
	private final Callback callback;
	private final GraphUserCallback userCallback;
	private Bundle parameters = new Bundle();

	private Request(Session session, String message, Callback callback, GraphUserCallback userCallback) {
		this.session = session;
		this.message = message;
		this.callback = callback;
		this.userCallback = userCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, null, null, callback);
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		return new Request(session, message, callback, null);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public RequestAsyncTask executeAsync() {
		return new RequestAsyncTask(this).execute();
	}

	/** Works out the answer and hands it to the callback (on the main looper). */
	void answer() {
		GraphUser user = session != null ? session.getUser() : null;
		if (user == null) {
			Response response = new Response(null, new FacebookRequestError());
			if (userCallback != null) {
				userCallback.onCompleted(null, response);
			} else if (callback != null) {
				callback.onCompleted(response);
			}
			return;
		}
		if (userCallback != null) {
			userCallback.onCompleted(user, new Response(user, null));
			return;
		}
		String postId;
		synchronized (postedStatuses) {
			postedStatuses.add(message);
			postId = user.getId() + "_" + postedStatuses.size();
		}
		JSONObject answer = new JSONObject();
		try {
			answer.put("id", postId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (callback != null) {
			callback.onCompleted(new Response(new GraphObject(answer), null));
		}
	}
}
