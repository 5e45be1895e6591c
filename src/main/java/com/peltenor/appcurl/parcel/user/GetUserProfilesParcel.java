/*
 * Fetches several user profiles at once with a POST to users, whose JSON body holds the id array
 * under the key ids, and asks for no authentication.
 */
package com.peltenor.appcurl.parcel.user;

import android.util.Log;

import com.peltenor.service.AuthLevel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfilesParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUserProfilesParcel.class.getSimpleName();

    public GetUserProfilesParcel() {
        super();
    }

    public GetUserProfilesParcel(String appName, JSONArray userIds) {
        super(appName, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
 
        setOperation("users");

        JSONObject body = new JSONObject();
        try {
            body.put("ids", userIds);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "obj.put", e);
        }
        // Set after the body is filled, so the request carries {"ids":[...]} as its JSON
        // parameters.
        this.setJSONParameters(body);
    }
    
    @Override
    public AuthLevel getAuthLevel() {
        // Reports AuthLevel.None whatever ids are requested.
        return AuthLevel.None;
    }
}
