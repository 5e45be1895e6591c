package com.peltenor.service;

import java.util.ArrayList;

/**
 * On the UI thread, hands the queued server pushes and file sync events to the activity, in the
 * order they came.
 */
final class DelayedTask implements Runnable
{
    final PeltenorBaseActivity activity;

    DelayedTask(PeltenorBaseActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        ArrayList<ServerPushEvent> pushes;
        synchronized (activity.pendingItems) {
            pushes = new ArrayList<ServerPushEvent>(activity.pendingItems);
            activity.pendingItems.clear();
        }
        for (ServerPushEvent push : pushes) {
            activity.onServerPush(push.type, push.key, push.value, push.timestamp);
        }

        ArrayList<PendingFileSync> syncs;
        synchronized (activity.callbacks) {
            syncs = new ArrayList<PendingFileSync>(activity.callbacks);
            activity.callbacks.clear();
        }
        for (PendingFileSync sync : syncs) {
            activity.onFileSyncOperation(sync.event, sync.name);
        }
    }
}
