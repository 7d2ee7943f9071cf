// Stand-in for the Facebook SDK: sign-in stand-in, no network. The "/me" user: keys id,
// first_name, last_name, name, email, username.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getUsername() {
		return getInnerJSONObject().optString("username", null);
	}

	public String getFirstName() {
		return getInnerJSONObject().optString("first_name", null);
	}

	public String getLastName() {
		return getInnerJSONObject().optString("last_name", null);
	}

	/** The stand-in users have no location. */
	public GraphObject getLocation() {
		return null;
	}
}
