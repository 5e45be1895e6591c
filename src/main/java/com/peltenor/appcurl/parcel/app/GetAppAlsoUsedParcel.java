/*
 * Requests a page of apps from app/{appId}/alsoUsed, sending size and page only when each is above
 * 0. After a successful reply, every returned object is appended to a caller's list and the array
 * length is reported back.
 */
package com.peltenor.appcurl.parcel.app;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAppAlsoUsedParcel extends RequestParcel {

	private static final String TAG = GetAppAlsoUsedParcel.class.getSimpleName();
	
	public GetAppAlsoUsedParcel() {
	}
	
	public GetAppAlsoUsedParcel(String appName, String appId, int size, int page) {
		super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
		setOperation("app/" + appId + "/alsoUsed");
		
		if (size > 0) {
			addParameter("size", Integer.toString(size));
		}
		if (page > 0) {
			addParameter("page", Integer.toString(page));
		}
	}

	/**
	 * Appends every result object to items and returns the number of results in the response.
	 * Throws IllegalArgumentException unless the request succeeded. The response JSON must not be
	 * null here, since it is read without a check.
	 */
	public int addAlsoUsedItems(ArrayList items) throws JSONException {
		int newItems = 0;
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}
		
		// A response without a result key returns 0 and leaves items untouched.
		if (getReponseJSON().has("result")) {
			try {
				JSONArray result = getReponseJSON().getJSONArray("result");
				// The count is taken from the array length before the loop runs. If a later
				// element is not a JSON object, getJSONObject throws, the exception is logged and
				// rethrown, and no count is returned, although items appended before that point
				// stay in the list.
				newItems = result.length();
				ArrayList icons = new ArrayList();
				for (int i = 0; i < result.length(); i++) {
					JSONObject jsonCurrent = result.getJSONObject(i);
					if (jsonCurrent.has("icon")) {
						String icon = jsonCurrent.getString("icon");
						if (!TextUtils.isEmpty(icon)) {
							icons.add(icon);
						}
					}
					items.add(jsonCurrent);
				}
			} catch (Exception e) {
				Log.d(TAG, "handle", e);
				throw e;
			}
		}
		return newItems;
	}
}
