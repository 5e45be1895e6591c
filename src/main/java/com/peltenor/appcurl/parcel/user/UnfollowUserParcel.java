/*
 * Unfollows a user with a DELETE to follow/<userId>, the same path FollowUserParcel posts to. It
 * keeps the id as the user tag and reports both the follower and following list requests as
 * affected parcels.
 */
package com.peltenor.appcurl.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class UnfollowUserParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = UnfollowUserParcel.class.getSimpleName();

    public UnfollowUserParcel() {
        super();
    }

    public UnfollowUserParcel(String appName, String followedUserId) {
        super(appName, Type.Delete, ParamsType.Get, ResponseType.JSON);
        
        setUserTag(followedUserId);
        
        setOperation("follow/" + followedUserId);
    }
    
    @Override
    protected String computeAffectedParcels() {
        
        String ret = super.computeAffectedParcels();
        
        // An empty base list yields just the two names; otherwise they follow the base list after
        // a comma.
        if(TextUtils.isEmpty(ret)) {
            ret = "";
        } else {
            ret += ",";
        }
        
        return ret + "GetUserFollowersListParcel,GetUserFollowingListParcel";
    }
}
