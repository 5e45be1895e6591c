package com.peltenor.service.parcel.app;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONObject;

/**
 * Base class for application specific request parcels.
 * 
 */
public class ApplicationBaseParcel extends RequestParcel {

	/**
	 * Creates an empty parcel.
	 */
	public ApplicationBaseParcel() {
	}

	/**
	 * Builds a RequestParcel instance.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param type
	 *            Type of the operation (e.g. Get, Post, Put, Delete).
	 * @param profileId
	 *            ID of the selected profile.
	 * @param operationName
	 *            Unique operation name.
	 * @param jsonParameters
	 *            Json object containing the operation parameters.
	 */
	public ApplicationBaseParcel(final String application, final Type type,
			final String profileId, final String operationName,
			final JSONObject jsonParameters) {
		super(application, type, ParamsType.PostJSONBody, ResponseType.JSON);
		// Builds the path as dm/<profileId>/<operationName>, e.g. profile "7" and "privacy" give
		// "dm/7/privacy".
		setOperation("dm/" + profileId + "/" + operationName);

		// Null parameters are allowed and leave the JSON parameters unset. Get requests pass null.
		if (jsonParameters != null) {
			setJSONParameters(jsonParameters);
		}

	}

}
