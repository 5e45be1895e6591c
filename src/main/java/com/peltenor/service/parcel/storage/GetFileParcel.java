/*
 * Downloads a remote server path into a local file with a GET request. The operation carries the
 * encoded path while the remote path field keeps it raw.
 */
package com.peltenor.service.parcel.storage;

import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.net.URLEncoder;

/**
 * Downloads a file from the given remote path to a local file.
 */
public class GetFileParcel extends FileParcel {
    //-- .ctor
    public GetFileParcel() {
        super();
    }

    public GetFileParcel(String application, String toLocalFilePath, String fromRemotePath) {
        super(application, Type.Get, ParamsType.Get, ResponseType.JSON);

        try {
            // Both file paths are assigned after this call, so an encoding failure leaves them
            // unset along with the operation.
            setOperation("files/" + URLEncoder.encode(fromRemotePath, "UTF-8"));
            this.localFilePath = toLocalFilePath;
            this.remoteFilePath = fromRemotePath;
        } catch (Exception e) {
            Log.d("RequestParcel", "GetFileParcel", e);
        }
    }
}
