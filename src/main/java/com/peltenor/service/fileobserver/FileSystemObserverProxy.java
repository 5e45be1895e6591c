/*
 * Forwards each observer callback over a binder. Every method writes the interface token and the
 * path array into a pooled Parcel, sends it under its own code from 1 to 6, and rethrows any
 * exception the other side wrote into the reply.
 */
package com.peltenor.service.fileobserver;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sending side of the binder, for an observer living in another process: each call goes out with
 * the transaction code FileSystemObserverStub reads it under.
 */
class FileSystemObserverProxy implements FileSystemObserver
{
    private final IBinder remote;

    FileSystemObserverProxy(IBinder remote)
    {
        this.remote = remote;
    }

    public IBinder asBinder()
    {
        return remote;
    }

    public void onAttributeChanged(String[] paths) throws RemoteException
    {
        transact(1, paths);
    }

    public void onCreated(String[] paths) throws RemoteException
    {
        transact(2, paths);
    }

    public void onDeleted(String[] paths) throws RemoteException
    {
        transact(3, paths);
    }

    public void onModified(String[] paths) throws RemoteException
    {
        transact(4, paths);
    }

    public void onMovedFrom(String[] paths) throws RemoteException
    {
        transact(5, paths);
    }

    public void onMovedTo(String[] paths) throws RemoteException
    {
        transact(6, paths);
    }

    /**
     * Both parcels go back to the pool in the finally, even when transact or readException throws.
     */
    private void transact(int code, String[] paths) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.peltenor.service.fileobserver.IFileSystemObserver");
            data.writeStringArray(paths);
            // Flag 0 makes the call synchronous, so the reply is filled before readException reads
            // it.
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
