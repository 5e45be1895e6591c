/*
 * Device platforms, each with a name string, large and small icon resources, and flags for push
 * and web support.
 */
package com.peltenor.service.prefs;

import com.peltenor.service.DrawableIds;
import com.peltenor.service.StringIds;

public enum DevicePlatform {
    /**
     * Default carries icon ids of 0 and supports neither push nor web.
     */
    Default(StringIds.unknown_name, 0, 0, false, false),
    iOS(StringIds.ios_name, DrawableIds.os_ios, DrawableIds.os_ios_small, true, false),
    Android(StringIds.android_name, DrawableIds.os_android, DrawableIds.os_android_small, true, true);

    private DevicePlatform(int nameRes, int iconRes, int smallIconRes, boolean supportsPush, boolean supportsWeb) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.smallIconRes = smallIconRes;
        this.supportsPush = supportsPush;
        this.supportsWeb = supportsWeb;
    }

    private final int nameRes;
    private final int iconRes;
    private final int smallIconRes;
    private final boolean supportsPush;
    private final boolean supportsWeb;

    public int getIconRes() {
        return iconRes;
    }

    public int getSmallIconRes() {
        return smallIconRes;
    }

    public boolean isSupportsPush() {
        return supportsPush;
    }

    public boolean isSupportsWeb() {
        return supportsWeb;
    }

    public static DevicePlatform fromOrdinal(int i) {
        // Index 0 and any out-of-range value both give Default: 2 gives Android, while -1 or 3
        // give Default.
        return (i > 0 && i < values().length) ? values()[i] : Default;
    }
}
