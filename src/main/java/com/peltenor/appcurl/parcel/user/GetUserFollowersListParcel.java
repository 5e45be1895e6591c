/*
 * Requests the followers of a user with a GET to users/<id>/followers, falling back to
 * users/me/followers when the id is null or empty. The given id, even when empty, is still stored
 * as the user tag, and the response is JSON.
 */
package com.peltenor.appcurl.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetUserFollowersListParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUserFollowersListParcel.class.getSimpleName();

    public GetUserFollowersListParcel() {
        super();
    }

    public GetUserFollowersListParcel(String appName, String followeeUserId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
        
        this.setUserTag(followeeUserId);
        
        if(!TextUtils.isEmpty(followeeUserId)) {
            setOperation("users/" + followeeUserId + "/followers");
        }
        else {
            setOperation("users/me/followers");
        }
    }
}
