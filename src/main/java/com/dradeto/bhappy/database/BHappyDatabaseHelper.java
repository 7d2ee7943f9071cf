/*
 * Opens bhappy_database.db through SQLiteOpenHelper and delegates creation and upgrades to the
 * static onCreate and onUpgrade of each table class, in the order user, badge, happy pack.
 */
package com.dradeto.bhappy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BHappyDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "bhappy_database.db";
	private static final int DATABASE_VERSION = 1;

	public BHappyDatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Passing a version above the one stored on disk makes SQLiteOpenHelper call onUpgrade with
	 * both numbers, for example 1 stored and 2 given.
	 */
	public BHappyDatabaseHelper(final Context context, final int dataBaseVersion) {
		super(context, DATABASE_NAME, null, dataBaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		UserTable.onCreate(database);
		BadgeTable.onCreate(database);
		HappyPackTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		UserTable.onUpgrade(database, oldVersion, newVersion);
		BadgeTable.onUpgrade(database, oldVersion, newVersion);
		HappyPackTable.onUpgrade(database, oldVersion, newVersion);
	}

}
