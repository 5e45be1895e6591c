/*
 * Base for requests that move file content. The full constructor passes its settings up unchanged
 * and then marks the parcel as a file transfer; the no-argument constructor does not set that
 * flag.
 */
package com.peltenor.service.parcel.storage;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

/**
 * Parcel which transfers a file.
 */
public class FileParcel extends RequestParcel {
    //-- .ctor
    public FileParcel() {
        super();
    }

    //-- .ctor
    public FileParcel(String application, Type type, ParamsType paramsType, ResponseType responseType) {
        super(application, type, paramsType, responseType);
        this.fileParcel = true;
    }
}
