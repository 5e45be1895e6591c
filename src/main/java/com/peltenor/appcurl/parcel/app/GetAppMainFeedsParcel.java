/*
 * Builds a request for the main feed of one app, or of all apps when no app id is given, on top of
 * the base feeds request. An olderDate parameter is added only for a positive timestamp and a
 * filter only when non-empty, and the sort field is set to date.
 */
package com.peltenor.appcurl.parcel.app;

import android.text.TextUtils;

public class GetAppMainFeedsParcel extends GetAppFeedsParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetAppMainFeedsParcel.class.getSimpleName();

    public GetAppMainFeedsParcel() {
        super();
    }

    public GetAppMainFeedsParcel(String appName, String appId, int size, long olderThan, String byUserId, String filter) {
        super(appName, appId, size, byUserId);
        
        if (!TextUtils.isEmpty(appId)) {
            setOperation("app/" + appId + "/mainfeeds");
        } else {
            setOperation("app/mainfeeds");
        }
        
        if (olderThan > 0) {
            addParameter("olderDate", Long.toString(olderThan));
        }
        
        if (!TextUtils.isEmpty(filter)) {
            addParameter("filter", filter);
        }
        
        this.sortField = "date";
    }
}
