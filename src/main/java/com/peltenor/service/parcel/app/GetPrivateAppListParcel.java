package com.peltenor.service.parcel.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installed private application list parcel.
 * 
 */
public final class GetPrivateAppListParcel extends GetApplicationListParcel {

	/**
	 * Log output tag.
	 */
	private final static String logTag = GetPrivateAppListParcel.class
			.getSimpleName();

	/**
	 * Creates an empty parcel.
	 */
	public GetPrivateAppListParcel() {
	}

	/**
	 * Builds a GetPrivateAppListParcel object.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param profileId
	 *            Profile Id.
	 */
	public GetPrivateAppListParcel(final String application,
			final String profileId) {
		super(application, profileId);
	}

	/**
	 * Wraps the hidden applications of the response into a result object.
	 * 
	 * @return List of applications.
	 */
	@Override
	public JSONObject getReponseJSON() {
		// When the response has hiddenApps, that array is rewrapped as {"result": [...]} and
		// stored in responseJSON. Without the key, or if hiddenApps is not an array, the original
		// object is returned unchanged.
		JSONObject jsonObject = super.getReponseJSON();

		if (jsonObject != null) {
			try {

				if (jsonObject.has("hiddenApps")) {
					JSONArray publicApps = jsonObject.getJSONArray("hiddenApps");

					responseJSON = new JSONObject();
					responseJSON.put("result", publicApps);

					jsonObject = responseJSON;

				}

			} catch (Exception e) {
				Log.d(logTag, "getReponseJSON", e);
			}
		}

		return jsonObject;
	}
}
