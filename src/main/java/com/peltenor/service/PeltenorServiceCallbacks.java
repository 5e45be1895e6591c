/*
 * Service events a listener receives; onServerReponse reports whether it handled the response,
 * which dispatchToFragments combines.
 */
package com.peltenor.service;

import com.peltenor.service.parcel.RequestParcel;

import java.util.Date;

public interface PeltenorServiceCallbacks
{
	public void onBoundToService();

	public void onServiceStatusChanged();

	public boolean onServerReponse(RequestParcel parcel);

	public void onServerResponseError(RequestParcel parcel);

	public void onServerPush(String type, String key, String value, Date timestamp);
}
