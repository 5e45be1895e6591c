/*
 * Static store configuration: permission lists, API base URLs and the app store chosen at startup.
 * initialize resets the defaults and treats a throw from the GCM device or manifest check as
 * Google APIs being unavailable. It then picks Google Play if those APIs are available, else
 * Market.Nook or Market.Amazon by which store package is installed, else Google Play. Once a call
 * has completed, later calls return at once.
 */
package com.peltenor.service.prefs;

import android.content.Context;
import android.util.Log;

public class StoreConfig {
    /**
     * Equals READ_PERMISSIONS followed by PUBLISH_PERMISSIONS.
     */
    public final static String[] ALL_PERMISSIONS = { "email", "user_status", "read_friendlists", "user_about_me", "user_birthday", "publish_actions" };
    public final static String[] READ_PERMISSIONS = { "email", "user_status", "read_friendlists", "user_about_me", "user_birthday" };
    public final static String[] PUBLISH_PERMISSIONS = { "publish_actions" };

    public final static String[] API_URLS =
            { "https://api.service.example/0/", "https://api.service.example/0/appcurl/" };

    public static boolean googleApiAvailable = true;

    public static Market store = Market.GooglePlay;

    private static boolean initialized = false;
    /**
     * The class object, which is also the monitor used by any static synchronized method of this
     * class.
     */
    private final static Object LOCK = StoreConfig.class;

    public static void initialize(Context context) {
        synchronized (LOCK) {
            if (initialized)
                return;
            googleApiAvailable = true;
            store = Market.GooglePlay;
        }
        try {
            com.google.android.gcm.GCMRegistrar.checkDevice(context);
            com.google.android.gcm.GCMRegistrar.checkManifest(context);
        } catch (Exception ex) {
            synchronized (LOCK) {
                googleApiAvailable = false;
            }
            Log.d(StoreConfig.class.getSimpleName(), "Google API is not available: " + ex);
        }

        if (googleApiAvailable) {
            store = Market.GooglePlay;
        } else if (Market.isPackageInstalled(context, "com.bn.nook.shop")) {
            store = Market.Nook;
        } else if (Market.isPackageInstalled(context, "com.amazon.venezia")) {
            store = Market.Amazon;
        } else {
            store = Market.GooglePlay;
        }

        synchronized (LOCK) {
            initialized = true;
        }
    }

}
