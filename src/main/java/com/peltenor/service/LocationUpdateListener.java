package com.peltenor.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the activity's latest fix and passes it on.
 */
final class LocationUpdateListener implements LocationListener
{
    final PeltenorBaseActivity activity;

    LocationUpdateListener(PeltenorBaseActivity activity)
    {
        this.activity = activity;
    }

    public void onLocationChanged(Location location)
    {
        synchronized (activity.locationLock) {
            activity.currentLocation = location;
        }
        activity.onLocationChanged(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onProviderDisabled(String provider)
    {
    }
}
