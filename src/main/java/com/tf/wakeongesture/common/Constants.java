/*
 * Holds shared action strings; a sender and a receiver must use the same value to match.
 */
package com.tf.wakeongesture.common;

public class Constants {
	public static final String ACTION_START_SERVICE = "actionPlayService";
	public static final String ACTION_PAUSE_SERVICE = "actionPauseService";
	public static final String ACTION_DONT_SHOW_NOTIFICATION = "actionDontShowNotification";
}
