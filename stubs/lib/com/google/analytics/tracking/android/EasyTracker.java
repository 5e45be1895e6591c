/*
 * Stand-in for EasyTracker of Google Analytics for Android v2 (com.google.analytics.tracking.android),
 * which Maven Central does not serve. Written for this project from its call sites; it is not the
 * SDK's code. It lets the app's calls run and records nothing: no screen, no activity and no event
 * is kept or sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * The tracker for reports of the app's own (its screens by name).
	 */
	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(final Context context) {
	}

	public void activityStart(final Activity activity) {
	}

	public void activityStop(final Activity activity) {
	}
}
