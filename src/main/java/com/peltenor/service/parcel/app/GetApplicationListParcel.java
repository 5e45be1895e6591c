package com.peltenor.service.parcel.app;

import com.peltenor.service.parcel.RequestParcel.Type;

/**
 * Application list parcel.
 * 
 */
public class GetApplicationListParcel extends ApplicationBaseParcel {

	/**
	 * Creates an empty parcel.
	 */
	public GetApplicationListParcel() {
	}

	/**
	 * Builds a GetApplicationListParcel object.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param profileId
	 *            The corresponding profile id.
	 */
	public GetApplicationListParcel(final String application,
			final String profileId) {
		// A Get with no parameters. Only the profile id in the path selects the list.
		super(application, Type.Get, profileId, "applications", null);

	}

}
