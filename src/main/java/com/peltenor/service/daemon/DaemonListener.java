/*
 * Declares the callbacks a listener implements to receive parcels, keyed events with text and an
 * id, and idle-state changes.
 */
package com.peltenor.service.daemon;

import com.peltenor.service.parcel.RequestParcel;

public interface DaemonListener {
    public void onParcel(RequestParcel parcel);
    public void onEvent(String key, String value, String text, long id);
    public void onStateChanged(boolean isIdle);
    public void onIdle();
}
