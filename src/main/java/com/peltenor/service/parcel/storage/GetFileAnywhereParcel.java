/*
 * Builds a file download from a full URL instead of a server path. The URL is stored unencoded as
 * the operation, marked with DomainType.OperationAsURL, and also kept as the remote path beside
 * the local destination.
 */
package com.peltenor.service.parcel.storage;

import com.peltenor.service.parcel.RequestParcel.DomainType;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

/**
 * Downloads a file from the given URL.
 */
public class GetFileAnywhereParcel extends FileParcel {
    //-- .ctor
    public GetFileAnywhereParcel() {
        super();
    }

    public GetFileAnywhereParcel(String application, String toLocalFilePath, String fromRemoteUrl) {
        // Unlike the other file parcels here, the expected response type is plain text.
        super(application, Type.Get, ParamsType.Get, ResponseType.PlainText);

        setOperation(fromRemoteUrl);
        setDomainType(DomainType.OperationAsURL);

        this.localFilePath = toLocalFilePath;
        this.remoteFilePath = fromRemoteUrl;
    }
}
