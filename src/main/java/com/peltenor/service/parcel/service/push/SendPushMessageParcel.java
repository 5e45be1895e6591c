/*
 * Builds a POST to "notifications/<userTag>/sendmessage" carrying a command, its data, a
 * time-to-live and a send time as JSON body parameters, and adds an appId only when one is given.
 */
package com.peltenor.service.parcel.service.push;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.util.Date;

public class SendPushMessageParcel extends RequestParcel {

	public SendPushMessageParcel() {
		super();
	}
	
	public SendPushMessageParcel(String userTag, String appId, String command, String data,
			long ttl, Date sendTime) {
		super("com.peltenor.service", Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		
		setOperation("notifications/" + userTag + "/sendmessage");
		
		if (!TextUtils.isEmpty(appId)) {
			addParameter("appId", appId);
		}
		addParameter("command", command);
		addParameter("ttl", Long.toString(ttl));
		addParameter("data", data);
		// The send time goes out as epoch milliseconds; a null Date means now, taken from
		// System.currentTimeMillis() when the parcel is built.
		addParameter("sendTime", Long.toString(sendTime != null ? sendTime.getTime() : System.currentTimeMillis()));
	}
}
