/*
 * Builds a POST to app/{id}/ask whose JSON body holds the question's title and text.
 */
package com.peltenor.appcurl.parcel.app;

import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class AskAppQuestionParcel extends RequestParcel {

	private static final String TAG = AskAppQuestionParcel.class.getSimpleName();
	
	public AskAppQuestionParcel() {
	}
	
	public AskAppQuestionParcel(String appName, String id, String title, String text) {
		super(appName, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		setOperation("app/" + id + "/ask");
		
		JSONObject json = new JSONObject();
		// A JSONException while building the body is only logged. The parcel is then left without
		// JSON parameters instead of the constructor failing, and the request is still built with
		// its operation set.
		try {
			json.put("title", title);
			json.put("text", text);
			setJSONParameters(json);
		} catch (JSONException e) {
			Log.d(TAG, "Add body", e);
		}
	}
}
