/*
 * Builds a plain GET request for the path app/{id}/full that expects a JSON response and adds no
 * query parameters of its own.
 */
package com.peltenor.appcurl.parcel.app;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetAppFullDetailsParcel extends RequestParcel {

	public GetAppFullDetailsParcel() {
	}
	
	public GetAppFullDetailsParcel(String appName, String id) {
		super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
		setOperation("app/" + id + "/full");
	}
}
