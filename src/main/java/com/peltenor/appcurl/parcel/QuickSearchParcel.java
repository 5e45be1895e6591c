/*
 * Sends a GET request for quick-search suggestions to appcurl/qs. Once the request succeeds, the
 * JSON reply is stored in QuickSearchCache under the hint it was made for.
 */
package com.peltenor.appcurl.parcel;

import android.text.TextUtils;

import com.peltenor.appcurl.database.QuickSearchCache;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

public class QuickSearchParcel extends RequestParcel {

	public QuickSearchParcel() {
	}
	
	public QuickSearchParcel(String appName, String hint, int size, String platforms) {
		super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
		setOperation("appcurl/qs");
		
		addParameter("q", hint);
		if (!TextUtils.isEmpty(platforms)) {
			addParameter("platforms", platforms);
		}
		if (size > 0) {
			addParameter("size", Integer.toString(size));
		}
		// The hint is kept as the user tag so that deliverResult can key the cached suggestions by
		// the query that produced them; deliverResult throws IllegalArgumentException unless the
		// request succeeded.
		setUserTag(hint);
	}

    public void deliverResult(QuickSearchCache cache) {
    	if (!ResultCode.Success.equals(getResultCode())) {
    		throw new IllegalArgumentException("resultCode");
    	}
    	
    	cache.cacheSearchSuggestions(getUserTag(), getReponseJSON(), null);
    }
}
