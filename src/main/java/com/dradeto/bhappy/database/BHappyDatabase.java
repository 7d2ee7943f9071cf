/*
 * Stores and queries the app's local SQLite data (a user profile, proposals, badges and happy
 * packs) through one SQLiteDatabase handle that open() gets from the nested helper and that the
 * query and update methods read, so open() must run before them. A proposal is pending while
 * CREATION_DATE is null. It becomes assigned when generateProposal stamps it, and it is done once
 * doitProposal sets STATE to DONE and a FINISH_DATE. The SYNCED flag marks assigned rows that
 * getProposalsForSycronize still returns. The check methods count done proposals, shares and
 * packs, and checkBadgesRules runs them for each locked badge and unlocks those that pass.
 */
package com.dradeto.bhappy.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.json.GetHappyPacksResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

@SuppressLint("SimpleDateFormat") 
public class BHappyDatabase {

	private static final String TAG = "BHappyDatabase";
	private final Context mContext;
	private final BHappyDatabaseHelper mDatabaseOpenHelper;
	/**
	 * Created once in GMT when the class loads and never advanced afterwards. Only the debug
	 * logging in cursorToProposal reads it, so it shows the load time, not the current time.
	 */
	private static Calendar todayCalendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));

	/**
	 * Null until open() runs. Every query and update method dereferences it, so after close() they
	 * need open() again.
	 */
	private SQLiteDatabase database;

	public BHappyDatabase(Context context) {
		mDatabaseOpenHelper = new BHappyDatabaseHelper(context);

		mContext = context;
	}

	/** 
	 * Open database when write/read is required with database.
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// getWritableDatabase runs the helper's onCreate on first use, or onUpgrade when the
		// stored version is lower than the helper's version.
		database = mDatabaseOpenHelper.getWritableDatabase();
	}
	
	/** 
	 * Close database when write/read is ended with database.
	 */
	public void close(){
		// Closes the helper's database. The database field keeps its old reference, so open() must
		// run again before further calls.
		mDatabaseOpenHelper.close();
	}

	/**
	 * Returns the number of BADGE rows, taken from the cursor size rather than a COUNT query. An
	 * empty table gives 0.
	 */
	public int initialQueryToDatabase() {

		int result = 0;

		Cursor mCursor = database.query("BADGE", new String[] {
				"_id as _id", "_id" }, null, null, null,
				null, null);
		
		if (mCursor != null) {
			if (!mCursor.moveToFirst()) {
				mCursor.close();
			} else {
				result = mCursor.getCount();
				mCursor.close();
			}
		}

		return result;
	}
	
	/**
	 * A proposal is pending while CREATION_DATE is null, meaning generateProposal has not handed
	 * it out yet. Returns true when at least one such row exists.
	 */
	public boolean hasProposalForAsign(){
		
		int todayProposals = 0;
		
		Cursor cursor = database.query("PROPOSAL", 
				null, 
				"CREATION_DATE IS NULL", 
				null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			todayProposals = cursor.getCount();
			Log.d(TAG, String.format("All pending proposals: %d", cursor.getCount()));
		}
		
		cursor.close();

		return todayProposals > 0;
		
	}
	
	/**
	 * Picks one pending proposal at random, preferring non-free ones, and stamps it with the
	 * current time so it stops being pending. Returns null when nothing is pending. Any exception
	 * is caught, and the method then returns whatever result held at that point.
	 */
	public ProposalEntry generateProposal() {
		
		Cursor cursor = null;
		ProposalEntry result = null;
		int proposalCount = 0;
		
		try {
			
			String wcProposalDateIsNull = "CREATION_DATE IS NULL";
			String wcProposalFree = "IS_FREE = 1";
			String wcProposalNotFree = "IS_FREE = 0";

			String queryBase = 
					"SELECT * FROM PROPOSAL WHERE ";

			String queryWhereClause = 
					wcProposalDateIsNull + 
					" AND " + wcProposalFree;

			String queryWhereClauseNonFree = 
					wcProposalDateIsNull + 
					" AND " + wcProposalNotFree;

			// The first query uses the non-free clause. The free clause in queryWhereClause is
			// used only when no non-free row is pending.
			queryBase = queryBase + queryWhereClauseNonFree;

			// Non-free proposals pending to asign are looked up first
			cursor = database.rawQuery(queryBase, null);

			if (cursor != null && cursor.moveToFirst()) {
				
				proposalCount = cursor.getCount();
				Log.d(TAG, String.format("All payment pending proposals: %d", proposalCount));
				
			} else {
				//There are no non-free proposal pending to asign
				
				queryBase = 
						"SELECT * FROM PROPOSAL WHERE "+ queryWhereClause;
				
				// The first cursor is closed before the query for free pending proposals replaces
				// it.
				cursor.close();
				cursor = database.rawQuery(queryBase, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					
					proposalCount = cursor.getCount();
					Log.d(TAG, String.format("All free pending proposals: %d", cursor.getCount()));
					
				}
			}

			Random rand = new Random();
			
			if (cursor != null && proposalCount > 0) {
				// nextInt(proposalCount) gives a position from 0 to count-1. With 4 pending rows
				// it returns 0 to 3, so moveToPosition always lands on a real row and each row is
				// equally likely.
				if (cursor.moveToPosition(rand.nextInt(proposalCount))) {
					// The entry is built from the row before the update, so CREATION_DATE is still
					// null in it. cursorToProposal therefore sets none of its date fields and
					// leaves forToday at its default.
					result = cursorToProposal(cursor);
					cursor.close();
					
					//Update proposal
					ContentValues cv = new ContentValues();

					// HOUR, YEAR, MONTH, MONTH_DAY and WEEK come from a GMT calendar.
					// Calendar.MONTH is zero-based, so March is stored as 2, the same convention
					// insertProposal writes.
					Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
					SimpleDateFormat DateFor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					cv.put("CREATION_DATE", 
							DateFor.format(calendar.getTime()));
					cv.put("HOUR", calendar.get(Calendar.HOUR_OF_DAY));
		    		cv.put("YEAR", calendar.get(Calendar.YEAR));
		    		cv.put("MONTH", calendar.get(Calendar.MONTH));
		    		cv.put("MONTH_DAY", calendar.get(Calendar.DAY_OF_MONTH));
		    		cv.put("WEEK", calendar.get(Calendar.WEEK_OF_YEAR));
		    		// SYNCED 0 makes the newly assigned proposal show up in
		    		// getProposalsForSycronize until setProposalSyncronizedValue sets it to 1.
		    		cv.put("SYNCED", 0);
					
					String[] whereArgs = new String[1];
					whereArgs[0] = Long.toString(result.getId());
					// The update is keyed on the chosen row's local _id. Once CREATION_DATE is
					// set, the row no longer matches either pending query.
					database.update("PROPOSAL", cv, "_id=?", whereArgs);				
				}		
			}
			cursor.close();
			
			if (result != null)
				Log.d(TAG, String.format("New proposals: %s", result.getProposalDesc()));
			
		} catch (Exception ex) {
			ex.getMessage();
		}
		
		return result;
	}

	/**
	 * Returns the first proposal whose STATE text is TODAY, or null when there is none.
	 */
	public ProposalEntry getTodayProposal() {

		ProposalEntry result = null;

		String[] selectionArgs = new String[1];
		selectionArgs[0] = "TODAY";

		Cursor cursor = database.query("PROPOSAL", null,
				"STATE=?", selectionArgs, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(TAG, String.format("Proposals done: %d", cursor.getCount()));
			result = cursorToProposal(cursor);
		}
		cursor.close();

		return result;

	}
	
	/**
	 * Builds a Points summary from three separate reads: the POINTS sum over DONE proposals, the
	 * number of badges with UNLOCKED = 1, and the number of DONE proposals.
	 */
	public Points getPoints() {
		Points points = new Points();

		// /////////////////////
		// Profile points
		// /////////////////////
		
		Cursor cursor = database
				.rawQuery("select sum(POINTS) from PROPOSAL where STATE = \"DONE\" ;",
					null);

		int totalProposalPoints = 0;

		// An aggregate with no GROUP BY always yields one row. When no proposal is DONE, SUM
		// returns SQL NULL in that row.
		if (cursor.moveToFirst()) {
			totalProposalPoints = cursor.getInt(0);
		}

		Log.d(TAG, String.format("Points: %d", totalProposalPoints));

		cursor.close();

		points.setPoints(totalProposalPoints);

		// /////////////////////////////////
		// Unlocked Badges User points
		// ////////////////////////////////
		cursor = database.query("BADGE", null,
				"UNLOCKED=?",
				new String[] { "1" }, null, null, null);

		// With no matching rows the unlocked badge count is set to 0 explicitly.
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(TAG, String.format("Badges unlocked: %d", cursor.getCount()));
			points.setUnlockedBadges(cursor.getCount());
			cursor.close();

		} else {
			points.setUnlockedBadges(0);
		}

		if (cursor != null)
			cursor.close();

		// /////////////////////////////////
		// Proposal DONE
		// ////////////////////////////////
		cursor = database.query("PROPOSAL",
				null, "STATE=?",
				new String[] { "DONE" },
				null, null, null);

		// DONE proposals are counted from the cursor size rather than with COUNT(*). An empty
		// result sets 0.
		if (cursor != null && cursor.moveToFirst()) {
			Log.d(TAG, String.format("Proposals done: %d", cursor.getCount()));
			points.setProposals(cursor.getCount());
			cursor.close();

		} else {
			points.setProposals(0);
		}

		if (cursor != null)
			cursor.close();

		return points;
	}

	// ////////////////////////////
	//
	// UPDATE
	//
	// ////////////////////////////

	public boolean updateProfile(User user) {

		// Update Users table
		ContentValues cv = new ContentValues();
		// Only image, first name, last name and location are written. User name, GUID, Facebook id
		// and points keep their stored values. The row is chosen by user.getId(), and the method
		// returns true when at least one row changed.
		cv.put("IMAGE", user.getImage());
		cv.put("FIRST_NAME", user.getFirstName());
		cv.put("LAST_NAME", user.getLastName());
		cv.put("LOCATION", user.getLocation());

		String[] whereArgs = { Long.toString(user.getId()) };

		int result = database.update("USER", cv,
				"_id=?", whereArgs);

		return result > 0;

	}

	/**
	 * Marks a proposal DONE and stamps FINISH_DATE with the current time as yyyy-MM-dd HH:mm:ss.
	 * That is a form SQLite's strftime parses, so the weekly and fast-finish checks can group and
	 * subtract these dates.
	 */
	public boolean doitProposal(Long idProposal) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ContentValues cv = new ContentValues();
		cv.put("STATE", ProposalEntry.ProposalType.DONE.name());
		cv.put("FINISH_DATE", sdf.format(new Date()));

		String[] whereArgs = { Long.toString(idProposal) };

		int result = database.update("PROPOSAL", cv,
				"_id=?", whereArgs);

		return result > 0;
	}
	
	/**
	 * Reverses doitProposal. STATE goes back to the given type, and FINISH_DATE becomes an empty
	 * string, which cursorToProposal treats as no finish date through TextUtils.isEmpty.
	 */
	public boolean unDoneProposal(Long idProposal, ProposalEntry.ProposalType original) {

		ContentValues cv = new ContentValues();
		cv.put("STATE", original.name());
		cv.put("FINISH_DATE", "");

		String[] whereArgs = { Long.toString(idProposal) };

		int result = database.update("PROPOSAL", cv,
				"_id=?", whereArgs);

		return result > 0;
	}
	
	/**
	 * Sets SYNCED to 1 or 0 for one proposal by local id. A row with SYNCED 0 and a creation date
	 * is returned by getProposalsForSycronize.
	 */
	public boolean setProposalSyncronizedValue(Long idProposal, boolean value) {

		ContentValues cv = new ContentValues();
	
		cv.put("SYNCED", ( (value) ? 1 : 0)  );

		String[] whereArgs = { Long.toString(idProposal) };

		int result = database.update("PROPOSAL", cv,
				"_id=?", whereArgs);

		return (result > 0) ? true :false;
	}

	public boolean unlockBadge(Long badgeId) {

		ContentValues cv = new ContentValues();
		// ContentValues binds Boolean true as integer 1. That is what getPoints' UNLOCKED=? query
		// with "1" and cursorToBadge's == 1 test expect.
		cv.put("UNLOCKED", true);

		String[] whereArgs = { Long.toString(badgeId) };

		int result = database.update("BADGE", cv,
				"_id=?", whereArgs);

		return result > 0;
	}

	/**
	 * Clears LOCKED only, keyed by local _id, and BOUGTH keeps its value. An unlocked but unbought
	 * pack therefore counts toward checkBronce, checkSilver and checkGold.
	 */
	public boolean unlockHappyPack(Long idHappyPack) {

		ContentValues cv = new ContentValues();
		cv.put("LOCKED", false);

		String[] whereArgs = { Long.toString(idHappyPack) };

		int result = database.update("HAPPY_PACK", cv,
				"_id=?", whereArgs);

		return result > 0;
	}
	
	/**
	 * Unlocks the pack and marks it bought in one update keyed by local _id. A bought pack no
	 * longer matches the BOUGTH = 0 filter of the bronze, silver and gold checks, but checkBuyer
	 * counts it when it is not free.
	 */
	public boolean buyHappyPack(Long idHappyPack) {

		ContentValues cv = new ContentValues();
		cv.put("LOCKED", false);
		cv.put("BOUGTH", true);

		String[] whereArgs = { Long.toString(idHappyPack) };

		int result = database.update("HAPPY_PACK", cv,
				"_id=?", whereArgs);

		return (result > 0) ? true : false;
	}
	
	/**
	 * Same change as buyHappyPack but matched on ID_SERVER, so it applies to every local row
	 * carrying that server id. Returns true if any row changed.
	 */
	public boolean buyHappyPackServerId(Long idServer) {

		ContentValues cv = new ContentValues();
		cv.put("LOCKED", false);
		cv.put("BOUGTH", true);

		String[] whereArgs = { Long.toString(idServer) };

		int result = database.update("HAPPY_PACK", cv,
				"ID_SERVER=?", whereArgs);

		return (result > 0) ? true : false;
	}
	
	// ////////////////////////////
	//
	// CHECK RULES
	//
	// ////////////////////////////
	
	public boolean checkNoProposalDone(int amount)	{
		boolean result=false;
		
		// Counts every DONE proposal and passes only when the count is strictly above amount. With
		// amount 30, thirty done proposals give false and thirty-one give true.
		Cursor cursor = database.query("PROPOSAL", null,
				"STATE=?",
				new String[] { ProposalEntry.ProposalType.DONE.name() },
				null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			result = ( cursor.getCount() > amount)  ? true :false ;
			Log.d(TAG, String.format("Checked proposal target/done: %d/%d", amount, cursor.getCount()));
		}
				
		cursor.close();
		
		return result;
	}

	/**
	 * Groups DONE proposals by the year, month and week of FINISH_DATE. The HAVING clause already
	 * keeps only groups of five or more, so any returned row makes the result true. For example,
	 * six proposals finished in one week give one row with total 6.
	 */
	public boolean checkFiveProposalWeek() {
		boolean result = false;

		String checkQuery = "SELECT COUNT(_id) AS total, "
				+ "strftime('%Y %m %W', FINISH_DATE) as wn "
				+ "FROM PROPOSAL "
				+ "where STATE = \"DONE\" "
				+ "group by strftime('%Y %m %W', FINISH_DATE) "
				+ "having total >= 5 order by total DESC";

		Cursor cursor = database.rawQuery(checkQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				result = (cursor.getInt(0) >= 5) ? true : false;
				Log.d(TAG, String.format("Proposal DOIT on %d days : %d", 5, cursor.getInt(0)));
				if (result) {
					// Once a qualifying row is seen, the cursor jumps to the last row. The
					// following moveToNext then passes the end, which ends the loop with result
					// still true.
					cursor.moveToLast();
				}
				cursor.moveToNext();
			}
		}

		cursor.close();

		return result;
	}

	public boolean checkThreeXActiveWeek() {
		boolean result = false;
		int weeks = 0;

		// Each row is one year/month/week group with at least three DONE proposals, sorted by year
		// and then by week number; three weeks in a row are two steps of one week each.
		String checkQuery = "SELECT COUNT(_id) AS total, "
				+ "strftime('%W', FINISH_DATE) as wn, "
				+ "strftime('%Y', FINISH_DATE) as yn "
				+ "FROM PROPOSAL "
				+ "where STATE = \"DONE\" "
				+ "group by strftime('%Y %m %W', FINISH_DATE) "
				+ "having total >= 3 "
				+ "order by yn, wn ASC";

		Cursor cursor = database.rawQuery(checkQuery, null);

		if (cursor != null && cursor.moveToFirst()) {

			// The first qualifying week seeds lastWeek. The loop counts steps of exactly one week,
			// resets to 0 on any gap, and stops after two steps. Week numbers 10, 11, 12 give
			// weeks 1 then 2 and a true result. Week numbers 10, 12, 13 give 0 then 1 and false.
			int lastWeek = cursor.getInt(1);
			cursor.moveToNext();

			while (!cursor.isAfterLast() && weeks < 2) {

				if (cursor.getInt(1) == lastWeek + 1) {
					weeks++;
				} else {
					weeks = 0;
				}

				Log.d(TAG, String.format("Proposal DOIT on week #%d : %d",
						cursor.getInt(1), cursor.getInt(0)));

				lastWeek = cursor.getInt(1);
				cursor.moveToNext();

			}

		}

		cursor.close();

		if (weeks >= 2) {
			result = true;
		}

		return result;
	}

	/**
	 * Passes when any year/month/week group holds seven or more DONE proposals. The HAVING clause
	 * does the filtering, so the code only checks that a first row exists.
	 */
	public boolean checkSharkWeek() 
	{
		boolean result = false;

		String checkQuery = "SELECT COUNT(_id) AS total, "
				+ "strftime('%Y %m %W', FINISH_DATE) as wn "
				+ "FROM PROPOSAL "
				+ "where STATE = \"DONE\" "
				+ "group by strftime('%Y %m %W', FINISH_DATE) "
				+ "having total >= 7 order by total DESC";

		Cursor cursor = database.rawQuery(checkQuery, null);

		if (cursor != null && cursor.moveToFirst())
				result = true;

		cursor.close();

		return result;
	}
	
	/**
	 * Uses the same weekly grouping as checkSharkWeek with a threshold of 30. It passes only when
	 * 30 DONE proposals share one year, month and week of FINISH_DATE.
	 */
	public boolean checkKillerMonth() 
	{
		boolean result = false;

		String checkQuery = "SELECT COUNT(_id) AS total, "
				+ "strftime('%Y %m %W', FINISH_DATE) as wn "
				+ "FROM PROPOSAL "
				+ "where STATE = \"DONE\" "
				+ "group by strftime('%Y %m %W', FINISH_DATE) "
				+ "having total >= 30 order by total DESC";

		Cursor cursor = database.rawQuery(checkQuery, null);

		if (cursor != null && cursor.moveToFirst())
				result = true;

		cursor.close();

		return result;
	}

	/**
	 * Counts DONE proposals whose FINISH_DATE falls less than an hour after CREATION_DATE, and
	 * passes when that count exceeds 60. The seconds difference is divided by 60 as an integer, so
	 * 3599 seconds gives 59 and counts, while 3600 gives 60 and does not.
	 */
	public boolean checkFastAnimal() {
		boolean result = false;

		String checkQuery = "SELECT count(*) count FROM PROPOSAL "
				+ "WHERE STATE=? "
				+ "AND (strftime('%s', FINISH_DATE) - strftime('%s', CREATION_DATE)) / 60 < 60 "
				+ "ORDER BY count DESC;";

		Cursor cursor = database.rawQuery(checkQuery, new String[]{ProposalEntry.ProposalType.DONE.name()});
		
		// COUNT without GROUP BY returns exactly one row, so the loop body runs once.
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				result = ( cursor.getInt(0) > 60 ) ? true : false;
				Log.d(TAG, String.format("Proposal doit before one hour : %d", cursor.getInt(0)));
				if (result) {
					cursor.moveToLast();
				}
				cursor.moveToNext();
			}
		}
		
		cursor.close();

		return result;
	}
	
	// //////////////////////////////////////////
	//
	// CHECK RULES: HAPPY CONTAINERS AND BADGES
	//
	// //////////////////////////////////////////

	/*
	 * Any happy pack bought.
	 */
	public boolean checkBuyer(){
		boolean result = false;
		
		// Selects packs stored with BOUGTH = 1. The loop below then reads IS_FREE from each one.
		Cursor cursor = database.query("HAPPY_PACK", null,
				"BOUGTH=?",
				new String[] { "1" },
				null, null, null);
		
		// A free pack is stored as bought once it arrives unlocked; only a paid one counts.
		while (!result && cursor != null && cursor.moveToNext())
			result = cursor.getInt(cursor.getColumnIndexOrThrow("IS_FREE")) == 0;
		
		Log.d(TAG, String.format("Check buyer: %B", result ));
		
		cursor.close();
		
		return result;
	}
	
	/*
	 * You have two containers.
	 */
	public boolean checkBronce(){
		boolean result = false;
		
		// Counts packs with both BOUGTH and LOCKED at 0, meaning unlocked without being bought.
		// More than one such pack passes, so two are enough.
		Cursor cursor = database.query("HAPPY_PACK", null,
				"BOUGTH=? AND LOCKED=?",
				new String[] { "0", "0" },
				null, null, null);
		
		if (cursor != null && cursor.moveToFirst())
			result = (cursor.getCount() > 1) ? true : false;

		cursor.close();
		
		Log.d(TAG, String.format("Check bronce: %B", result ));
		
		return result;
	}

	/*
	 * You have three containers.
	 */
	public boolean checkSilver(){
		boolean result = false;
		
		// Same filter as checkBronce with a higher bar: at least three unlocked, unbought packs.
		Cursor cursor = database.query("HAPPY_PACK", null,
				"BOUGTH=? AND LOCKED=?",
				new String[] { "0", "0" },
				null, null, null);
		
		if (cursor != null && cursor.moveToFirst())
			result = (cursor.getCount() > 2) ? true : false;

		cursor.close();
		
		Log.d(TAG, String.format("Check silver: %B", result ));
		
		return result;
	}
	
	/*
	 * You have four containers.
	 */
	public boolean checkGold(){
		boolean result = false;
		
		// Same filter again, this time needing at least four unlocked, unbought packs.
		Cursor cursor = database.query("HAPPY_PACK", null,
				"BOUGTH=? AND LOCKED=?",
				new String[] { "0", "0" },
				null, null, null);
		
		if (cursor != null && cursor.moveToFirst())
			result = ( cursor.getCount() > 3) ? true : false;

		cursor.close();
		
		Log.d(TAG, String.format("Check gold: %B", result ));
		
		return result;
	}
	
	//More than X proposals and badges shared in social media
	public boolean checkSocialShared(int sharedProposals) {
		// Proposals share on social media
		
		int totalSharedSocial = 0;

		// A proposal shared on both networks matches the OR clause once and is counted once.
		Cursor cursor = database.query("PROPOSAL", null,
				"SHARED_FB=? OR SHARED_TW=?",
				new String[] { "1", "1" },
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			
			totalSharedSocial += cursor.getCount();
			
			Log.d(TAG, String.format("Checked proposal shared: %d", cursor.getCount()));

		}
		
		cursor.close();
		
		// Badges share on social media
		cursor = database.query("BADGE", null,
				"SHARED_IN_FACEBOOK=? OR SHARED_IN_TWITTER=?",
				new String[] { "1", "1" },
				null, null, null);
		
			// Badge shares are added to the proposal shares. The total must be strictly greater
			// than sharedProposals, so with 10 the combined count must reach 11.
			if (cursor != null && cursor.moveToFirst()) {

				totalSharedSocial += cursor.getCount();
				
				Log.d(TAG, String.format("Checked badge shared: %d", cursor.getCount()));
			}
		
		cursor.close();
		
		return (totalSharedSocial > sharedProposals )? true : false ;
	}
	
	/**
	 * Sets the badge's Twitter flag to 1 by local id. From then on checkSocialShared counts that
	 * badge.
	 */
	public boolean shareBadgeInTwitter(Long idBadge) {
		
		ContentValues cv = new ContentValues();
		cv.put("SHARED_IN_TWITTER", true);

		String[] whereArgs = { Long.toString(idBadge) };

		int result = database.update("BADGE", cv,
				"_id=?", whereArgs);

		return (result > 0) ? true : false ;
		
	}
	
	/**
	 * Sets the badge's Facebook flag to 1. A badge with both flags set still counts once in
	 * checkSocialShared.
	 */
	public boolean shareBadgeInFacebook(Long idBadge) {

		ContentValues cv = new ContentValues();
		cv.put("SHARED_IN_FACEBOOK", true);

		String[] whereArgs = { Long.toString(idBadge) };

		int result = database.update("BADGE", cv,
				"_id=?", whereArgs);

		return (result > 0) ? true : false;
		
	}
	
	/**
	 * Sets SHARED_TW to 1 for one proposal, which checkSocialShared then counts.
	 */
	public boolean shareProposalInTwitter(Long idProposal) {
		
		ContentValues cv = new ContentValues();
		cv.put("SHARED_TW", true);

		String[] whereArgs = { Long.toString(idProposal) };

		int result = database.update("PROPOSAL", cv,
				"_id=?", whereArgs);

		return (result > 0) ? true : false ;
		
	}
	
	/**
	 * Sets SHARED_FB to 1 for one proposal. The return value is true when the id matched a row.
	 */
	public boolean shareProposalInFacebook(Long idProposal) {

		ContentValues cv = new ContentValues();
		cv.put("SHARED_FB", true);

		String[] whereArgs = { Long.toString(idProposal) };

		int result = database.update("PROPOSAL", cv,
				"_id=?", whereArgs);

		return (result > 0) ? true : false;
		
	}
	
	/**
	 * Finds the badge row whose IMAGE_SMALL holds the buyer badge's drawable resource id, passed
	 * as text. Returns null when no such row exists.
	 */
	public Badge getBuyerBadge() {
		
		Badge result = null;

		Cursor cursor = database.query("BADGE", null,
				"IMAGE_SMALL=?",
				new String[] { String.valueOf(R.drawable.badge_buyer) }, null,
				null, null);

		if (cursor != null && cursor.moveToFirst()) {
			result = cursorToBadge(cursor);
		}
		
		cursor.close();
		
		return result;
	}

	// //////////
	//
	// CHECK BADGES
	//
	// //////////
	public List<Badge> checkBadgesRules() {

		// Runs the matching rule for each badge that is still locked, unlocks every badge whose
		// rule passes, and returns those badges. Badges are told apart by the small image resource
		// id that insertBadge stores in IMAGE_SMALL. A locked badge whose id matches no case is
		// left alone.
		List<Badge> result =  new ArrayList<Badge>();
		
		List<Badge> badges = getAllBadges();

		for (Badge badge : badges) {

			if (!badge.isUnlocked()) {

				switch (badge.getImageResourceId()) {
				case R.drawable.badge_happy_rookie:

					// The rookie rule passes as soon as DONE proposals carry a positive point sum.
					Points points = getPoints();

					if (points.getPoints() > 0) {
						// unlockBadge changes only the database row. The Badge object added to
						// result keeps the unlocked flag it was read with.
						unlockBadge(badge.getId());
						result.add(badge);
					}

					break;

				case R.drawable.badge_happy_adventure:

					// The four count tiers need strictly more DONE proposals than their argument:
					// 31, 91, 181 and 366.
					if (checkNoProposalDone(30)) {
						unlockBadge(badge.getId());
						result.add(badge);
					}
					
					break;

				case R.drawable.badge_happy_explorer:
					
					if (checkNoProposalDone(90)) {
						unlockBadge(badge.getId());
						result.add(badge);
					}

					break;
					
				case R.drawable.badge_happy_star:
					
					if (checkNoProposalDone(180)) {
						unlockBadge(badge.getId());
						result.add(badge);
					}

					break;
					
				case R.drawable.badge_happy_master:
					
					if (checkNoProposalDone(365)) {
						unlockBadge(badge.getId());
						result.add(badge);
					}
					
					break;

				case R.drawable.badge_5_x_active_days:
					
					if (checkFiveProposalWeek()) {
						unlockBadge(badge.getId());
						result.add(badge);
					}
					
					break;

				case R.drawable.badge_3_x_active_weeks:
					
					if (checkThreeXActiveWeek()) {
						unlockBadge(badge.getId());
						result.add(badge);
					}

					break;

				case R.drawable.badge_shark_week:

					if (checkSharkWeek()) {	
						unlockBadge(badge.getId());
						result.add(badge);
					}	

					break;
					
				case R.drawable.badge_killer_month:

					if (checkKillerMonth()) {	
						unlockBadge(badge.getId());
						result.add(badge);
					}	

					break;
					
				case R.drawable.badge_social_crazy:

					
					// Needs more than 10 combined proposal and badge shares.
					if (checkSocialShared(10)) {
						unlockBadge(badge.getId());
						result.add(badge);
					}
					

					break;
					
				case R.drawable.badge_faster:

					if (checkFastAnimal()) {
						unlockBadge(badge.getId());
						result.add(badge);
					}
					
					break;

				case R.drawable.badge_bronze:
					
					if (checkBronce()) {
						unlockBadge(badge.getId());
						result.add(badge);
					}

					break;
					
				case R.drawable.badge_silver:
					
					if (checkSilver()) {
						unlockBadge(badge.getId());
						result.add(badge);
					}

					break;

				case R.drawable.badge_gold:
					
					if (checkGold()) {
						unlockBadge(badge.getId());
						result.add(badge);
					}
					
					break;

				}

			}

		}
		
		return result;

	}

	// ////////////////////
	//
	// Queries
	//
	// ////////////////////

	public long insertUser(User newUser) {
		// Inserts a new USER row and returns its row id, or -1 when SQLite rejects the insert.
		// POINTS is not set here.
		ContentValues initialValues = new ContentValues();

		initialValues.put("USER_NAME", newUser.getUserName());
		initialValues.put("FIRST_NAME", newUser.getFirstName());
		initialValues.put("LAST_NAME", newUser.getLastName());
		initialValues.put("LOCATION", newUser.getLocation());
		initialValues.put("IMAGE", newUser.getImage());
		initialValues.put("GUID", newUser.getGuid());
		initialValues.put("FB_USERID", newUser.getFbUserId());

		long res = database.insert("USER", null, initialValues);

		return res;
	}

	/**
	 * Returns the first USER row, or null when the table is empty. No selection is applied, so
	 * with several rows the first one the cursor yields wins.
	 */
	public User getUser() {

		User result = null;
		String selectionArgs = null;

		Cursor cursor = database.query("USER", null,
				selectionArgs, null, null, null, null);

		if (cursor == null) {
			Log.d(TAG, "User not found. Cursor is null.");
		} else if (!cursor.moveToFirst()) {
			Log.d(TAG, "User not found. Cursor is empty.");
			cursor.close();
		}

		else {
			result = cursorToUser(cursor);
			cursor.close();
		}

		return result;
	}

	/**
	 * Reads GUID from the first USER row and returns null when there is no user.
	 */
	public String getUserGuid() {

		String result = null;
		String selectionArgs = null;

		Cursor cursor = database.query("USER", null,
				selectionArgs, null, null, null, null);

		if (cursor == null) {
			Log.d(TAG, "User not found. Cursor is null.");
		} else if (!cursor.moveToFirst()) {
			Log.d(TAG, "User not found. Cursor is empty.");
			cursor.close();
		}

		else {
			result = cursor.getString(cursor
					.getColumnIndex("GUID"));
			Log.d(TAG, "User Guid found.");

			cursor.close();
		}

		return result;
	}

	/**
	 * The update has no WHERE clause, so the GUID is written to every USER row. The number of rows
	 * changed is returned.
	 */
	public int updateUserGuid(String Guid, String IdDefTarget) {

		ContentValues cv = new ContentValues();

		cv.put("GUID", Guid);

		int result = database.update("USER", cv, null, null);

		return result;
	}

	/**
	 * Also unfiltered: every USER row gets the given POINTS value.
	 */
	public int updateUserPoints(int points) {
		
		ContentValues cv = new ContentValues();
		cv.put("POINTS", points);

		int result = database.update("USER", cv, null, null);

		return result;
	}

	/**
	 * Returns every badge in cursor order. When the table has no rows or the cursor is null it
	 * returns null instead of an empty list, so callers must handle null.
	 */
	public List<Badge> getAllBadges() {

		List<Badge> result = null;
		result = new ArrayList<Badge>();

		Cursor cursor = database.query("BADGE", null, null, null,
				null, null, null);

		if (cursor == null) {
			Log.d(TAG, "Badge not found. Cursor is null.");
			result = null;
		} else if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Badge badge = cursorToBadge(cursor);
				result.add(badge);
				cursor.moveToNext();
			}

			cursor.close();

		} else {
			Log.d(TAG, "Badge not found. Cursor is empty.");
			cursor.close();
			result = null;
		}

		return result;
	}
	
	/**
	 * Returns assigned proposals (non-null CREATION_DATE) with SYNCED = 0. Like getAllBadges, it
	 * returns null rather than an empty list when none match.
	 */
	public List<ProposalEntry> getProposalsForSycronize() {

		List<ProposalEntry> result = null;
		result = new ArrayList<ProposalEntry>();
		
		String wcProposalDateIsNotNull = "CREATION_DATE IS NOT NULL";
		String wcProposalNotSynced = "SYNCED = 0";

		String queryBase = 
				"SELECT * FROM PROPOSAL WHERE ";

		String queryWhereClause = 
				wcProposalDateIsNotNull + 
				" AND " + wcProposalNotSynced;
		
		queryBase = queryBase + queryWhereClause;
		
		Cursor cursor = database.rawQuery(queryBase, null);

		if (cursor == null) {
			Log.d(TAG, "Proposal not found. Cursor is null.");
			result = null;
		} else if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ProposalEntry proposal = cursorToProposal(cursor);
				result.add(proposal);
				cursor.moveToNext();
			}

			cursor.close();

		} else {
			Log.d(TAG, "Proposal not found. Cursor is empty.");
			cursor.close();
			result = null;
		}

		return result;
	}
	
	/**
	 * COUNT(*) always returns one row, so moveToFirst succeeds and getInt(0) yields the total, 0
	 * for an empty table.
	 */
	public int countAllProposals() {
	
		int result = 0;
		
		String queryBase = "SELECT COUNT(*) FROM PROPOSAL";
		Cursor cursor = database.rawQuery(queryBase, null);
	

		if (cursor != null) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
		}

		return result;
	}
	
	public int countUnlockedPackages() {
		 
		int result = 0;
		
		// A pack meeting several of the three conditions is counted once, because COUNT(*) counts
		// rows rather than matches.
		String queryBase = "SELECT COUNT(*) FROM HAPPY_PACK WHERE BOUGTH = 1 OR IS_FREE = 1 OR LOCKED = 0";
		Cursor cursor = database.rawQuery(queryBase, null);

		if (cursor != null) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Counts all badge rows with a single aggregate. Unlike getBadgesCount, it does not load the
	 * rows.
	 */
	public int countAllBadgets() {
		 
		int result = 0;
		
		String queryBase = "SELECT COUNT(*) FROM BADGE";
		Cursor cursor = database.rawQuery(queryBase, null);

		if (cursor != null) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
		}

		return result;
	}

	/**
	 * Lists assigned proposals newest first. strftime turns the stored date text into fixed-width
	 * digits running from year down to seconds, so their text order matches time order. Returns
	 * null when there are none.
	 */
	public List<ProposalEntry> getAllProposals() {

		List<ProposalEntry> result = null;
		result = new ArrayList<ProposalEntry>();

		Cursor cursor = database.query("PROPOSAL", 
				null,
				"CREATION_DATE IS NOT NULL", 
				null, 
				null, 
				null,
				 "strftime('%Y%m%d%H%M%S', CREATION_DATE) DESC" );

		if (cursor == null) {
			Log.d(TAG, "Proposal not found. Cursor is null.");
			result = null;
		} else if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ProposalEntry proposal = cursorToProposal(cursor);
				result.add(proposal);
				cursor.moveToNext();
			}

			cursor.close();

		} else {
			Log.d(TAG, "Proposal not found. Cursor is empty.");
			cursor.close();
			result = null;
		}

		return result;
	}
	
	/**
	 * True when at least one non-free proposal still has STATE OTHER.
	 */
	public boolean getPaymentProposals() {
		// There are still payment proposals

		boolean result = false;
		
		String selectionArgs = 
				"SELECT * FROM PROPOSAL WHERE STATE='OTHER' AND IS_FREE=0";

		Cursor cursor = database.rawQuery(selectionArgs, null);

		if (cursor != null && cursor.moveToFirst())
			result = true;
		cursor.close();

		return result;
	}

	/**
	 * Maps each HAPPY_PACK row through cursorToHappyPack. An empty table or a null cursor gives
	 * null, not an empty list.
	 */
	public List<HappyPack> getAllHappyPacks() {

		List<HappyPack> result = null;
		result = new ArrayList<HappyPack>();

		Cursor cursor = database.query("HAPPY_PACK", null, null, null,
				null, null, null);

		if (cursor == null) {
			Log.d(TAG, "Happy packs not found. Cursor is null.");
			result = null;
		} else if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HappyPack hp = cursorToHappyPack(cursor);
				result.add(hp);
				cursor.moveToNext();
			}

			cursor.close();

		} else {
			Log.d(TAG, "Happy packs not found. Cursor is empty.");
			cursor.close();
			result = null;
		}

		return result;
	}
	
	/**
	 * Writes the new price to every pack whose STORE_ID equals storeId. Nothing is reported back
	 * to the caller.
	 */
	public void updateHappyPackPrice(String storeId, Float price) {
		
		ContentValues cv = new ContentValues();
		cv.put("PRICE", price);
		String[] whereArgs = { storeId };

		int result = database.update("HAPPY_PACK", cv,
				"STORE_ID=?",
				whereArgs);

		boolean updated = (result > 0) ? true : false;

	}

	/**
	 * Maps each HAPPY_PACK row to the server response package type, taking its id from ID_SERVER
	 * rather than the local _id. Returns null when the table is empty.
	 */
	public List<GetHappyPacksResponse.GetHappyPacksResp.PackageRes> getAllPackages() {
		
		List<GetHappyPacksResponse.GetHappyPacksResp.PackageRes> result = null;
		result = new ArrayList<GetHappyPacksResponse.GetHappyPacksResp.PackageRes>();

		Cursor cursor = database.query("HAPPY_PACK", null, null, null,
				null, null, null);

		if (cursor == null) {
			Log.d(TAG, "Happy packs not found. Cursor is null.");
			result = null;
		} else if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GetHappyPacksResponse.GetHappyPacksResp.PackageRes pr = cursorToPackage(cursor);
				result.add(pr);
				cursor.moveToNext();
			}

			cursor.close();

		} else {
			Log.d(TAG, "Happy packs not found. Cursor is empty.");
			cursor.close();
			result = null;
		}

		return result;
	}

	
	/**
	 * Counts by loading every badge row and asking the cursor for its size. An empty table or a
	 * null cursor gives 0.
	 */
	public int getBadgesCount() {

		int result = 0;

		Cursor cursor = database.query("BADGE", null, null, null,
				null, null, null);

		if (cursor == null) {
			Log.d(TAG, "Badge not found. Cursor is null.");
		} else if (!cursor.moveToFirst()) {
			Log.d(TAG, "Badge not found. Cursor is empty.");
			cursor.close();
		}

		else {
			result = cursor.getCount();
			cursor.close();
		}

		return result;
	}
	
	/**
	 * A null WHERE clause deletes every row. The return value is the number of rows removed.
	 */
	public int deletePackages() {

		return database.delete("HAPPY_PACK", null, null);

	}
	
	/**
	 * Removes every proposal, pending, assigned and done alike, and returns how many were deleted.
	 */
	public int deleteProposals() {

		return database.delete("PROPOSAL", null, null);

	}

	/**
	 * Counts all happy pack rows by cursor size. An empty table gives 0.
	 */
	public int getHappyPackCount() {

		int result = 0;

		Cursor cursor = database.query("HAPPY_PACK", null, null, null,
				null, null, null);

		if (cursor == null) {
			Log.d(TAG, "Happy packs not found. Cursor is null.");
		} else if (!cursor.moveToFirst()) {
			Log.d(TAG, "Happy packs not found. Cursor is empty.");
			cursor.close();
		}

		else {
			result = cursor.getCount();
			cursor.close();
		}

		return result;
	}

	/**
	 * Reads the same table the same way as getHappyPackCount, so both return the same number.
	 */
	public int getPackageCount() {

		int result = 0;

		Cursor cursor = database.query("HAPPY_PACK", null, null, null,
				null, null, null);

		if (cursor == null) {
			Log.d(TAG, "Packages not found. Cursor is null.");
		} else if (!cursor.moveToFirst()) {
			Log.d(TAG, "Packages not found. Cursor is empty.");
			cursor.close();
		}

		else {
			result = cursor.getCount();
			cursor.close();
		}

		return result;
	}

	/**
	 * IMAGE_SMALL holds the drawable resource id that checkBadgesRules and getBuyerBadge later
	 * match on. Returns the new row id, or -1 when the insert fails.
	 */
	public long insertBadge(Badge newBadge) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("NAME", newBadge.getName());
		initialValues.put("TITLE", newBadge.getTitle());
		initialValues.put("UNLOCKED", newBadge.isUnlocked());
		initialValues
				.put("DESCRIPTION", newBadge.getDescription());
		initialValues.put("IMAGE_SMALL", newBadge.getImageResourceId());
		initialValues.put("IMAGE_BIG", newBadge.getImageBigResourceId());

		long res = database.insert("BADGE", null,
				initialValues);

		return res;
	}

	public long insertProposal(ProposalEntry newProposal, boolean useDateFromServer) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("STATE", newProposal.getType().name());
		initialValues.put("SERVER_ID", Long.valueOf(newProposal.getServerId()));
		
		// The pattern matches runs of one or more double quotes and removes them, so a description
		// reading say "hi" is stored as say hi.
		Pattern VALID_QUOTES = Pattern.compile("[\"]+");
		String outputES = VALID_QUOTES.matcher(newProposal.getProposalDesc()).replaceAll("");
		initialValues.put("DESCRIPTION", outputES);
		String outputEN = VALID_QUOTES.matcher(newProposal.getProposalDescEN()).replaceAll("");
		initialValues.put("DESCRIPTION_EN", outputEN);

		//Dates, Points, State
		if ( useDateFromServer )
		{
			// Server dates are written in the same pattern cursorToProposal parses, and the row is
			// marked SYNCED 1. Without server dates CREATION_DATE stays null, so the proposal
			// counts as pending for generateProposal, and SYNCED starts at 0.
			SimpleDateFormat DateFor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			if (newProposal.getCreationDate() != null) {
				try {
					
					// Joda's DateTime reads the Date in the default time zone, so the broken-out
					// fields below are local time.
					DateTime creationDateJ = new DateTime(newProposal.getCreationDate());
					
					initialValues.put("CREATION_DATE", DateFor.format(newProposal.getCreationDate()));
					
					initialValues.put("HOUR", creationDateJ.getHourOfDay());
					initialValues.put("YEAR", creationDateJ.getYear());
					// Stored zero-based, as generateProposal's Calendar.MONTH: March is 2.
					initialValues.put("MONTH", creationDateJ.getMonthOfYear() - 1);
					initialValues.put("MONTH_DAY", creationDateJ.getDayOfMonth());
					// getWeekOfWeekyear gives the ISO week number.
					initialValues.put("WEEK", creationDateJ.getWeekOfWeekyear());
					
				} catch (Exception e) {

					// Any exception here is caught, and the fields put before it stay in
					// initialValues.
					e.getMessage();
				}

			}

			if ( newProposal.getFinishDate() != null ) {
				
				initialValues.put("FINISH_DATE",
						DateFor.format(newProposal.getFinishDate()));
				
			}
			
			initialValues.put("SYNCED", 1);
			
		} else
			initialValues.put("SYNCED", 0);
		
		initialValues.put("POINTS", newProposal.getPoints());
		
		// IS_FREE is stored as 1 or 0, matching the IS_FREE = 1 and IS_FREE = 0 clauses in
		// generateProposal.
		if ( newProposal.getIsFree() )
			initialValues.put("IS_FREE", 1);
		else
			initialValues.put("IS_FREE", 0);
		

		long res = database.insert("PROPOSAL", null,
				initialValues);

		return res;
	}

	/**
	 * Upserts by server id: a row with the same ID_SERVER is updated, otherwise a new row is
	 * inserted. The return value differs by path: rows changed on update, new row id on insert.
	 */
	public long insertHappyPack(HappyPack newHappyPack) {

		long res;

		long serverId = newHappyPack.getIdServer();
		String serverIdStr = String.valueOf(serverId);

		// Check if happy pack exists
		HappyPack updateHappyPack = null;

		Cursor cursor = database.query("HAPPY_PACK", null,
				"ID_SERVER=?",
				new String[] { serverIdStr }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			updateHappyPack = cursorToHappyPack(cursor);
		}

		cursor.close();

		ContentValues initialValues = new ContentValues();

		initialValues.put("ID_SERVER", Long.valueOf(newHappyPack.getIdServer()));
		initialValues.put("NAME", newHappyPack.getName());
		initialValues.put("TYPE", newHappyPack.getType());
		initialValues.put("IMAGE_PATH",
				newHappyPack.getImagePath());
		initialValues.put("IMAGE_LOCK_PATH",
				newHappyPack.getImageLockPath());
		initialValues.put("IMAGE_UNLOCK_PATH",
				newHappyPack.getImageUnlockPath());
		initialValues.put("REQUIRED_POINTS",
				newHappyPack.getRequiredPoints());
		initialValues.put("BOUGTH", newHappyPack.isBought());
		initialValues.put("IS_FREE", newHappyPack.isFree());
		initialValues.put("PRICE", newHappyPack.getPrice());
		initialValues.put("LOCKED", newHappyPack.isLocked());
		initialValues.put("STORE_ID", newHappyPack.getStoreId());
		initialValues.put("STORE_ID_FREE", newHappyPack.getStoreIdFree());
		
		// LOCKED decides BOUGTH, overriding the isBought value put above: a locked pack is stored
		// as not bought and an unlocked one as bought. So a free pack that arrives unlocked shows
		// as bought, and checkBuyer then discounts it through IS_FREE.
		if ( newHappyPack.isLocked() )
		{
			initialValues.put("LOCKED", true);
			initialValues.put("BOUGTH", false);
		} else{
			initialValues.put("LOCKED", false);
			initialValues.put("BOUGTH", true);
		}
				
		if (updateHappyPack != null) 
		{
			res = database.update("HAPPY_PACK", initialValues,
					"ID_SERVER=?",
					new String[] { serverIdStr });
		} else 
		{
			res = database.insert("HAPPY_PACK", null,
					initialValues);
		}

		return res;

	}

	/**
	 * Plain insert, unlike insertHappyPack it does not look up an existing ID_SERVER first. Image
	 * lock paths, store ids and the LOCKED and BOUGTH flags are not set.
	 */
	public long insertPackage(GetHappyPacksResponse.GetHappyPacksResp.PackageRes newPackage) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("ID_SERVER", newPackage.getId());
		initialValues.put("NAME", newPackage.getName());
		initialValues.put("TYPE", newPackage.getType());
		initialValues.put("REQUIRED_POINTS",
				newPackage.getRequiredPoints());

		initialValues.put("IS_FREE",
				newPackage.isFree());
		initialValues.put("PRICE", newPackage.getPrice());
		initialValues.put("IMAGE_PATH", newPackage.getImagePath());

		long res = database.insert("HAPPY_PACK", null,
				initialValues);

		return res;
	}

	// //////////
	//
	// Utils
	//
	// //////////

	private Cursor query(String tableName, String selection,
			String[] selectionArgs, String[] columns) {

		// Returns a cursor already positioned on its first row, or null when the query has no
		// rows, in which case the cursor is closed here. A non-null result must be closed by the
		// caller.
		Cursor result = null;

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		Cursor cursor = builder.query(database, columns, selection,
				selectionArgs, null, null, null);

		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				result = cursor;
			}
		}

		return result;
	}

	private User cursorToUser(Cursor cursor) {

		User user = new User();

		// Column 0 is read as the id, so this expects a full-row query whose first column is _id.
		user.setId(cursor.getLong(0));

		user.setUserName(cursor.getString(cursor
				.getColumnIndexOrThrow("USER_NAME")));
		user.setFirstName(cursor.getString(cursor
				.getColumnIndexOrThrow("FIRST_NAME")));
		user.setLastName(cursor.getString(cursor
				.getColumnIndexOrThrow("LAST_NAME")));
		user.setLocation(cursor.getString(cursor
				.getColumnIndexOrThrow("LOCATION")));
		user.setPoints(cursor.getInt(cursor
				.getColumnIndexOrThrow("POINTS")));
		user.setImage(cursor.getString(cursor
				.getColumnIndex("IMAGE")));
		user.setGuid(cursor.getString(cursor
				.getColumnIndexOrThrow("GUID")));

		user.setFbUserId(cursor.getString(cursor.getColumnIndexOrThrow("FB_USERID")));
		
		return user;
	}

	private Badge cursorToBadge(Cursor cursor) {

		Badge badge = new Badge();

		badge.setId(cursor.getLong(0));

		badge.setName(cursor.getString(cursor
				.getColumnIndexOrThrow("NAME")));

		badge.setTitle(cursor.getString(cursor
				.getColumnIndexOrThrow("TITLE")));

		badge.setDescription(cursor.getString(cursor
				.getColumnIndexOrThrow("DESCRIPTION")));

		// Each flag is true only when its column stores 1.
		badge.setUnlocked(cursor.getInt(cursor
				.getColumnIndexOrThrow("UNLOCKED")) == 1);

		badge.setSharedOnFacebook(cursor.getInt(cursor
				.getColumnIndexOrThrow("SHARED_IN_FACEBOOK")) == 1);

		badge.setSharedOnTwitter(cursor.getInt(cursor
				.getColumnIndexOrThrow("SHARED_IN_TWITTER")) == 1);

		badge.setImageResourceId(cursor.getInt(cursor
				.getColumnIndex("IMAGE_SMALL")));
		
		badge.setImageBigResourceId(cursor.getInt(cursor
				.getColumnIndex("IMAGE_BIG")));

		return badge;
	}

	private ProposalEntry cursorToProposal(Cursor cursor) {
		
		ProposalEntry proposal = new ProposalEntry();

		proposal.setId(cursor.getLong(0));
		
		proposal.setServerId(cursor.getInt( cursor.getColumnIndexOrThrow("SERVER_ID")));
		
		String type = cursor.getString( cursor.getColumnIndexOrThrow("STATE"));
		// valueOf throws IllegalArgumentException when STATE holds text that is not a ProposalType
		// name.
		proposal.setType( ProposalEntry.ProposalType.valueOf(type) );
		
		proposal.setProposalDesc(cursor.getString( cursor.getColumnIndexOrThrow("DESCRIPTION")));
		proposal.setProposalDescEN(cursor.getString( cursor.getColumnIndexOrThrow("DESCRIPTION_EN")));
		
		proposal.setPoints(cursor.getInt( cursor.getColumnIndexOrThrow("POINTS")));
		
		boolean synced = false;
		if ( cursor.getInt(cursor.getColumnIndex("SYNCED")) == 1 )
			synced = true;
		proposal.setSynced( synced );
		
		// A null CREATION_DATE marks a pending proposal. In that case none of the date fields are
		// set and forToday keeps its default.
		String creatingDate = cursor.getString(cursor
				.getColumnIndexOrThrow("CREATION_DATE"));

		SimpleDateFormat DateFor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if ( creatingDate != null )
		{
			
			try {
				// A parse failure is printed and leaves the creation date unset.
				proposal.setCreationDate( DateFor.parse(creatingDate) );
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}	
						
			// Debug output through a separate logging helper. The todayCalendar line shows the
			// class-load time.
			com.gmixon.phonetools.Log.d("============================");
			com.gmixon.phonetools.Log.d(String.format("todayCalendar: %s", todayCalendar.getTime().toString() ));
			com.gmixon.phonetools.Log.d(String.format("proposalCalen: %s", proposal.getCreationDate().toString() ));
			com.gmixon.phonetools.Log.d("============================");
			
			// HOUR is read as text, while the other broken-out fields are read as integers.
			proposal.setHour( cursor.getString( cursor.getColumnIndexOrThrow("HOUR")));
			proposal.setYear( cursor.getInt( cursor.getColumnIndexOrThrow("YEAR")));
			proposal.setMonth( cursor.getInt( cursor.getColumnIndexOrThrow("MONTH")));
			proposal.setMonthDay( cursor.getInt( cursor.getColumnIndexOrThrow("MONTH_DAY")));
			proposal.setWeek( cursor.getInt( cursor.getColumnIndexOrThrow("WEEK")));
			
			// forToday follows IsToday, so it depends on the current day at the moment the row is
			// read.
			if ( IsToday(proposal)) {
				com.gmixon.phonetools.Log.i(" >>>>>>> isToday");
				proposal.setForToday(true);
			} else {
				com.gmixon.phonetools.Log.e(" <<<<<<< NO isToday");
				proposal.setForToday(false);
			}
		}

		String finishDate = cursor.getString( cursor.getColumnIndexOrThrow("FINISH_DATE"));
		// An empty string, as written by unDoneProposal, or null leaves the finish date unset.
		if ( !TextUtils.isEmpty(finishDate) ) {
			
			try {
				proposal.setFinishDate(DateFor.parse(cursor.getString(cursor.getColumnIndexOrThrow("FINISH_DATE")) ));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			

		}

		return proposal;
	}
	
	/**
	 * Compares the calendar year, month and day of the creation date with the current day, both in
	 * the default zone. Times of 23:59 and 00:01 on consecutive days differ in day and give false.
	 */
	private boolean IsToday(ProposalEntry proposal){
		
		boolean todayProposalFound = false;
		
		DateTime proposalDateJ = new DateTime(proposal.getCreationDate());
		DateTime todayJ = DateTime.now();

		int year = todayJ.getYear();
		int month = todayJ.getMonthOfYear();
		int day = todayJ.getDayOfMonth();
		
		int yearProposal = proposalDateJ.getYear();
		int monthProposal = proposalDateJ.getMonthOfYear();
		int dayProposal = proposalDateJ.getDayOfMonth();
		
		todayProposalFound = (year == yearProposal) && (month == monthProposal) && (day == dayProposal);
		
		return todayProposalFound;
	}

	private HappyPack cursorToHappyPack(Cursor cursor) {

		HappyPack hp = new HappyPack();

		// The id is looked up by the _id column name, whereas the other mappers take column 0.
		hp.setId(cursor.getLong(cursor
				.getColumnIndexOrThrow("_id")));

		hp.setName(cursor.getString(cursor
				.getColumnIndexOrThrow("NAME")));

		hp.setType(cursor.getString(cursor
				.getColumnIndexOrThrow("TYPE")));

		hp.setImagePath(cursor.getString(cursor
				.getColumnIndexOrThrow("IMAGE_PATH")));	
		
		hp.setImageLockPath(cursor.getString(cursor
				.getColumnIndexOrThrow("IMAGE_LOCK_PATH")));
		hp.setImageUnlockPath(cursor.getString(cursor
				.getColumnIndexOrThrow("IMAGE_UNLOCK_PATH")));

		hp.setRequiredPoints(cursor.getInt(cursor
				.getColumnIndex("REQUIRED_POINTS")));

		hp.setLocked(cursor.getInt(cursor
				.getColumnIndexOrThrow("LOCKED")) == 1);

		hp.setBought(cursor.getInt(cursor
				.getColumnIndexOrThrow("BOUGTH")) == 1);

		hp.setPrice(cursor.getFloat(cursor
				.getColumnIndex("PRICE")));

		hp.setFree(cursor.getInt(cursor
				.getColumnIndex("IS_FREE")) == 1);
		
		// The server id is read with getInt, so values beyond the int range are truncated.
		hp.setIdServer(cursor.getInt(cursor
				.getColumnIndex("ID_SERVER")));

		hp.setStoreId(cursor.getString(cursor
				.getColumnIndexOrThrow("STORE_ID")));
		hp.setStoreIdFree(cursor.getString(cursor
				.getColumnIndexOrThrow("STORE_ID_FREE")));

		return hp;
	}

	private GetHappyPacksResponse.GetHappyPacksResp.PackageRes cursorToPackage(Cursor cursor) {
		GetHappyPacksResponse.GetHappyPacksResp.PackageRes pr = new GetHappyPacksResponse.GetHappyPacksResp.PackageRes();

		// The package id comes from ID_SERVER, the value insertPackage stored from getId().
		pr.setId(cursor.getInt(cursor
				.getColumnIndexOrThrow("ID_SERVER")));

		pr.setName(cursor.getString(cursor
				.getColumnIndexOrThrow("NAME")));

		pr.setType(cursor.getString(cursor
				.getColumnIndexOrThrow("TYPE")));

		pr.setRequiredPoints(cursor.getInt(cursor
				.getColumnIndexOrThrow("REQUIRED_POINTS")));
		
		pr.setPrice(cursor.getFloat( cursor.getColumnIndex("PRICE")));

		pr.setFree(cursor.getInt(cursor
				.getColumnIndexOrThrow("IS_FREE")) == 1);
		
		pr.setImagePath(cursor.getString(cursor
				.getColumnIndex("IMAGE_PATH")));

		return pr;
	}
	
	/**
	 * Turns stored yyyy-MM-dd HH:mm:ss text into a display string showing date, time, abbreviated
	 * month and year. Null or unparsable input yields an empty string.
	 */
	@SuppressLint("SimpleDateFormat") 
	public static String formatDateTime(Context context, String timeToFormat) {
	      String finalDateTime = "";
	      SimpleDateFormat iso8601Format = new SimpleDateFormat(
	    		  "yyyy-MM-dd HH:mm:ss");

	      Date date = null;
	      if (timeToFormat != null) {
	         try {
	            date = iso8601Format.parse(timeToFormat);
	         } catch (ParseException e) {
	            date = null;
	         }

	         if (date != null) {
	            long when = date.getTime();
	            int flags = 0;
	            flags |= DateUtils.FORMAT_SHOW_TIME;
	            flags |= DateUtils.FORMAT_SHOW_DATE;
	            flags |= DateUtils.FORMAT_ABBREV_MONTH;
	            flags |= DateUtils.FORMAT_SHOW_YEAR;

	            // The instant is moved forward by the default zone's offset at that instant before
	            // formatting. At UTC+1 that adds 3600000 ms.
	            finalDateTime = DateUtils.formatDateTime(
	                    context, when + TimeZone.getDefault().getOffset(when), flags);
	         }
	      }
	      return finalDateTime;
	}

	/**
	 * This creates/opens the database.
	 */
	private class BHappyDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * On an existing install, raising DATABASE_VERSION above the stored version makes
		 * getWritableDatabase call onUpgrade.
		 */
		private static final String DATABASE_NAME = "bhappy_database.db";
		private static final int DATABASE_VERSION = 2;

		public BHappyDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			
			// The table classes' onCreate methods are called in this order on first open.
			UserTable.onCreate(database);
			BadgeTable.onCreate(database);
			ProposalTable.onCreate(database);
			HappyPackTable.onCreate(database);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The proposal and happy pack upgrades run only when the target version is 2, and the
			// user and badge tables get no upgrade call.
			if (newVersion == 2) {
				ProposalTable.onUpgrade(db, oldVersion, newVersion);
				HappyPackTable.onUpgrade(db, oldVersion, newVersion);
			}
		}

	}

}
