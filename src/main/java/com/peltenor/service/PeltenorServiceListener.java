package com.peltenor.service;

import android.location.Location;

import com.peltenor.service.parcel.FileSyncEvent;

/**
 * Listeners registered with PeltenorBaseActivity receive all of these events as well as the service
 * callbacks.
 */
public interface PeltenorServiceListener extends PeltenorServiceCallbacks
{
    void onFileSyncOperation(FileSyncEvent event, String name);
    void onDataSetChanged(String uri, String accessType);
    void onLowMemory();
    void onBatteryStatusChanged(boolean critical);
    void onLocationChanged(Location location);
}
