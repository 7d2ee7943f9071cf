package com.dradeto.bhappy;

import android.app.Activity;
import android.os.Bundle;

import com.dradeto.bhappy.database.BHappyDatabase;

/**
 * Base of the detail screens: holds the database open from onCreate to onDestroy.
 */
public class BaseDetailActivity extends Activity {

	protected BHappyDatabase database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new BHappyDatabase(getApplicationContext());
		database.open();
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}

}
