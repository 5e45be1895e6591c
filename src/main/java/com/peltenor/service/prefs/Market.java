package com.peltenor.service.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.peltenor.service.DrawableIds;
import com.peltenor.service.StringIds;

/**
 * The stores an app is sold in. Search filters send the ordinal ("stores"); the device registration
 * and the server's app objects use the code ("store"), which is fixed here and so does not move with
 * the order of the constants.
 */
public enum Market {
    Default(0, StringIds.market_default, 0),
    iTunes(1, StringIds.market_itunes, DrawableIds.market_itunes),
    GooglePlay(2, StringIds.market_google_play, DrawableIds.market_google_play),
    Amazon(3, StringIds.market_amazon, DrawableIds.market_amazon),
    Nook(4, StringIds.market_nook, DrawableIds.market_nook);

    private final int code;
    private final int label;
    private final int iconRes;

    private Market(int code, int label, int iconRes) {
        this.code = code;
        this.label = label;
        this.iconRes = iconRes;
    }

    public int getCode() {
        return code;
    }

    /**
     * The store's name, a string resource id.
     */
    public int getLabel() {
        return label;
    }

    /**
     * The store's badge, a drawable resource id; 0 for Default.
     */
    public int getIconRes() {
        return iconRes;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The store with the given code; Default when the code is unknown.
     */
    public static Market fromStore(DevicePlatform platform, int store) {
        for (Market market : values()) {
            if (market.code == store) {
                return market;
            }
        }
        return Default;
    }

    /**
     * The store a store link leads to; Default for an empty or unknown link.
     */
    public static Market fromNativeUrl(DevicePlatform platform, String nativeUrl) {
        String url = TextUtils.isEmpty(nativeUrl) ? "" : nativeUrl.toLowerCase();
        if (url.contains("itunes.apple.com")) {
            return iTunes;
        } else if (url.startsWith("market:") || url.contains("play.google.com")) {
            return GooglePlay;
        } else if (url.startsWith("amzn:") || url.contains("amazon.")) {
            return Amazon;
        } else if (url.contains("barnesandnoble.com")) {
            return Nook;
        }
        return Default;
    }

    /**
     * A VIEW intent opening the app's page in its store: built from the store app id for Google
     * Play and Amazon, otherwise the store link itself. Null when there is neither.
     */
    public static Intent createInstallIntent(Context context, String storeAppId, int store, String nativeUrl) {
        Uri uri = null;
        if (!TextUtils.isEmpty(storeAppId) && GooglePlay.code == store) {
            uri = Uri.parse("market://details?id=" + storeAppId);
        } else if (!TextUtils.isEmpty(storeAppId) && Amazon.code == store) {
            uri = Uri.parse("amzn://apps/android?p=" + storeAppId);
        } else if (!TextUtils.isEmpty(nativeUrl)) {
            uri = Uri.parse(nativeUrl);
        }
        return uri == null ? null : new Intent(Intent.ACTION_VIEW, uri);
    }
}
