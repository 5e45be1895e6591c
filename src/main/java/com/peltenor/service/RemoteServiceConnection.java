package com.peltenor.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.peltenor.service.parcel.IPeltenorRemoteService;

/**
 * Once bound, registers the activity's callback under its application name and tells the activity.
 */
final class RemoteServiceConnection implements ServiceConnection
{
    final PeltenorBaseActivity activity;

    RemoteServiceConnection(PeltenorBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        activity.remoteService = IPeltenorRemoteService.Stub.asInterface(service);
        activity.serviceBound = true;
        try {
            activity.remoteService.registerCallback(activity.getPeltenorApplicationName(), activity.remoteCallback);
        } catch (RemoteException e) {
            Log.d(PeltenorBaseActivity.logTag, "onServiceConnected", e);
        }
        activity.onBoundToService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.remoteService = null;
        activity.serviceBound = false;
    }
}
