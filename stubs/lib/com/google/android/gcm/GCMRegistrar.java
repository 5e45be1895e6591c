/*
 * Stand-in for GCMRegistrar of the Google Cloud Messaging client library (com.google.android.gcm),
 * which Maven Central does not serve. Written for this project from its call sites; it is not the
 * library's code. The library's checks throw when the device or the app's manifest can't use GCM;
 * this plain stand-in checks nothing and never throws.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(final Context context) {
	}

	public static void checkManifest(final Context context) {
	}
}
