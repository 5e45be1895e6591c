package com.peltenor.service;

import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.IPeltenorRemoteServiceCallback;
import com.peltenor.service.parcel.RequestParcel;

/**
 * The daemon's calls arrive on a binder thread; each is handed to the activity on its UI thread.
 * A reply is rebuilt as its own parcel class first, since it crosses the binder as a RequestParcel.
 */
final class RemoteCallbackImpl extends IPeltenorRemoteServiceCallback.Stub
{
    final PeltenorBaseActivity activity;

    RemoteCallbackImpl(PeltenorBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void replyReceived(RequestParcel parcel)
    {
        // In the daemon's own process the parcel is the daemon's object, which its cache may have
        // compressed; CopyFromParcel copies only a plain response.
        parcel.decomress();
        final RequestParcel reply = RequestParcel.CreateParcelAs(parcel);
        activity.mHandler.post(new Runnable() {
            public void run() {
                activity.mHandler.removeCallbacks(activity.requestTimeout);
                activity.onServerReponse(reply);
            }
        });
    }

    @Override
    public void statusChanged()
    {
        activity.mHandler.post(new Runnable() {
            public void run() {
                activity.onServiceStatusChanged();
            }
        });
    }

    @Override
    public void pushReceived(String from, String command, String data, long time)
    {
        synchronized (activity.pendingItems) {
            activity.pendingItems.add(new ServerPushEvent(activity, from, command, data, time));
        }
        activity.mHandler.post(activity.delayedTask);
    }

    @Override
    public void fileSyncEvent(int fileSyncEventOrdinal, String remotePath)
    {
        synchronized (activity.callbacks) {
            activity.callbacks.add(new PendingFileSync(activity, FileSyncEvent.values()[fileSyncEventOrdinal], remotePath));
        }
        activity.mHandler.post(activity.delayedTask);
    }

    @Override
    public void batteryLevelChanged(final boolean low)
    {
        activity.mHandler.post(new Runnable() {
            public void run() {
                activity.onBatteryStatusChanged(low);
            }
        });
    }
}
