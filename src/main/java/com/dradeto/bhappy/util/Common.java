/*
 * Gathers the app's shared constants in one interface: the REST server base URL with operation
 * names, push settings, intent action and extra names, preference keys and three numeric free-pack
 * values. Fields in an interface are implicitly public, static and final, so classes read them as
 * Common.X or by implementing the interface.
 */
package com.dradeto.bhappy.util;

public interface Common {
	
	/**
	 * As a compile-time constant, this value is inlined into each class that uses it, and so is
	 * every other constant here. Changing any of them requires rebuilding those classes.
	 */
	public static final boolean DEV_MODE = false;
	
	/**
	 * Base URL of the REST server.
	 */
	public static final String SERVER_URL= "http://203.0.113.10:85/BHappyRestServiceImpl.svc/";								

	/**
	 * Google API project id registered to use GCM.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "BHappy Push Notificaton";

	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION =
	        "com.dradeto.bhappy.DISPLAY_MESSAGE";

	/**
	 * Unlike DISPLAY_MESSAGE_ACTION and ACTION_BUY_HAPPY_PACK, the proposal and free-pack action
	 * values carry no package prefix. They are bare strings rather than package-qualified names.
	 */
	public static final String ACTION_PROPOSAL_PUSH = "PROPOSAL_PUSH";
	
	public static final String ACTION_PROPOSAL_UPDATE = "PROPOSAL_UPDATE";
	
	public static final String ACTION_PROPOSAL_PARAM = "PROPOSAL_PARAM";
	
	public static final String ACTION_FIRST_FREE_HAPPYPACK = "FIRST_FREE_HAPPYPACK";
	
	public static final String ACTION_SECOUND_FREE_HAPPYPACK ="SECOUND_FREE_HAPPYPACK";
	
	public static final String ACTION_THIRD_FREE_HAPPYPACK ="THIRD_FREE_HAPPYPACK";
	
	public static final String ACTION_BUY_HAPPY_PACK = "com.dradeto.bhappy.ACTION_BUY_HAPPY_PACK";
	
	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE = "message";

	public static final String PREFERENCE_KEY_PACKAGE_ID = "PREFERENCE_KEY_PACKAGE_ID";
	
	public static final String NAVEGATE_ACTIVITY_KEY = "NAVEGATE_ACTIVITY_KEY";
	
	public static final String DEVICE_PLATFORM = "GOOGLE";
	
	/**
	 * Each WS_ value has no leading slash, while SERVER_URL ends with one, so plain concatenation
	 * gives a single separator. For example, SERVER_URL + WS_LOGIN_USER ends in "/login".
	 */
	public static final String WS_REGISTER_USER = "users";
	
	public static final String WS_LOGIN_USER = "login";
	
	public static final String WS_RECOVERY_PASS = "password_recovery";
	
	public static final String WS_REGISTER_DEVICE = "register_android_device";
	
	public static final String WS_UNREGISTER_DEVICE = "unregister_android_device";
	
	public static final String WS_GET_USER_PROPOSALS_SYNCED = "get_user_proposals_sync";

	public static final String WS_SUGGEST_PROPOSAL = "suggest";

	public static final String WS_UPDATE_PROPOSALS_STATUS = "update_proposals_status";
	
	public static final String WS_UPDATE_PENDING_TASKS = "update_pending_tasks";

	public static final String WS_GET_PACKAGES = "get_packages";
	
	public static final String WS_UPDATE_TIME_OFF_SET = "update_timeoffset";
	
	/**
	 * This holds "unlock_happy_pack", whereas WS_UNLOCK_HAPPY_PACK holds "unlockhappypack". The
	 * two strings differ, so these constants are not interchangeable.
	 */
	public static final String WS_GET_HAPPY_PACK = "unlock_happy_pack";
	
	public static final String WS_REPORT_ERROR = "report_error";
	
	public static final String WS_UNLOCK_HAPPY_PACK = "unlockhappypack";
	
	/**
	 * Most values from here down equal their own constant names, so a value seen in an intent or a
	 * log maps straight back to its constant.
	 */
	public static final String PROPOSALS_DELETED = "PROPOSALS_DELETED";
	
	public static final String PROPOSALS_LOADED = "PROPOSALS_LOADED";
	
	public static final String PACAGE_ID = "packageId";
	
	public static final String PACKAGE_DELETED = "PACKAGE_DELETED";
	
	public static final String TERM_PRIVACY_LINK_PARAM = "TERM_PRIVACY_LINK_PARAM";
	
	public static final String HAPPY_PACK_BUY_RESULT_PARAM = "HAPPY_PACK_BUY_RESULT_PARAM";
	
	public static final String HAPPY_PACK_BUY_RESULT_FAILED_PARAM = "HAPPY_PACK_BUY_RESULT_FAILED_PARAM";
	
	public static final String HAPPY_PACK_SKU_PARAM = "HAPPY_PACK_SKU_PARAM";
	
	public static final String HAPPY_PACK_RESID_PARAM = "HAPPY_PACK_RESID_PARAM";
	
	public static final String PROPOSAL_ID_PARAM = "PROPOSAL_ID_PARAM";
	
	public static final String BADGE_ID_PARAM = "BADGE_ID_PARAM";
	
	public static final String PREFERENCE_TIME_ZONE = "PREFERENCE_TIME_ZONE";
	
	/**
	 * Each int shares its name with an ACTION_ string above. The three values rise in steps of
	 * 300.
	 */
	public static final int FIRST_FREE_HAPPYPACK = 300; 
	
	public static final int SECOUND_FREE_HAPPYPACK = 600; 
	
	public static final int THIRD_FREE_HAPPYPACK = 900; 

	public static final String  HAPPY_PACK_PARAM  = "HAPPY_PACK_PARAM";

}
