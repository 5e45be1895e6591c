/*
 * Requests the apps of one user with a GET to users/<userId>/apps, returning JSON, and keeps the
 * user id as the user tag. The id is placed in the path as it is, with no fallback for an empty
 * one.
 */
package com.peltenor.appcurl.parcel.user;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetUserAppListParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUserAppListParcel.class.getSimpleName();

    public GetUserAppListParcel() {
        super();
    }

    public GetUserAppListParcel(String appName, String userId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
 
        setUserTag(userId);
        
        setOperation("users/" + userId + "/apps");
    }
}
