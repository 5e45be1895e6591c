/*
 * Requests the users a given user follows with a GET to users/<id>/following, falling back to
 * users/me/following when the id is null or empty. The given id, even when empty, is still stored
 * as the user tag, and the response is JSON.
 */
package com.peltenor.appcurl.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetUserFollowingListParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUserFollowingListParcel.class.getSimpleName();
    
    public GetUserFollowingListParcel() {
        super();
    }

    public GetUserFollowingListParcel(String appName, String followerUserId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);

        this.setUserTag(followerUserId);
        
        if(!TextUtils.isEmpty(followerUserId)) {
            setOperation("users/" + followerUserId + "/following");
        }
        else {
            setOperation("users/me/following");
        }
    }
}
