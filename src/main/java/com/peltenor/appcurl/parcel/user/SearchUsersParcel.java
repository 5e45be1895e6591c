/*
 * Runs a paged user search with a GET to search/user, turning every entry of a caller's Bundle
 * into a query parameter and adding page, size and order. parseUsers then appends the objects of
 * the response's result array to a list the caller supplies, and returns the total the server
 * reports, which can differ from the number appended.
 */
package com.peltenor.appcurl.parcel.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.NoConnectionReaction;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsersParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = SearchUsersParcel.class.getSimpleName();

    public SearchUsersParcel() {
        super();
    }

    public SearchUsersParcel(String appName, Bundle searchParams, String sortOrder, int pageNo, int pageSize) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
        
        setOperation("search/user");
        setNoConnectionReaction(NoConnectionReaction.Reject);
        // The page number is kept as the user tag, in string form, readable through getUserTag.
        setUserTag(Integer.toString(pageNo));
        
        // Fill in the user parameters
        if(searchParams != null) {
            for(String key : searchParams.keySet()) {
                // Each value goes through toString, so numbers and booleans are sent as text; a
                // null value in the Bundle throws NullPointerException here.
                addParameter(key, searchParams.get(key).toString());
            }
        }
        // Page 0 sends no page parameter, while size is always sent, even when zero.
        if(pageNo > 0) {
            addParameter("page", Integer.toString(pageNo));
        }
        addParameter("size", Integer.toString(pageSize));
        
        if(!TextUtils.isEmpty(sortOrder)) {
            addParameter("order", sortOrder);
        }
    }
    
    /**
     * Throws IllegalArgumentException unless the result code is Success. It returns 0 and leaves
     * the list alone when result or total is missing or total is not positive; e.g. total 42 with
     * 20 objects appends 20 and returns 42.
     */
    public int parseUsers(List<JSONObject> searchResults ) throws JSONException {
        
        if(!ResultCode.Success.equals(getResultCode())) {
            throw new IllegalArgumentException("resultCode");
        }
        
        int total = 0;
        
        if(getReponseJSON() != null && getReponseJSON().has("result") && getReponseJSON().has("total")) {
            total = getReponseJSON().getInt("total");
            if(total > 0) { 
                try {
                    // Get the array
                    JSONArray resultsArray=getReponseJSON().getJSONArray("result");
                    
                    for(int i=0 ; i < resultsArray.length() ; i ++) {
                        try {
                            searchResults.add(resultsArray.getJSONObject(i));
                        }
                        catch (Exception evEx) {
                            // A single non-object element is logged and skipped, so the remaining
                            // elements are still added.
                            Log.d(LOG_TAG, "handle", evEx);
                        }
                    }
                }catch (Exception jEx) {
                    // A result that is not an array is logged and rethrown as the declared
                    // JSONException.
                    Log.d(LOG_TAG, "handle", jEx);
                    throw jEx;
                }
            }
        }
        
        return total;
    }
}
