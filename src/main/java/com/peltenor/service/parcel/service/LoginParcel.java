/*
 * Builds the POST "auth" request that logs an AuthSession in, either with an email or username
 * plus a password, or with an external access token, sending the parameters as a JSON body and
 * expecting JSON back. The constructor checks the session before adding any parameter. The
 * server's answer later comes through setResultCode, which rewrites some errors into
 * login-specific ones and uses the stored accessToken parameter to tell token logins apart.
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

public class LoginParcel extends RequestParcel {

    public LoginParcel() {
        super();
    }

    public LoginParcel(String application, AuthSession authSession) {
        super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        // A token on its own passes this check, so a token login may carry neither an email nor a
        // username.
        if (TextUtils.isEmpty(authSession.getEmail()) && TextUtils.isEmpty(authSession.getLogin())
                && TextUtils.isEmpty(authSession.getExtToken()))
            throw new IllegalArgumentException("Email and Login are empty");

        // A password is required only when there is no external token.
        if (TextUtils.isEmpty(authSession.getPassword()) && TextUtils.isEmpty(authSession.getExtToken()))
            throw new IllegalArgumentException("Password");

        setPriority(Priority.High);

        setOperation("auth");
        // 0: plain login, 2: Google token, anything else: Facebook token
        switch (authSession.getExtTokenType()) {
            case 0:
                addParameter("method", "login");
                break;
            case 2:
                addParameter("method", "google");
                addParameter("accessToken", authSession.getExtToken());
                break;
            default:
                addParameter("method", "facebook");
                addParameter("accessToken", authSession.getExtToken());
                break;
        }

        if (!TextUtils.isEmpty(authSession.getEmail()))
            addParameter("email", authSession.getEmail());

        if (!TextUtils.isEmpty(authSession.getLogin()))
            addParameter("username", authSession.getLogin());

        if (!TextUtils.isEmpty(authSession.getPassword()))
            addParameter("password", authSession.getPassword());

        addParameter("rememberMe", "1");
    }

    @Override
    public void setResultCode(ResultCode resultCode, PeltenorCloudError errorCode) {
        this.resultCode = resultCode;

        // FileConflict becomes LoginConflict. NotFound becomes FbEnterEmailAndPassword only if an
        // accessToken parameter was added, which the switch above does for every token type except
        // 0. All other errors pass through unchanged.
        if (PeltenorCloudError.FileConflict.equals(errorCode))
            this.errorCode = PeltenorCloudError.LoginConflict;
        else if (PeltenorCloudError.NotFound.equals(errorCode) &&
                !TextUtils.isEmpty(getParameter("accessToken")))
            this.errorCode = PeltenorCloudError.FbEnterEmailAndPassword;
        else
            this.errorCode = errorCode;
    }
}
