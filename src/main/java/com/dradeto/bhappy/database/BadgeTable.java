/*
 * Defines the BADGE table's column names and the SQL that creates it; the database helper drives
 * its static onCreate and onUpgrade.
 */
package com.dradeto.bhappy.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class BadgeTable implements BaseColumns {



	public static final String TABLE_NAME = "BADGE";

	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_TITLE = "TITLE";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_IMAGE_SMALL = "IMAGE_SMALL";
	public static final String COLUMN_IMAGE_BIG = "IMAGE_BIG";
	public static final String COLUMN_UNLOCKED = "UNLOCKED";
	public static final String COLUMN_SHARED_IN_TWITTER="SHARED_IN_TWITTER";
	public static final String COLUMN_SHARED_IN_FACEBOOK="SHARED_IN_FACEBOOK";


	/**
	 * The three flag columns are NOT NULL with a default, so an insert that omits them stores
	 * false instead of failing. NAME, TITLE and DESCRIPTION have no default and must be supplied.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" 
			+ _ID + " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null,"
			+ COLUMN_TITLE + " text not null,"
			+ COLUMN_IMAGE_SMALL + " INTEGER,"
			+ COLUMN_IMAGE_BIG + " INTEGER,"
			+ COLUMN_UNLOCKED + " BOOL NOT NULL "+" DEFAULT "+"FALSE"+","
			+ COLUMN_SHARED_IN_TWITTER+ " BOOL NOT NULL DEFAULT "+"FALSE"+","
			+ COLUMN_SHARED_IN_FACEBOOK+ " BOOL NOT NULL DEFAULT "+"FALSE"+","
			+ COLUMN_DESCRIPTION + " text not null"
			
			+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		Log.d(TABLE_NAME, DATABASE_CREATE);
	}

	/**
	 * Every version change, whatever the numbers, drops and recreates the table, so all stored
	 * badge rows are lost.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(BadgeTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

}
