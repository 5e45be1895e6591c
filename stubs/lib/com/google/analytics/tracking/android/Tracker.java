/*
 * Stand-in for Tracker of Google Analytics for Android v2 (com.google.analytics.tracking.android),
 * which Maven Central does not serve. Written for this project from its call sites; it is not the
 * SDK's code. It records nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	/**
	 * Would report that the named screen was shown; nothing is recorded.
	 */
	public void sendView(final String appScreen) {
	}
}
