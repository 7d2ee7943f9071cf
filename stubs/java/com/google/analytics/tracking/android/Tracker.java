// Stand-in for Google Analytics (tracking.android): a tracker that sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public interface Tracker {

	void set(String key, String value);

	void send(Map<String, String> params);
}
