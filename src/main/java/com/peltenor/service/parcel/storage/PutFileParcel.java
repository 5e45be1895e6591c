/*
 * Builds a PUT upload of a local file to an encoded remote path with the given content type. A
 * parent revision, when present, becomes the parent_rev parameter, and only then can a positive
 * start position mark the upload as a resume.
 */
package com.peltenor.service.parcel.storage;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.net.URLEncoder;

/**
 * Uploads a local file to the given remote path.
 */
public class PutFileParcel extends FileParcel {
    //-- .ctor
    public PutFileParcel() {
        super();
    }

    public PutFileParcel(String application, String contentType, String fromLocalFilePath, String toRemoteFilePath, String parentRevision, long startPosition) {
        super(application, Type.Put, ParamsType.Get, ResponseType.JSON);

        try {
            setOperation("files/" + URLEncoder.encode(toRemoteFilePath, "UTF-8"));
            this.contentType = contentType;
            this.localFilePath = fromLocalFilePath;
            this.remoteFilePath = toRemoteFilePath;

            // With a null or empty revision the start position is never assigned, so an offset is
            // dropped: ("", 500) adds no parameters.
            if (! TextUtils.isEmpty(parentRevision)) {
                addParameter("parent_rev", parentRevision);
                // The offset is stored even when not positive: 0 stores 0 without resume, while
                // 500 stores 500 and adds resume=true.
                if ((this.startPosition = startPosition) > 0) {
                    addParameter("resume", "true");
                }
            }
        } catch (Exception ex) {
            Log.d("RequestParcel", "PutFileParcel", ex);
        }
    }
}
