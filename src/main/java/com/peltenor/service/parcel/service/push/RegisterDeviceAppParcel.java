/*
 * Builds a POST on "notifications/<deviceId>/application/<appId>" for the fixed application
 * "com.peltenor.service", with a JSON body and reply; the two ids form the whole request and no
 * body parameters are added.
 */
package com.peltenor.service.parcel.service.push;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class RegisterDeviceAppParcel extends RequestParcel {

	    public RegisterDeviceAppParcel() {
	        super();
	    }
	    
	    public RegisterDeviceAppParcel(String deviceId, String appId) {
	        super("com.peltenor.service", Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

	        setOperation("notifications/" + deviceId + "/application/" +appId);
	    }
}
