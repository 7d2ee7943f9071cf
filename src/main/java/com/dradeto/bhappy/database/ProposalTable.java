/*
 * Defines the PROPOSAL table's columns and creation SQL, with static create and upgrade hooks.
 * Depending on the target version, the upgrade either extends the existing table in place or
 * rebuilds it from scratch.
 */
package com.dradeto.bhappy.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class ProposalTable implements BaseColumns  {

	public static final String TABLE_NAME = "PROPOSAL";

	public final static String COLUMN_SERVER_ID="SERVER_ID";
	
	public final static String COLUMN_IS_FREE="IS_FREE";
	public final static String COLUMN_STATE="STATE";
	public final static String COLUMN_CREATION_DATE="CREATION_DATE";
	public final static String COLUMN_FINISH_DATE="FINISH_DATE";

	public final static String COLUMN_HOUR="HOUR";
	public final static String COLUMN_YEAR="YEAR";
	public final static String COLUMN_MONTH="MONTH";
	public final static String COLUMN_MONTH_DAY="MONTH_DAY";
	public final static String COLUMN_WEEK="WEEK";
	public final static String COLUMN_SHARED_FB="SHARED_FB";
	public final static String COLUMN_SHARED_TW="SHARED_TW";
	public final static String COLUMN_POINTS="POINTS";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_DESCRIPTION_EN = "DESCRIPTION_EN";
	
	public final static String COLUMN_SYNCED="SYNCED";
	
	
	/**
	 * Besides the two DATETIME columns, the table has separate HOUR, YEAR, MONTH, MONTH_DAY and
	 * WEEK columns. New rows default to SYNCED 0, IS_FREE 1, both shared flags false and 0 points,
	 * while SERVER_ID and DESCRIPTION must be supplied.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" 
			+ _ID + " integer primary key autoincrement, "
			+ COLUMN_SERVER_ID + " INTEGER NOT NULL,"
			+ COLUMN_STATE + " text NOT NULL" +" DEFAULT "+ "OTHER" + ","
			+ COLUMN_CREATION_DATE+" DATETIME,"
			+ COLUMN_FINISH_DATE+" DATETIME,"
			+ COLUMN_HOUR + " text,"
			+ COLUMN_YEAR + " INTEGER,"
			+ COLUMN_MONTH + " INTEGER,"
			+ COLUMN_MONTH_DAY + " INTEGER,"
			+ COLUMN_WEEK + " INTEGER,"
			+ COLUMN_SHARED_FB + " BOOL NOT NULL " +" DEFAULT "+ "FALSE" + ","
			+ COLUMN_SHARED_TW + " BOOL NOT NULL "+" DEFAULT " + "FALSE"+","
			+ COLUMN_POINTS +" INTEGER NOT NULL DEFAULT 0,"
			+ COLUMN_DESCRIPTION + " text not null,"
			+ COLUMN_DESCRIPTION_EN + " text,"
			+ COLUMN_SYNCED + " INTEGER NOT NULL DEFAULT "+"0" +", "
			+ COLUMN_IS_FREE + " INTEGER NOT NULL DEFAULT " + "1" + " "
			+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		Log.d(TABLE_NAME, DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
		// Upgrading to version 2 keeps existing rows and adds DESCRIPTION_EN, SYNCED and IS_FREE
		// with ALTER TABLE. These match the last three columns of DATABASE_CREATE, so upgraded and
		// fresh tables end with those same columns.
		if(newVersion==2){
			Log.w(ProposalTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion );
			database.execSQL("ALTER TABLE PROPOSAL"  +" ADD COLUMN " + COLUMN_DESCRIPTION_EN + " text");
			Log.w(ProposalTable.class.getName(), "ADDED COLUMN DESCRIPTION_EN" );
			// SQLite needs a non-null default when ADD COLUMN declares NOT NULL; existing rows get
			// SYNCED 0 here and IS_FREE 1 below.
			database.execSQL("ALTER TABLE PROPOSAL"  +" ADD COLUMN " + COLUMN_SYNCED + " INTEGER NOT NULL DEFAULT 0");
			Log.w(ProposalTable.class.getName(), "ADDED COLUMN SYNCED" );
			database.execSQL("ALTER TABLE PROPOSAL"  +" ADD COLUMN " + COLUMN_IS_FREE + " INTEGER NOT NULL DEFAULT " + "1");
			Log.w(ProposalTable.class.getName(), "ADDED COLUMN IS_FREE" );
		}else{
			// Any other target version discards all proposals: the table is dropped and recreated
			// from DATABASE_CREATE.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
		
	}
	
}
