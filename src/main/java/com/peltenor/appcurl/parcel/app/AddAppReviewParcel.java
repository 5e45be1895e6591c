/*
 * Builds a POST to app/{id}/review whose JSON body carries the review's title, text and numeric
 * rating.
 */
package com.peltenor.appcurl.parcel.app;

import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAppReviewParcel extends RequestParcel {

	private static final String TAG = AddAppReviewParcel.class.getSimpleName();
	
	public AddAppReviewParcel() {
	}
	
	public AddAppReviewParcel(String appName, String id, String title, String text, 
									double rating) {
		super(appName, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		setOperation("app/" + id + "/review");
		
		JSONObject json = new JSONObject();
		// A NaN or infinite rating makes JSONObject.put throw. That exception is only logged and
		// setJSONParameters is skipped, so the parcel is left without a body while the constructor
		// still completes.
		try {
			json.put("title", title);
			json.put("text", text);
			json.put("rating", rating);
			setJSONParameters(json);
		} catch (JSONException e) {
			Log.d(TAG, "Add body", e);
		}
	}
}
