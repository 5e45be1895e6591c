/*
 * Builds a GET request for one remote file's metadata, answered as JSON. The raw path is stored
 * before the operation is built, so it is kept even when encoding throws and the operation stays
 * unset.
 */
package com.peltenor.service.parcel.storage;

import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.net.URLEncoder;

/**
 * Gets the metadata of a conflicting file on the server.
 */
public class GetConflictFileMetadataParcel extends RequestParcel {
    //-- .ctor
    public GetConflictFileMetadataParcel() {
        super();
    }

    public GetConflictFileMetadataParcel(String application, String toPath) {
        super(application, Type.Get, ParamsType.Get, ResponseType.JSON);

        try {
            // the path serves as user tag
            setUserTag(toPath);
            // Slashes and spaces are escaped too, e.g. "docs/a b" gives "metadata/docs%2Fa+b".
            setOperation("metadata/" + URLEncoder.encode(toPath, "UTF-8"));
        } catch (Exception e) {
            Log.d("RequestParcel", "GetConflictFileMetadataParcel", e);
        }
    }
}
