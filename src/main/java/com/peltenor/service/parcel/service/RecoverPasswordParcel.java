package com.peltenor.service.parcel.service;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class RecoverPasswordParcel extends RequestParcel {

    /**
     * Instantiates a new recover password parcel.
     */
    public RecoverPasswordParcel() {
        super();
    }

    /**
     * Instantiates a new recover password parcel.
     *
     * @param application the application
     * @param email the email
     */
    public RecoverPasswordParcel(String application, String email) {
        // Asks for recovery by email only; the reply is read as plain text, not JSON.
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.PlainText);

        setOperation("password/recover");
        addParameter("email", email);
    }

    /**
     * Instantiates a new recover password parcel.
     *
     * @param application the application
     * @param userTag     the user tag
     * @param token       the token
     * @param password    the password
     */
    public RecoverPasswordParcel(String application, String userTag, String token, String password) {
        // Same operation as the email form, but this one carries the token and new password under
        // the given user tag and expects a JSON reply.
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        setUserTag(userTag);
        setOperation("password/recover");
        addParameter("token", token);
        addParameter("password", password);
    }
}
