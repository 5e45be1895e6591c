package com.peltenor.service.parcel.service;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class ChangePasswordParcel extends RequestParcel {

    /**
     * Instantiates a new change password parcel.
     */
    public ChangePasswordParcel() {
        super();
    }

    /**
     * Instantiates a new change password parcel.
     *
     * @param application the application
     * @param password    the password
     * @param newPassword the new password
     */
    public ChangePasswordParcel(String application, String password, String newPassword) {
        // The current and the new password both go in the JSON body of a POST to password/change.
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        setOperation("password/change");
        addParameter("password", password);
        addParameter("newPassword", newPassword);
    }
}
