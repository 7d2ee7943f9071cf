/*
 * Stores app flags in one private SharedPreferences file, BHappyAppData, through a process-wide
 * singleton that keeps the Application context in a static field. getInstance must run before any
 * instance method, because every getter and setter calls getSharedPreferences on that static
 * Application. Each setter opens an editor, writes one key and commits it. Each boolean getter
 * returns false when its key was never written. The Twitter helper object is held only in memory
 * and is lost when the process ends, while the flags persist.
 */
package com.dradeto.bhappy.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dradeto.bhappy.fm.BaseFragment;
import com.dradeto.bhappy.social.Twitt_Sharing;

public class AppPreferenceManager {

	/**
	 * Created lazily by the first getInstance call; every later call returns this same object.
	 */
	private static AppPreferenceManager localManagerInstance;
	static final String fDATA_FILE_NAME = "BHappyAppData";
	/**
	 * Static so that the context outlives any Activity. It stays null until the constructor or
	 * setAppInstance runs, and getAppInstance returns that null in the meantime.
	 */
	private static Application AppInstance;
	private static final String APP_SHOW_TUTORIAL = "APP_SHOW_TUTORIAL";
	private static final String APP_FREE_HAPPY_PACK_LOADED = "APP_FREE_HAPPY_PACK_LOADED";
	private static final String APP_LOGGED = "APP_LOGGED";
	private static final String APP_NAV_FROM = "APP_NAV_FROM";
	private static final String APP_NAV_STATE = "NAV_STATE";
	private static boolean isTwitterLoged = false;
	/**
	 * Kept only in memory and shared by all callers through this static field.
	 */
	private static Twitt_Sharing mTwitter;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	public static Application getAppInstance() {
		return AppInstance;
	}

	/**
	 * Although this is an instance method, it replaces the single static Application used by every
	 * caller of every instance method.
	 */
	public void setAppInstance(Application appInstance) {
		AppInstance = appInstance;
	}

	/**
	 * The Application passed in is used only on the first call. Once the instance exists, the
	 * argument is ignored, so passing a different Application later changes nothing.
	 */
	public static AppPreferenceManager getInstance(Application appInstance) {

		if (localManagerInstance == null) {
			localManagerInstance = new AppPreferenceManager(appInstance);
		}

		return localManagerInstance;
	}

	/**
	 * Keeps the Activity's Application rather than the Activity itself, so the stored context is
	 * not tied to that Activity's lifetime.
	 */
	public static AppPreferenceManager getInstance(Activity activity) {

		if (localManagerInstance == null) {
			localManagerInstance = new AppPreferenceManager(
					activity.getApplication());
		}

		return localManagerInstance;
	}

	private AppPreferenceManager(Application appInstance) {

		AppInstance = appInstance;		

	}

	public void setIsTutorialDisplayed(boolean isDisplayed) {

		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		_editor.putBoolean(APP_SHOW_TUTORIAL, isDisplayed);
		// commit blocks the calling thread until the write finishes, the same as in every other
		// setter here.
		_editor.commit();

	}

	public boolean isFreeHappyPackDownLoaded() {

		// Defaults to false, so a fresh install reports the free pack as not downloaded.
		return AppInstance.getSharedPreferences(fDATA_FILE_NAME,
				Context.MODE_PRIVATE).getBoolean(APP_FREE_HAPPY_PACK_LOADED,
				false);
	}

	public void setFreeHappyPackDownloaded(boolean isDownloaded) {
		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		_editor.putBoolean(APP_FREE_HAPPY_PACK_LOADED, isDownloaded);
		_editor.commit();

	}

	public boolean isUserLogged() {

		return AppInstance.getSharedPreferences(fDATA_FILE_NAME,
				Context.MODE_PRIVATE).getBoolean(APP_LOGGED, false);
	}

	public void setIsUserLogged(boolean isLogged) {

		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		_editor.putBoolean(APP_LOGGED, isLogged);

		_editor.commit();

	}

	public boolean isTutorialDisplayed() {

		return AppInstance.getSharedPreferences(fDATA_FILE_NAME,
				Context.MODE_PRIVATE).getBoolean(APP_SHOW_TUTORIAL, false);

	}
	public void setNavigationState (BaseFragment.NavigationItem item){
		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		// Stores the enum constant's name as a string, so reading it back needs
		// NavigationItem.valueOf on that name. A null item throws NullPointerException here.
		_editor.putString(APP_NAV_STATE, item.name());

		_editor.commit();
	}
	
	public void setNavigationFrom (BaseFragment.NavigationItem item){
		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		_editor.putString(APP_NAV_FROM, item.name());

		_editor.commit();
		
	}
	
	/**
	 * Reads the persisted flag under the literal key "isTwitterLoged", not the static field of the
	 * same name.
	 */
	public boolean getIsTwitterLoged(){
		return AppInstance.getSharedPreferences(fDATA_FILE_NAME,
				Context.MODE_PRIVATE).getBoolean("isTwitterLoged", false);
	}
	
	public void setIsTwitterLoged(boolean IsLogued){
		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		_editor.putBoolean("isTwitterLoged", IsLogued);

		_editor.commit();
		
		// Mirrors the value into the static field only after the commit has run.
		isTwitterLoged = IsLogued;
		
	}
	
	/**
	 * Returns null until setTwitterApp has been called, and again after destroyTwitterApp.
	 */
	public Twitt_Sharing getTwitterApp(){
		return mTwitter;
	}
	
	public void setTwitterApp(Twitt_Sharing amTwitter){
		mTwitter = amTwitter;
	}
	
	public void destroyTwitterApp(){
		mTwitter = null;
	}
	
	public void setPendingPublish(boolean aPendingPublish){
		SharedPreferences _preference = AppInstance.getSharedPreferences(
				fDATA_FILE_NAME, Context.MODE_PRIVATE);

		Editor _editor = _preference.edit();

		_editor.putBoolean(PENDING_PUBLISH_KEY, aPendingPublish);

		_editor.commit();		
	}
	
	public boolean getPendingPublish(){
		return AppInstance.getSharedPreferences(fDATA_FILE_NAME,
				Context.MODE_PRIVATE).getBoolean(PENDING_PUBLISH_KEY, false);
	}
}
