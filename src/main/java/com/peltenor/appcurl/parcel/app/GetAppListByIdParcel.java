/*
 * Fetches details for a list of app ids by sending a POST to apps with an ids JSON array. The
 * array is built either from a cursor's app_id column or from a given JSON array trimmed to 99
 * entries. addNewItems merges the reply into a caller's list while skipping ids already there, and
 * sendRequestInPortions splits a long id array into several such requests sent through the
 * activity.
 */
package com.peltenor.appcurl.parcel.app;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.service.AuthLevel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAppListByIdParcel extends RequestParcel {
	
	public GetAppListByIdParcel() {
	}
	
	/**
	 * Takes the "app_id" column of the cursor rows, at most 100 of them.
	 */
	public GetAppListByIdParcel(String appName, Cursor storageCursor, 
			boolean withLikes, boolean withReview) throws JSONException {
		super(appName, Type.Post, ParamsType.Get, ResponseType.JSON);
		setOperation("apps");
		
		JSONObject result = new JSONObject();
		JSONArray ids = new JSONArray();

		// The do-while takes the first row before it tests anything, and it stops once 100 ids are
		// taken (i reaches 100) or the rows run out. A null or empty cursor leaves ids empty.
		if (storageCursor != null && storageCursor.moveToFirst()) {
			int i = 0;
			do {
				ids.put(storageCursor.getString(storageCursor.getColumnIndex("app_id")));
				i++;
			} while (storageCursor.moveToNext() && i <= 99);
		}
		
		result.put("ids", ids);
		
		if (withLikes) {
			addParameter("withLikes", "true");
		}
		if (withReview) {
			addParameter("withReview", "true");
		}
		
		setJSONParameters(result);
	}
	
	/**
	 * CAUTION!! You have to send maximum 99 ids per request. More than 99 would be trimmed.
	 */
	public GetAppListByIdParcel(String appName, JSONArray appIds, boolean withLikes) throws JSONException {
		super(appName, Type.Post, ParamsType.Get, ResponseType.JSON);
		setOperation("apps");
		
		JSONObject result = new JSONObject();

		// A longer array is copied through getInt, so its entries must be integers; for example,
		// 150 ids yield the first 99.
		if (appIds.length() > 99) {
			JSONArray idList = new JSONArray();
			// we need to trim ids to 99 length
			for (int i = 0; i < appIds.length() && i < 99; i++) {
				idList.put(appIds.getInt(i));
			}
			                         		
			result.put("ids", idList);
		} else {
			result.put("ids", appIds);
		}
		
		if (withLikes) {
			addParameter("withLikes", "true");
		}
		
		setJSONParameters(result);
	}
	
	/**
	 * Adds each result object whose id AppUtils.containsJsonValue does not find in allItems.
	 * Always returns 0, not the number added. Throws IllegalArgumentException unless the request
	 * succeeded.
	 */
	public int addNewItems(ArrayList allItems)
			throws JSONException {
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}
		
		if (getReponseJSON().has("result")) {
			try {
				JSONArray result = getReponseJSON().getJSONArray("result");
				for (int i = 0; i < result.length(); i++) {
					JSONObject current = result.getJSONObject(i);
					if (!AppUtils.containsJsonValue(allItems, "id", 
							current.getString("id"))) {
						allItems.add(current);
					}
				}
			} catch (Exception e) {
				Log.d("RequestParcel", "handle", e);
				throw e;
			}
		}
		return 0;
	}
	
	/**
	 * Fewer than 99 ids go out in a single request; otherwise the ids are sent in portions of up
	 * to 99. For example, 250 ids give portions of 99, 99 and 52. A new portion starts only while
	 * fewer than 1000 ids have been taken, so 1500 ids send 11 full portions covering the first
	 * 1089. Each parcel gets userTag when it is non-empty, and any exception is only logged.
	 */
	public static void sendRequestInPortions(PeltenorBaseActivity parent, 
			JSONArray appIds, String userTag) {
		Log.d("RequestParcel", "sendRequestInPortions: " + appIds.toString());
		try {
			int maxAppsPerRequestSupported = 99;
			int maxAppsToProcess = 1000;
			
			if (appIds.length() < maxAppsPerRequestSupported) {
				GetAppListByIdParcel parcel = new GetAppListByIdParcel(
						parent.getPeltenorApplicationName(), appIds, true);
				if (!TextUtils.isEmpty(userTag)) {
					parcel.setUserTag(userTag);
				}
				parent.sendRequestToServer(parcel, null);
				
			} else {
				// we need to send portion requests
				int maxAppsToRequest = maxAppsToProcess; 
				if (appIds.length() < maxAppsToProcess) {
					maxAppsToRequest = appIds.length();
				}
				for (int i = 0; i < maxAppsToRequest; ) {
					JSONArray portion = new JSONArray();
					for (int j = 0; j < maxAppsPerRequestSupported && i < appIds.length(); j++, i++) {
						portion.put(appIds.getInt(i));
					}
					if (portion.length() > 0) {
						GetAppListByIdParcel parcel = new GetAppListByIdParcel(
								parent.getPeltenorApplicationName(), portion, true);
						if (!TextUtils.isEmpty(userTag)) {
							parcel.setUserTag(userTag);
						}
						parent.sendRequestToServer(parcel, null);
					}
				}
				
			}
			
		} catch (Exception e) {
			Log.d("RequestParcel", "sendRequestInPortions", e);
		}
	}

	@Override
	public AuthLevel getAuthLevel() {
		return AuthLevel.None;
	}
}
