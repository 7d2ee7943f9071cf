/*
 * Defines the HAPPY_PACK table's column names and creation SQL, plus static create and upgrade
 * hooks that the database helper calls.
 */
package com.dradeto.bhappy.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class HappyPackTable implements BaseColumns{
	
	public static final String TABLE_NAME="HAPPY_PACK";
	public static final String COLUMN_ID_SERVER = "ID_SERVER";
	public static final String COLUMN_IS_FREE = "IS_FREE";
	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_TYPE ="TYPE";
	public static final String COLUMN_IMAGE_PATH="IMAGE_PATH";
	public static final String COLUMN_IMAGE_LOCK_PATH="IMAGE_LOCK_PATH";
	public static final String COLUMN_IMAGE_UNLOCK_PATH="IMAGE_UNLOCK_PATH";
	public static final String COLUMN_LOCKED="LOCKED";
	public static final String COLUMN_BOUGTH="BOUGTH";
	public static final String COLUMN_REQUIRED_POINTS="REQUIRED_POINTS";
	public static final String COLUMN_PRICE ="PRICE";
	public static final String COLUMN_STORE_ID="STORE_ID";
	public static final String COLUMN_STORE_ID_FREE="STORE_ID_FREE";
	
	
	/**
	 * The server id, name, type and three image paths are NOT NULL without defaults and must be
	 * given on insert. Otherwise a new row starts locked, not bought, not free and priced 0, and
	 * both store id columns may stay null.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" 
			+ _ID + " integer primary key autoincrement, "
			+ COLUMN_ID_SERVER + " INTEGER NOT NULL,"
			+ COLUMN_NAME + " text NOT NULL,"
			+ COLUMN_TYPE + " text NOT NULL,"
			+ COLUMN_IMAGE_PATH+ " text NOT NULL,"
			+ COLUMN_IMAGE_LOCK_PATH+ " text NOT NULL,"
			+ COLUMN_IMAGE_UNLOCK_PATH + " text NOT NULL,"
			+ COLUMN_LOCKED + " BOOL" +" DEFAULT "+"TRUE"+","
			+ COLUMN_BOUGTH + " BOOL" +" DEFAULT "+"FALSE"+","
			+ COLUMN_REQUIRED_POINTS+ " INTEGER,"
			+ COLUMN_PRICE+ " FLOAT NOT NULL DEFAULT 0,"
			+ COLUMN_IS_FREE + " BOOL DEFAULT " + "FALSE" + ","
			+ COLUMN_STORE_ID + " text NULL,"
			+ COLUMN_STORE_ID_FREE + " text NULL"
			

			+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		Log.d(TABLE_NAME, DATABASE_CREATE);
	}
	
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
		// Only a target version of exactly 2 rebuilds the table and drops its rows. An upgrade
		// from 1 to 2 recreates it, while 2 to 3 leaves the table and its data unchanged.
		if(newVersion==2){
			Log.w(HappyPackTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
		
		
	}

}
