/*
 * Reads and writes the app's settings in a private SharedPreferences file named after the package.
 * It uses one static handle that initialize must set before any other method runs. Each setting
 * has a getter with a default and a saver that commits at once; the settings cover the switches,
 * the wave count and delay, the sensor threshold, the app version, a daily ad marker, and the
 * licence and test flags. isProUser combines the stored licence flag with a check for an installed
 * companion package.
 */
package com.tf.wakeongesture.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.text.Editable;

import java.util.Calendar;

public class Preferences {
	/**
	 * This is null until initialize runs, and because it is public, other code may read it
	 * directly.
	 */
	public static SharedPreferences preferences;
	
	// Preference keys
	public static final String PREF_ENABLED = "enabled";
	private static final String PREF_PAUSE_DURING_CALL = "pauseDuringCall";
	private static final String PREF_NOTIFICATION = "notification";
	private static final String PREF_DONT_LOCK = "dontLock";
	public static final String PREF_PAUSED = "paused";
	public static final String PREF_FLIP_COVER_MODE = "flipCoverMode";
	public static final String PREF_NORMAL_MODE = "normalMode";
	public static final String PREF_MULTI_WAVE_MODE = "muliWaveMode";
	public static final String PREF_MULTI_WAVE_MODE_NUMBER = "numberOfWaves";
	public static final String PREF_MULTI_WAVE_MODE_DELAY = "delayBetweenWaves";
	public static final String PREF_SENSOR_THRESHOLD = "threshold";
	public static final String APP_VERSION = "prefAppVersion";
	public static final String AD_SHOWN = "prefAdShown";
	private static final String LICENCED = "prefLicenced";
	private static final String TEST_COMPLETE = "testComplete";

	public static void initialize(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	// Enabled
	public static boolean isEnabled() {
		return preferences.getBoolean(PREF_ENABLED, false);
	}
	
	public static void saveEnabled(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_ENABLED, isChecked);
		preferenceEditor.commit();
	}
	
	// Paused
	public static boolean isPaused() {
		return preferences.getBoolean(PREF_PAUSED, false);
	}
	
	public static void savePaused(boolean isPaused) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_PAUSED, isPaused);
		preferenceEditor.commit();
	}
	
	// Notification
	public static boolean isNotificationEnabled() {
		// Defaults to true, so notifications stay on until the user turns them off.
		return preferences.getBoolean(PREF_NOTIFICATION, true);
	}
	
	public static void saveNotificationEnabled(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_NOTIFICATION, isChecked);
		preferenceEditor.commit();
	}
	
	// Pause during calls
	public static boolean isPauseDuringCallEnabled() {
		return preferences.getBoolean(PREF_PAUSE_DURING_CALL, true);
	}
	
	public static void savePauseDuringCallEnabled(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_PAUSE_DURING_CALL, isChecked);
		preferenceEditor.commit();
	}
	
	// Don't lock
	public static boolean isDontLockEnabled() {
		return preferences.getBoolean(PREF_DONT_LOCK, false);
	}
	
	public static void saveDontLockEnabled(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_DONT_LOCK, isChecked);
		preferenceEditor.commit();
	}
	
	// Normal mode
	public static boolean isNormalModeActive() {
		// Normal mode defaults to on, while multi wave and flip cover default to off, so a fresh
		// install starts in normal mode.
		return preferences.getBoolean(PREF_NORMAL_MODE, true);
	}
	
	public static void saveNormalModeActive(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_NORMAL_MODE, isChecked);
		preferenceEditor.commit();
	}

	// Multi wave mode
	public static boolean isMultiWaveModeActive() {
		return preferences.getBoolean(PREF_MULTI_WAVE_MODE, false);
	}
	
	public static void saveMultiWaveModeActive(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_MULTI_WAVE_MODE, isChecked);
		preferenceEditor.commit();
	}
	
	// Number of waves for multi wave mode
	public static int getNumberOfWaves() {
		return preferences.getInt(PREF_MULTI_WAVE_MODE_NUMBER, 3);
	}
	
	public static void saveNumberOfWaves(Editable text) {
		Editor preferenceEditor = preferences.edit();
		// Integer.valueOf throws NumberFormatException on empty or non-numeric text, so nothing is
		// committed and the previous value, or 3, stays.
		preferenceEditor.putInt(PREF_MULTI_WAVE_MODE_NUMBER, Integer.valueOf(text.toString()));
		preferenceEditor.commit();
	}
	
	// The time between waves
	public static int getWaveResetTime() {
		// Defaults to 500 when no value has been saved.
		return preferences.getInt(PREF_MULTI_WAVE_MODE_DELAY, 500);
	}
	
	public static void saveWaveResetTime(Editable text) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putInt(PREF_MULTI_WAVE_MODE_DELAY, Integer.valueOf(text.toString()));
		preferenceEditor.commit();
	}
	
	// Flip cover mode
	public static boolean isFlipCoverModeActive() {
		return preferences.getBoolean(PREF_FLIP_COVER_MODE, false);
	}
	
	public static void saveFlipCoverModeActive(boolean isChecked) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean(PREF_FLIP_COVER_MODE, isChecked);
		preferenceEditor.commit();
	}
	
	// Sensor threshold, defaults to half the maximum range
	public static float getSensorThreshold(Sensor sensor) {
		// Until a threshold is saved, the default comes from the sensor; for example, a maximum
		// range of 5.0 gives 2.5. Once a value is saved, the sensor is ignored.
		return preferences.getFloat(PREF_SENSOR_THRESHOLD, getSensorMaximumRange(sensor) / 2);
	}
	
	public static void saveSensorThreshold(float threshold) {
		Editor preferenceEditor = preferences.edit();
		preferenceEditor.putFloat(PREF_SENSOR_THRESHOLD, threshold);
		preferenceEditor.commit();
	}
	
	public static float getSensorMaximumRange(Sensor sensor) {
		return sensor.getMaximumRange();
	}
	
	// App version
	public static int getAppVersion() {
		// A value of 0 means no version has been stored yet.
		return preferences.getInt(APP_VERSION, 0);
	}
	
	public static void setAppVersion(int version) {
		preferences.edit().putInt(APP_VERSION, version).commit();
	}
	
	// Ad shown, tracked by day of month
	public static boolean isAdShown() {
		// Only the day of month is stored, so a marker saved on the 14th reads as shown that day
		// and again on any later 14th, and as not shown on other days. With no marker saved, it
		// reads as not shown.
		return preferences.getString(AD_SHOWN, "").equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
	}
	
	public static void setAdShown() {
		preferences.edit().putString(AD_SHOWN, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))).commit();
	}
	
	public static boolean isProUser(Context context) {
		// A stored licence is enough on its own. Otherwise, getPackageInfo throws
		// NameNotFoundException when no package named after this one plus .prokey is installed,
		// and any exception counts as not pro.
		boolean isProUser = true;
		if (!isLicenced()) {
			try {
				context.getPackageManager().getPackageInfo(context.getPackageName() + ".prokey", 0);
			} catch (Exception e) {
				isProUser = false;
			}
		}
		return isProUser;
	}
	
	// Licence
	public static void setLicenced(boolean licenced) {
		preferences.edit().putBoolean(LICENCED, licenced).commit();
	}
	
	public static boolean isLicenced() {
		return preferences.getBoolean(LICENCED, false);
	}
	
	// Test
	public static void setTestComplete(boolean isComplete) {
		preferences.edit().putBoolean(TEST_COMPLETE, isComplete).commit();
	}
	
	public static boolean isTestComplete() {
		// Defaults to false until setTestComplete(true) has been committed.
		return preferences.getBoolean(TEST_COMPLETE, false);
	}
}
