/*
 * Feed request for app/{appId}/feeds, or for app/feeds when appId is empty. It adds older only
 * when that value is above 0 and reads each entry's id field as its sort value.
 */
package com.peltenor.appcurl.parcel.app;

import android.text.TextUtils;

public class GetAppGeneralFeedsParcel extends GetAppFeedsParcel {

	private static final String TAG = GetAppGeneralFeedsParcel.class.getSimpleName();
	
	public GetAppGeneralFeedsParcel() {
	}
	
	public GetAppGeneralFeedsParcel(String appName, String appId, int size, long older, String byUserId) {
		super(appName, appId, size, byUserId);

		if (!TextUtils.isEmpty(appId)) {
			setOperation("app/" + appId + "/feeds");
		} else {
			setOperation("app/feeds");
		}
		
		if (older > 0) {
			addParameter("older", Long.toString(older));
		}
		
		setSortField("id");
	}

}
