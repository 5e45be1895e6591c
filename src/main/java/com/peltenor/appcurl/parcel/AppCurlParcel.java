/*
 * Common base for parcels aimed at the Appcurl domain. The two-argument constructor fixes
 * GET-style parameters and a JSON response, and it sets the request to be rejected when there is
 * no connection.
 */
package com.peltenor.appcurl.parcel;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.DomainType;
import com.peltenor.service.parcel.RequestParcel.NoConnectionReaction;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public abstract class AppCurlParcel extends RequestParcel {

	public AppCurlParcel() {
	}
	
	public AppCurlParcel(String appName, Type type) {
		super(appName, type, ParamsType.Get, ResponseType.JSON);
		setDomainType(DomainType.Appcurl);
		setNoConnectionReaction(NoConnectionReaction.Reject);
	}
	
}
