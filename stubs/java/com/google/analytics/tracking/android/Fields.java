// Stand-in for Google Analytics (tracking.android): the field names that the app sets.
package com.google.analytics.tracking.android;

public class Fields {

	public static final String SCREEN_NAME = "&cd";
}
