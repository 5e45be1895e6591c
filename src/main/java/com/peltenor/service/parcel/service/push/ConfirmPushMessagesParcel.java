/*
 * Builds a DELETE on "notifications/<deviceId>/messages/<transactionId>" for the fixed application
 * "com.peltenor.service"; both ids go straight into the path, so a null becomes the text "null".
 */
package com.peltenor.service.parcel.service.push;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class ConfirmPushMessagesParcel extends RequestParcel {

	public ConfirmPushMessagesParcel() {
		super();
	}
	
	public ConfirmPushMessagesParcel(String deviceId, String transactionId) {
		super("com.peltenor.service", Type.Delete, ParamsType.Get, ResponseType.JSON);
		
		setOperation("notifications/" + deviceId + "/messages/" + transactionId);
	}
}
