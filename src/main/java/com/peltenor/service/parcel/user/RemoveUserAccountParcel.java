/*
 * Builds a DELETE of the current user's account, sending the MD5 digest of the password as a
 * REST-style parameter. The constructor declares the hashing helper's checked encoding and
 * algorithm exceptions rather than catching them.
 */
package com.peltenor.service.parcel.user;

import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Deletes the account of the current user; the password is sent hashed.
 */
public class RemoveUserAccountParcel extends RequestParcel {
    //-- .ctor
    public RemoveUserAccountParcel() {
    }

    public RemoveUserAccountParcel(String application, String toPassword) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        super(application, Type.Delete, ParamsType.Rest, ResponseType.JSON);

        setOperation("users/me");
        // The digest is computed before anything is sent, so a hashing failure leaves this parcel
        // without the password parameter.
        addParameter("password", AppUtils.md5(toPassword));
    }
}
