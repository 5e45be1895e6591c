/*
 * Builds a POST of a JSON body to a user's profile, "users/<id>" for a non-empty id and "users/me"
 * otherwise. The override appends GetUserProfileParcel to the affected-parcel list from the base
 * class.
 */
package com.peltenor.service.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONObject;

public class SetUserProfileParcel extends RequestParcel {
    //-- .ctor
    public SetUserProfileParcel() {
        super();
    }

    public SetUserProfileParcel(String application, String userId, JSONObject jsonParameters) {
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        // The tag is set before the branch, so a null id gives a null tag while the operation
        // still falls back to "users/me".
        setUserTag(userId);

        // The id is placed in the path as given, with no URL encoding.
        if (! TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId);
        } else {
            setOperation("users/me");
        }

        this.jsonParameters = jsonParameters;
    }

    /**
     * Returns the comma-separated names of the affected parcels
     */
    @Override
    protected String computeAffectedParcels() {
        String affectedParcels = super.computeAffectedParcels();

        // Base "X" gives "X,GetUserProfileParcel"; a null or empty base gives
        // "GetUserProfileParcel" alone.
        affectedParcels = (TextUtils.isEmpty(affectedParcels) ? "" : affectedParcels + ",");
        affectedParcels += "GetUserProfileParcel";

        return affectedParcels;
    }
}
