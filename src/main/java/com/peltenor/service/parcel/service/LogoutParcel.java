/*
 * Builds a DELETE logout request with query-style parameters and a plain-text reply; unlike the
 * other parcels here it sets no operation and no parameters.
 */
package com.peltenor.service.parcel.service;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class LogoutParcel extends RequestParcel {

    public LogoutParcel() {
        super();
    }

    public LogoutParcel(String application) {
        // A null or empty application falls back to "com.peltenor.service".
        super(TextUtils.isEmpty(application) ? "com.peltenor.service" : application,
                Type.Delete, ParamsType.Get, ResponseType.PlainText);
    }
}
