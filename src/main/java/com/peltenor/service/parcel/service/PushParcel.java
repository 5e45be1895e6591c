package com.peltenor.service.parcel.service;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class PushParcel extends RequestParcel {

	/**
	 * Instantiates a new push parcel.
	 */
	public PushParcel() {
		super();
	}

	/**
	 * Instantiates a new push parcel.
	 *
	 * @param application the application
	 * @param DeviceId the device id
	 * @param Message the message
	 * @param appId the app id
	 */
	public PushParcel(String application, String DeviceId, String Message, String appId) {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		setOperation("devices/message");
		addParameter("deviceId", DeviceId);
		addParameter("message", Message);
		// A null appId defaults to "com.peltenor.service"; an empty one is sent as is.
		addParameter("appId", appId!=null?appId:"com.peltenor.service");
	}
}
