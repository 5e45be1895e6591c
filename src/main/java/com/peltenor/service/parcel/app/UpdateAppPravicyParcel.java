package com.peltenor.service.parcel.app;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcel used to update the application privacy status.
 * 
 */
public final class UpdateAppPravicyParcel extends ApplicationBaseParcel {

	/**
	 * Log output tag.
	 */
	private final static String logTag = UpdateAppPravicyParcel.class
			.getSimpleName();

	/**
	 * Creates an empty parcel.
	 */
	public UpdateAppPravicyParcel() {
	}

	/**
	 * Builds a JSONObject containing the public and hidden application lists.
	 * 
	 * @param publicApps
	 *            List of public applications.
	 * @param hiddenApps
	 *            List of hidden applications.
	 * @return JSONObject containing all required parameters.
	 * @throws JSONException
	 *             If something is wrong with the provided parameters.
	 */
	private static JSONObject buildPrivacyJson(final JSONArray publicApps,
			final JSONArray hiddenApps) throws JSONException {

		// Null or empty lists are left out entirely, so two empty lists send an empty object.
		JSONObject privacyJson = new JSONObject();
		try {

			if ((publicApps != null) && (publicApps.length() > 0)) {
				privacyJson.put("publicApps", publicApps);
			}

			if ((hiddenApps != null) && (hiddenApps.length() > 0)) {
				privacyJson.put("hiddenApps", hiddenApps);
			}

		} catch (Exception e) {
			Log.d(logTag, "cursorToJSON", e);
			// Only the logging is added here. The exception still reaches the constructor.
			throw e;
		}

		return privacyJson;
	}

	/**
	 * Builds a UpdateAppPravicyParcel instance.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param profileId
	 *            Profile Id.
	 * @param publicApps
	 *            List of public applications.
	 * @param hiddenApps
	 *            List of hidden applications.
	 * @throws JSONException
	 *             If something is wrong with the provided parameters.
	 */
	public UpdateAppPravicyParcel(final String application,
			final String profileId, final JSONArray publicApps,
			final JSONArray hiddenApps) throws JSONException {
		super(application, Type.Post, profileId, "privacy", buildPrivacyJson(
				publicApps, hiddenApps));

	}

	/**
	 * Generates the comma separated list of classes with content affected by
	 * the current parcel.
	 * 
	 * @return The comma separated string of affected classes.
	 */
	@Override
	protected String computeAffectedParcels() {
		// Appends GetPrivateAppListParcel to the parent's list. E.g. "A" from the parent becomes
		// "A,GetPrivateAppListParcel", and an empty or null value becomes just the name.
		String affectedParcels = super.computeAffectedParcels();

		if (TextUtils.isEmpty(affectedParcels)) {
			affectedParcels = "";
		} else {
			affectedParcels += ",";
		}

		// The name must equal what getParcelClassName returns and must hold no comma, since
		// ParcelCache splits this string on commas.
		affectedParcels += "GetPrivateAppListParcel";
		return affectedParcels;
	}

}
