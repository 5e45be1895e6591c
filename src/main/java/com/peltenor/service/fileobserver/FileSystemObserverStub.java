/*
 * Base class for a listener implemented as a Binder object, so FileObserverManager can call it
 * across processes. asInterface turns a received IBinder into a FileSystemObserver, and onTransact
 * unpacks each incoming call into the matching abstract callback.
 */
package com.peltenor.service.fileobserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class FileSystemObserverStub extends Binder
        implements FileSystemObserver
{
    public static FileSystemObserver asInterface(IBinder binder)
    {
        FileSystemObserver observer;
        if (binder == null) {
            observer = null;
        } else {
            // A binder living in this process yields its own object, so calls skip marshalling;
            // any other binder is wrapped in a FileSystemObserverProxy.
            IInterface localInterface = binder.queryLocalInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
            if ((localInterface != null) && ((localInterface instanceof FileSystemObserver)))
                observer = (FileSystemObserver)localInterface;
            else {
                return new FileSystemObserverProxy(binder);
            }
        }
        return observer;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        boolean handled = true;
        // Codes 1 to 6 follow the interface's method order. Each one checks the caller's interface
        // token against the descriptor, reads one string array, runs the callback and writes a
        // reply with no exception; enforceInterface throws SecurityException on a mismatched
        // token.
        switch(code) {
            // INTERFACE_TRANSACTION
            case 1598968902:
                reply.writeString("com.peltenor.service.fileobserver.IFileSystemObserver");
                break;
            case 1:
                data.enforceInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
                onAttributeChanged(data.createStringArray());
                reply.writeNoException();
                break;
            case 2:
                data.enforceInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
                onCreated(data.createStringArray());
                reply.writeNoException();
                break;
            case 3:
                data.enforceInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
                onDeleted(data.createStringArray());
                reply.writeNoException();
                break;
            case 4:
                data.enforceInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
                onModified(data.createStringArray());
                reply.writeNoException();
                break;
            case 5:
                data.enforceInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
                onMovedFrom(data.createStringArray());
                reply.writeNoException();
                break;
            case 6:
                data.enforceInterface("com.peltenor.service.fileobserver.IFileSystemObserver");
                onMovedTo(data.createStringArray());
                reply.writeNoException();
                break;
            default:
                // Unknown codes fall through to Binder, whose result tells the caller whether the
                // code was handled.
                handled = super.onTransact(code, data, reply, flags);
        }
        return handled;
    }
}
