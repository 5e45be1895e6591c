/*
 * Requests a user's device list, or dm/ when no user id is given, and derives from the response
 * the distinct device platforms and the distinct non-empty model names. This happens lazily inside
 * getReponseJSON, the first time a response with a devices array is read, and fills the two fields
 * the getters expose. Until then both getters return null.
 */
package com.peltenor.appcurl.parcel.user;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserDevicesParcel extends RequestParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetUserDevicesParcel.class.getSimpleName();

    public GetUserDevicesParcel() {
        super();
    }

    public GetUserDevicesParcel(String appName, String userId) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
 
        setUserTag(userId);
        if(!TextUtils.isEmpty(userId)) {
        	setOperation("users/" + userId + "/devices");
        }
        else{
        	setOperation("dm/");
        }
    }
    
    @Override
    public JSONObject getReponseJSON() {
        JSONObject ret = super.getReponseJSON();
        
        if(ret != null) {
            if(ret.has("devices")) {
                // Collect the distinct platforms and models once
                if(platforms == null && models == null) {
                    platforms = new HashSet<DevicePlatform>();
                    models = new ArrayList<String>();
                    try {
                        JSONArray devicesArray = ret.getJSONArray("devices");
                        for(int i=0;i<devicesArray.length(); i++) {
                            JSONObject dObj = devicesArray.getJSONObject(i);
                            
                            if(dObj.has("platformType")) {
                                DevicePlatform paltform = DevicePlatform.fromOrdinal(dObj.getInt("platformType"));
                                boolean exists = false;
                                // Adds the platform only if no equal one is collected yet; e.g.
                                // devices with platformType ordinals 1, 1 and 2 give a set of two
                                // platforms.
                                for(DevicePlatform coll:platforms) {
                                    if(paltform.equals(coll)) {
                                        exists=true;
                                        break;
                                    }
                                }
                                if(!exists) {
                                    platforms.add(paltform);
                                }
                            }
                            
                            if(dObj.has("model")) {
                                String model = dObj.getString("model");
                                // Empty model strings are skipped, and repeats are kept out by the
                                // equals scan, so models stay in first-seen order: A, B, A gives
                                // [A, B].
                                if(!TextUtils.isEmpty(model)) {
                                    boolean exists = false;
                                    for(String coll:models) {
                                        if(model.equals(coll)) {
                                            exists=true;
                                            break;
                                        }
                                    }
                                    if(!exists) {
                                        models.add(model);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // Errors are only logged: the fields keep what was collected before the
                        // failing entry and are not filled again, since they are no longer null.
                        Log.d(LOG_TAG, "getReponseJSON", e);
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Null until a response with devices has been read through getReponseJSON.
     */
    private Set<DevicePlatform> platforms = null;
    private List<String> models = null;
    
    /**
     * Returns the collected fields themselves as raw types; read the response through
     * getReponseJSON first, or these are null.
     */
    public Set getPlatforms() { return platforms; }
    public List getModels() { return models; }
    
}
