package com.peltenor.service.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

/**
 * The action to retrieve data of the provided user id.
 * If null or empty, it is assumed the currently logged in user.
 */
public class GetUserProfileParcel extends RequestParcel {
    //-- .ctor
    public GetUserProfileParcel() {
        super();
    }

    public GetUserProfileParcel(String application, String userId) {
        super(application, Type.Get, ParamsType.Get, ResponseType.JSON);

        setUserTag(userId);

        if (! TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId);
        } else {
            setOperation("users/me");
        }
    }
}
