/*
 * Coordinates the watched tree and its listeners. start registers for storage mount broadcasts and
 * launches a RootInfoUpdater thread, which builds the FileNode tree and sends each listener a
 * snapshot. After that, FileEventObserver calls dispatchEvent for live changes, and matchFiles
 * filters every batch by each registration's root path and extensions. Registrations are keyed by
 * interned listener id, and the registrations monitor is held around listener callbacks, so
 * callbacks do not overlap with adding or removing. stop only acts once start has set a context.
 */
package com.peltenor.service.fileobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FileObserverManager {
    static final String TAG = FileObserverManager.class.getSimpleName();
    final Object lock = new Object();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the manager, so that
     * thread needs one; snapshots for new listeners run there.
     */
    private final Handler handler = new Handler();
    final HashMap registrations = new HashMap();
    RootInfoUpdater updater;
    FileNode rootNode;
    private Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            startRootUpdate();
        }
    };
    
    /**
     * Rebuilds the tree now and whenever external storage is mounted or goes away.
     */
    public void start(Context context)
    {
        this.context = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme would match
        // none of them.
        filter.addDataScheme("file");
        context.registerReceiver(receiver, filter);
        startRootUpdate();
    }

    public void stop()
    {
        if (context != null)
        {
            context.unregisterReceiver(receiver);
            // A rebuild still scanning is cancelled, so it starts no new tree after this.
            synchronized (lock) {
                if (updater != null)
                    updater.interrupt();
            }

            // Once rootNode is cleared, later snapshot requests in addObserver send an empty list.
            if (rootNode != null)
                synchronized (rootNode) {
                    if (rootNode != null) {
                        rootNode.notify();
                        rootNode.stopWatching();
                        rootNode = null;
                    }
                }
        }
    }

    public void addObserver(String listenerId, FileSystemObserver fileSystemObserver, String[] extensions, String pathToListenTo) {
        // Bad arguments are only logged; no exception reaches the caller and nothing is
        // registered.
        if ((listenerId == null) || (fileSystemObserver == null) || (extensions == null) || (extensions.length == 0) || (pathToListenTo == null)) {
            Log.e(TAG, "Registration error:");
            Log.e(TAG, "    listenerId == null || listener == null || extensions == null || extensions.length == 0 || rootPath == null");
        }
        else {
            logDebug("register: " + listenerId);
            final Registration registration = new Registration(this, fileSystemObserver, extensions, pathToListenTo);
            synchronized (registrations) {
                // A repeated listener id replaces the earlier registration.
                registrations.put(listenerId.intern(), registration);
                // While a rebuild runs, no snapshot is posted here; the updater sends one to every
                // registration, this one included, when it finishes.
                if (updater == null) {
                    // Report the already known matching files to the new listener
                    handler.post(new Runnable() {
                        public void run() {
                            String[] paths = null;
                            if (rootNode != null) {
                                synchronized(rootNode) {
                                    if (rootNode != null){
                                        paths = rootNode.getPaths();
                                        rootNode.notify();
                                    }
                                }
                            }
                            // Without a tree yet, the listener still gets a call, with an empty
                            // array.
                            if (paths == null) {
                                paths = new String[0];
                            }
                            try {
                                fileSystemObserver.onAttributeChanged(matchFiles(registration, paths));
                            } catch (RemoteException e) {
                                Log.e(TAG, "register", e);
                            }
                        }
                    });
                }
                registrations.notify();
            }

        }
    }

    public void removeObserver(String listenerId) {
        if (listenerId == null) {
            Log.e(TAG, "Unregistration error:");
            Log.e(TAG, "    listenerId == null");
        } else {
            logDebug("unregister");
            synchronized (registrations) {
                // An unknown id leaves the map unchanged.
                registrations.remove(listenerId.intern());
                registrations.notify();
            }
        }
    }
    
    final void startRootUpdate() {
        synchronized (lock) {
            // A scan still walking its directories sees this interrupt between children and stops
            // before publishing its tree.
            if (updater != null)
                updater.interrupt();
            updater = new RootInfoUpdater(this);
            updater.start();
            lock.notify();
        }
    }
    
    /**
     * Listener calls run while the registrations monitor is held, so addObserver and removeObserver wait
     * until every listener has returned. An unknown event code is logged and dropped.
     */
    void dispatchEvent(String[] paths, int event) {
        synchronized (registrations) {
            for (Registration registration : (Collection<Registration>) registrations.values()) {
                // Registrations with no matching path are skipped, and a RemoteException from one
                // listener is logged without stopping delivery to the rest.
                String[] matchedPaths = matchFiles(registration, paths);
                if (matchedPaths.length != 0) {
                    try {
                        switch (event) {
                            default:
                                Log.e(TAG, "ERROR event: " + event);
                                break;
                            case 64:
                                registration.listener.onMovedFrom(matchedPaths);
                                break;
                            case 128:
                                registration.listener.onMovedTo(matchedPaths);
                                break;
                            case 256:
                                registration.listener.onCreated(matchedPaths);
                                break;
                            case 512:
                                registration.listener.onDeleted(matchedPaths);
                                break;
                            case 8:
                                registration.listener.onModified(matchedPaths);
                                break;
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "fileObserverEvent", e);
                    }
                }
            }
            registrations.notify();
        }
    }

    /**
     * A path is kept when it starts with the root path, compared exactly, and ends with any
     * extension, compared without case; the break stops a path from being added twice when
     * extensions overlap. With root "/sdcard/Music" and extension ".mp3", both
     * "/sdcard/Music/a.MP3" and "/sdcard/Music2/b.mp3" match.
     */
    String[] matchFiles(Registration registration, String[] paths) {
        List matches = new ArrayList();
        for (String path : paths) {
            String rootpath = registration.rootPath;
            if (path.startsWith(rootpath)) {
                extensionloop:
                for (String extension : registration.extensions) {
                    if (path.toLowerCase().endsWith(extension.toLowerCase())) {
                        matches.add(path);
                        break extensionloop;
                    }
                }
            }
        }
        return (String[])matches.toArray(new String[matches.size()]);
    }

    private void logDebug(String message) {
        // Pads the thread id and the process id to five columns each, as in "[   12 /  4321]:
        // register: id".
        Log.d(TAG, String.format("[%5d / %5d]: %s", new Object[] { Long.valueOf(Thread.currentThread().getId()), Integer.valueOf(android.os.Process.myPid()), message }));
    }
}
