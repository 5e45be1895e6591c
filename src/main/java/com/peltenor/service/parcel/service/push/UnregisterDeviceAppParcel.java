/*
 * Builds a DELETE on "notifications/<deviceId>/application/<appId>", the same path
 * RegisterDeviceAppParcel posts to, with query-style parameters, a JSON reply and no parameters of
 * its own.
 */
package com.peltenor.service.parcel.service.push;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class UnregisterDeviceAppParcel extends RequestParcel {

	public UnregisterDeviceAppParcel() {
		super();
	}
	
	public UnregisterDeviceAppParcel(String deviceId, String appId) {
		super("com.peltenor.service", Type.Delete, ParamsType.Get, ResponseType.JSON);
		
		setOperation("notifications/" + deviceId + "/application/" +appId);
	}
}
