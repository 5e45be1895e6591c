/*
 * Base for feed requests. Subclasses set the operation, while this class adds size (only when
 * above 0) and byUser (only when non-empty). After success it appends feed entries to a caller's
 * list and reports the sortField value of the last entry it kept.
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

public abstract class GetAppFeedsParcel extends RequestParcel {

	private static final String TAG = GetAppFeedsParcel.class.getSimpleName();
	
	/**
	 * Name of the field read from each entry. It defaults to date, and GetAppGeneralFeedsParcel
	 * replaces it with id.
	 */
	protected String sortField = "date";
	
	public GetAppFeedsParcel() {
	}
	
	public GetAppFeedsParcel(String appName, String appId, int size, 
			String byUserId) {
		super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
		
		if (size > 0) {
			addParameter("size", Integer.toString(size));
		}
		
		if (!TextUtils.isEmpty(byUserId)) {
			addParameter("byUser", byUserId);
		}
	}
	
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/**
	 * Entries without sortField are skipped rather than appended. The result is the value from the
	 * last kept entry in array order, or 0 when none is kept; for example, ids 50, none, 42 append
	 * two entries and return 42. Throws IllegalArgumentException unless the request succeeded.
	 */
	public long addItemsGetLastValue(ArrayList items) throws JSONException {
		long lastValue = 0;
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}

		if (getReponseJSON().has("result")) {
			try {
				JSONArray result = getReponseJSON().getJSONArray("result");
				for (int i = 0; i < result.length(); i++) {
					JSONObject jsonCurrent = result.getJSONObject(i);
					if (jsonCurrent.has(sortField)) {
						lastValue = jsonCurrent.getLong(sortField);
						items.add(jsonCurrent);
					}
				}

			} catch (Exception e) {
				Log.d(TAG, "handle", e);
				throw e;
			}
		}
		return lastValue;
	}

}
