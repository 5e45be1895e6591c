/*
 * Fetches the comments of any entity by a GET to entityType/entityId/comments with a JSON
 * response. Once the request has succeeded, parseComments copies each object of the response's
 * result array into a list the caller supplies.
 */
package com.peltenor.appcurl.parcel.app;

import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEntityCommentsParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetEntityCommentsParcel.class.getSimpleName();

    public GetEntityCommentsParcel() {
        super();
    }

    public GetEntityCommentsParcel(String appName, String entityType, String entityId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
 
        setOperation(entityType + "/" + entityId + "/comments");
    }
    
    /**
     * Appends to the given list and does not clear it first; throws IllegalArgumentException
     * unless the result code is Success, so call it only after a successful request.
     */
    public void parseComments(ArrayList<JSONObject> comments) throws JSONException {
        
        if(!ResultCode.Success.equals(getResultCode())) {
            throw new IllegalArgumentException("resultCode");
        }

        final JSONObject jsonResponse = getReponseJSON(); 
        // A response without a result key leaves the list unchanged.
        if(jsonResponse.has("result")) {
            try {
                JSONArray commentArray = jsonResponse.getJSONArray("result");
                
                for(int i=0 ; i < commentArray.length() ; i ++) {
                    comments.add(commentArray.getJSONObject(i));
                }
            } catch (Exception jEx) {
                Log.d(LOG_TAG, "handle", jEx);
                throw jEx;
            }
        }
    }
}
