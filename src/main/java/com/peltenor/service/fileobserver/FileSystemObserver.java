/*
 * Callback contract for listeners. onAttributeChanged carries full snapshots of matching paths,
 * the other five carry the matching paths of one live event, and each may throw RemoteException
 * when the listener lives in another process.
 */
package com.peltenor.service.fileobserver;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface FileSystemObserver extends IInterface
{
    public abstract void onAttributeChanged(String[] paths) throws RemoteException;

    public abstract void onCreated(String[] paths) throws RemoteException;

    public abstract void onDeleted(String[] paths) throws RemoteException;

    public abstract void onModified(String[] paths) throws RemoteException;

    public abstract void onMovedFrom(String[] paths) throws RemoteException;

    public abstract void onMovedTo(String[] paths) throws RemoteException;
}
