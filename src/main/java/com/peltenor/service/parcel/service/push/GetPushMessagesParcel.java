/*
 * Builds a GET request for a device's push messages and reads fields out of the JSON reply. The
 * constructor picks the path. Once the response has arrived, getTransactionId and getMessages read
 * the reply through getReponseJSON. Each returns null when there is no response or the field is
 * absent, and logs any exception at debug level instead of throwing it.
 */
package com.peltenor.service.parcel.service.push;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONArray;

public class GetPushMessagesParcel extends RequestParcel {

    private static final String TAG = GetPushMessagesParcel.class.getSimpleName();

    public GetPushMessagesParcel() {
        super();
    }

    public GetPushMessagesParcel(String deviceId, String transactionId) {
        super("com.peltenor.service", Type.Get, ParamsType.Get, ResponseType.JSON);

        StringBuilder operation = new StringBuilder();
        operation.append("notifications/").append(deviceId);

        // For example, deviceId "d1" with transactionId "t7" gives "notifications/d1/messages/t7";
        // a null or empty transactionId gives "notifications/d1/messages".
        if (!TextUtils.isEmpty(transactionId))
            operation.append("/messages/").append(transactionId);
        else
            operation.append("/messages");

        setOperation(operation.toString());
    }

    public String getTransactionId() {
        String transactionId = null;

        try {
            if (getReponseJSON() != null && getReponseJSON().has("transactionId"))
                transactionId = getReponseJSON().getString("transactionId");
        } catch (Exception e) {
            Log.d(TAG, "getTransactionId", e);
        }

        return transactionId;
    }

    public JSONArray getMessages() {
        JSONArray messages = null;

        try {
            // getJSONArray throws when "messages" is present but is not an array; the catch turns
            // that case into a null result.
            if (getReponseJSON() != null && getReponseJSON().has("messages"))
                messages = getReponseJSON().getJSONArray("messages");
        } catch (Exception e) {
            Log.d(TAG, "getMessages", e);
        }

        return messages;
    }
}
