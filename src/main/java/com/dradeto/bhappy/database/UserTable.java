/*
 * Defines the SQLite schema of the USER table: the column-name constants, a create statement built
 * from them, and two static hooks for a database helper's create and upgrade callbacks. On any
 * version change, onUpgrade drops the table and then calls onCreate, so all stored user rows are
 * lost.
 */
package com.dradeto.bhappy.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class UserTable implements BaseColumns {

  public static final String TABLE_NAME 			= "USER";
  public static final String COLUMN_GUID 			= "GUID";
  public static final String COLUMN_USER_NAME 		= "USER_NAME";
  public static final String COLUMN_FIRST_NAME 		= "FIRST_NAME"; 
  public static final String COLUMN_LAST_NAME 		= "LAST_NAME"; 
  public static final String COLUMN_POINTS 			= "POINTS"; 
  public static final String COLUMN_IMAGE 			= "IMAGE"; 
  public static final String COLUMN_FB_USERID 		= "FB_USERID";
  public static final String COLUMN_LOCATION        = "LOCATION";

  /**
   * _ID comes from BaseColumns and is the autoincrement key. USER_NAME, FIRST_NAME and LAST_NAME
   * are not null, so an insert missing any of them fails, and POINTS starts at 0 when omitted.
   */
  private static final String DATABASE_CREATE = 
    "create table " + TABLE_NAME + "("
    + _ID	
    + " integer primary key autoincrement, "	
    + COLUMN_USER_NAME 			+ " text not null,"
    + COLUMN_GUID 				+ " text,"
    + COLUMN_FIRST_NAME			+ " text not null,"	          
    + COLUMN_LAST_NAME			+ " text not null,"	
    + COLUMN_POINTS		        + " INTEGER DEFAULT 0,"
    + COLUMN_IMAGE				+ " text,"
    + COLUMN_FB_USERID          + " text,"
    + COLUMN_LOCATION           + " text"
    + ");";

  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    Log.d(TABLE_NAME, DATABASE_CREATE);
    
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
      int newVersion) {
    Log.w(UserTable.class.getName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion + ", which will destroy all old data");
    // IF EXISTS keeps the drop from failing when the table was never created, so onCreate still
    // runs.
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(database);
  }
}
