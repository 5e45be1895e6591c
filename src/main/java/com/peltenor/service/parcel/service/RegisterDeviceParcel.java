/*
 * Builds a high-priority POST to "dm/<userTag>/register" that registers the current device,
 * sending its model, manufacturer and product from DeviceInfo, plus platform and store codes, as a
 * JSON body.
 */
package com.peltenor.service.parcel.service;

import android.annotation.TargetApi;
import android.os.Build;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.Priority;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;
import com.peltenor.service.prefs.DeviceInfo;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.StoreConfig;

@TargetApi(Build.VERSION_CODES.FROYO)
public class RegisterDeviceParcel extends RequestParcel {

    public RegisterDeviceParcel() {
        super();
    }

    public RegisterDeviceParcel(String userTag) {
        super("com.peltenor.service", Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

        setOperation("dm/" + userTag + "/register");
        setPriority(Priority.High);

        addParameter("type", "1");
        addParameter("model", DeviceInfo.getDeviceModel());
        addParameter("manufacturer", DeviceInfo.getManufacturer());
        addParameter("firmwareVersion", DeviceInfo.getProduct());

        // The platform is sent as the enum's ordinal, so reordering the DevicePlatform constants
        // would change the number the server receives.
        addParameter("platformType", Integer.toString(DevicePlatform.Android.ordinal()));
        addParameter("store", Integer.toString(StoreConfig.store.getCode()));
    }
}
