/*
 * Requests the users of one app with a GET to app/<appId>/users with a JSON response, and reports
 * no authentication need.
 */
package com.peltenor.appcurl.parcel.user;

import com.peltenor.service.AuthLevel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetUsersWhoUseAppParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUsersWhoUseAppParcel.class.getSimpleName();

    public GetUsersWhoUseAppParcel() {
        super();
    }

    public GetUsersWhoUseAppParcel(String appName, String appId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
        
        // The tag holds the app id, readable through getUserTag.
        setUserTag(appId);
        
        setOperation("app/" + appId + "/users");
    }
    
    @Override
    public AuthLevel getAuthLevel() {
        // Always reports AuthLevel.None.
        return AuthLevel.None;
    }
}
