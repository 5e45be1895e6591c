/*
 * Builds a DELETE on "notifications/<deviceId>" for the application "com.peltenor.service" with no
 * parameters; the device id is concatenated into the path exactly as given.
 */
package com.peltenor.service.parcel.service.push;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class UnregisterDevicePushParcel extends RequestParcel {

	public UnregisterDevicePushParcel() {
		super();
	}
	
	public UnregisterDevicePushParcel(String deviceId) {
		super("com.peltenor.service", Type.Delete, ParamsType.Get, ResponseType.JSON);
		
		setOperation("notifications/" + deviceId);
	}
}
