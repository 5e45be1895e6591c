/*
 * Builds a POST whose body is the given JSON object, sent to the current user's social settings.
 * The override appends GetPrivacySettingsParcel to the base class's affected-parcel list, naming
 * the parcel that reads these settings.
 */
package com.peltenor.service.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONObject;

public class SetPrivacySettingsParcel extends RequestParcel {
    //-- .ctor
    public SetPrivacySettingsParcel() {
    }

    public SetPrivacySettingsParcel(String application, JSONObject jsonParameters) {
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        setOperation("users/me/social");
        this.jsonParameters = jsonParameters;
    }

    /**
     * Returns the comma-separated names of the affected parcels
     */
    @Override
    protected String computeAffectedParcels() {
        String affectedParcels = super.computeAffectedParcels();

        // A comma is added only when the base list is non-empty: null or "" yields
        // "GetPrivacySettingsParcel", while "A" yields "A,GetPrivacySettingsParcel".
        affectedParcels = (TextUtils.isEmpty(affectedParcels) ? "" : affectedParcels + ",");
        affectedParcels += "GetPrivacySettingsParcel";

        return affectedParcels;
    }
}
