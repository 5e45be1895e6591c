/*
 * Builds a POST to "notifications/<deviceId>/register" that sends the GCM token as "pushId" along
 * with a fixed "mobileOS" of "2", and also keeps the token as the parcel's user tag.
 */
package com.peltenor.service.parcel.service.push;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class RegisterDevicePushParcel extends RequestParcel {

	public RegisterDevicePushParcel() {
		super();
	}
	
	public RegisterDevicePushParcel(String deviceId, String GCMToken) {
		super("com.peltenor.service", Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		
		setOperation("notifications/" + deviceId + "/register");
		setUserTag(GCMToken);
		
		// A null token is sent as an empty pushId rather than left out.
		addParameter("pushId",TextUtils.isEmpty(GCMToken)?"":GCMToken);
		addParameter("mobileOS","2");
	}
}
