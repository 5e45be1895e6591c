package com.peltenor.service.provider;

import android.net.Uri;

public final class PeltenorProviderContract {
    /**
     * The applications table served by AppStatisticsProvider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AppStatisticsProvider.AUTHORITY + "/applications");
}
