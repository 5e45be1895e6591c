/*
 * Requests one user's profile with a GET to users/<id>, or to users/me when no id is given, and
 * picks the auth level from whichever case applies.
 */
package com.peltenor.appcurl.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.AuthLevel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetUserProfileParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUserProfileParcel.class.getSimpleName();

    public GetUserProfileParcel() {
        super();
    }

    public GetUserProfileParcel(String appName, String userId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
 
        setUserTag(userId);
        
        if(!TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId);
        } else {
            setOperation("users/me");
        }
    }
    
    @Override
    public AuthLevel getAuthLevel() {
        // Reads back the user tag set in the constructor: a given id needs AuthLevel.None, while
        // the own profile at users/me needs AuthLevel.AppAuth.
        return !TextUtils.isEmpty(getUserTag()) ? AuthLevel.None : AuthLevel.AppAuth;
    }
}
