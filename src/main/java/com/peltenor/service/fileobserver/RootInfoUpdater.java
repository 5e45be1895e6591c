/*
 * Rebuilds the watched tree on a background thread. run scans external storage into a new FileNode
 * tree with hidden entries left out and publishes it as the manager's rootNode. It then sends each
 * registration its matching paths through onAttributeChanged and clears the manager's updater
 * field. An interrupt from startRootUpdate or stop ends the scan quietly, and other failures are
 * logged.
 */
package com.peltenor.service.fileobserver;

import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.Collection;

class RootInfoUpdater extends Thread
{
    final FileObserverManager manager;

    RootInfoUpdater(FileObserverManager manager)
    {
        this.manager = manager;
    }

    public void run()
    {
        try {
            System.currentTimeMillis();
            // The tree is published before the snapshot loop, so snapshots posted by addObserver
            // from here on read this tree.
            this.manager.rootNode = new FileNode(this.manager, Environment.getExternalStorageDirectory(), false);
            synchronized (this.manager.rootNode)
            {
                // With the registrations monitor held until updater is cleared, a listener added
                // meanwhile is either in this loop or finds updater already null.
                synchronized (this.manager.registrations) {
                    String[] paths = this.manager.rootNode.getPaths();
                    Collection values = this.manager.registrations.values();
                    synchronized (values) {
                        for (Registration registration : (Collection<Registration>) values) {
                            try {
                                registration.listener.onAttributeChanged(this.manager.matchFiles(registration, paths));
                            } catch (RemoteException e) {
                                Log.e(FileObserverManager.TAG, "!!!Exception!!!", e);
                            }
                        }
                    }
                    // Once updater is null, addObserver sends each new listener its own snapshot.
                    synchronized (this.manager.lock) {
                        this.manager.updater = null;
                        this.manager.lock.notify();
                    }
                    this.manager.registrations.notify();
                }
                this.manager.rootNode.notify();
            } } catch (InterruptedException e) {
        } catch (IllegalArgumentException e) {
            Log.e(FileObserverManager.TAG, "RootInfoUpdater.run", e);
        }
        catch (FileNotFoundException e) {
            Log.e(FileObserverManager.TAG, "RootInfoUpdater.run", e);
        } catch (Exception e) {
            Log.e(FileObserverManager.TAG, "RootInfoUpdater.run", e);
        }
    }
}
