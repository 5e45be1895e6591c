/*
 * Builds a request that deletes a remote file: the constructor fixes the DELETE verb, query-string
 * parameters and a JSON response, then aims the operation at the encoded path and attaches the
 * parent revision.
 */
package com.peltenor.service.parcel.storage;

import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.net.URLEncoder;

/**
 * Used to remove a file on the server.
 */
public class DeleteFileParcel extends RequestParcel {
    //-- .ctor
    public DeleteFileParcel(){
        super();
    }

    //-- .ctor
    public DeleteFileParcel(String application, String toPath, String toParentRev){
        super(application, Type.Delete, ParamsType.Get, ResponseType.JSON);   // DELETE METHOD

        try {
            // Encoding the whole path also escapes its slashes, so "a/b.txt" becomes
            // "files/a%2Fb.txt"; if encoding throws, neither the operation nor parent_rev is set.
            setOperation("files/" + URLEncoder.encode(toPath, "UTF-8"));
            addParameter("parent_rev", toParentRev);
        }catch(Exception ex){
            Log.d("RequestParcel", "DeleteFileParcel", ex);
        }
    }
}
