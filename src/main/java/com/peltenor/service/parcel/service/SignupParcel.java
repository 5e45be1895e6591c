/*
 * Builds the high-priority POST "auth" request with method "signup" from an AuthSession, sending
 * the login, email and password as a JSON body. The constructor requires all three fields and
 * rejects a session whose email equals its login, throwing IllegalArgumentException before any
 * parameter is added. setResultCode maps a FileConflict reply to LoginConflict and passes every
 * other error through unchanged.
 */
package com.peltenor.service.parcel.service;

import android.text.TextUtils;

import com.peltenor.service.account.AuthSession;
import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.Priority;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

public class SignupParcel extends RequestParcel {

    public SignupParcel() {
        super();
    }

    public SignupParcel(String application, AuthSession authSession) {
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        // The checks run in the order email, login, password, and the exception message names the
        // first field that is empty. The equality test further down relies on the email check
        // having already ruled out null.
        if (TextUtils.isEmpty(authSession.getEmail()))
            throw new IllegalArgumentException("Email");

        if (TextUtils.isEmpty(authSession.getLogin()))
            throw new IllegalArgumentException("Login");

        if (TextUtils.isEmpty(authSession.getPassword()))
            throw new IllegalArgumentException("Password");

        if (authSession.getEmail().equals(authSession.getLogin()))
            throw new IllegalArgumentException("Email equals to Login");

        setOperation("auth");
        setPriority(Priority.High);

        addParameter("method", "signup");
        addParameter("username", authSession.getLogin());
        addParameter("email", authSession.getEmail());
        addParameter("username", authSession.getLogin());
        addParameter("password", authSession.getPassword());
        addParameter("rememberMe", "1");
    }

    @Override
    public void setResultCode(ResultCode resultCode, PeltenorCloudError errorCode) {
        this.resultCode = resultCode;
        if (PeltenorCloudError.FileConflict.equals(errorCode))
            this.errorCode = PeltenorCloudError.LoginConflict;
        else
            this.errorCode = errorCode;
    }
}
