/*
 * Builds a parameterless GET for the current user's social settings, answered as JSON;
 * SetPrivacySettingsParcel posts to this same operation and lists this class among the parcels it
 * affects.
 */
package com.peltenor.service.parcel.user;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

/**
 * This action returns social-sharing privacy settings of the current user.
 */
public class GetPrivacySettingsParcel extends RequestParcel {
    //-- .ctor
    public GetPrivacySettingsParcel() {
        super();
    }

    public GetPrivacySettingsParcel(String application) {
        super(application, Type.Get, ParamsType.Get, ResponseType.JSON);
        setOperation("users/me/social");
    }
}
