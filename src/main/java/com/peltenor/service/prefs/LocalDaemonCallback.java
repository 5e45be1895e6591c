/*
 * Daemon listener that registers with the given daemon on construction, keyed by its runtime class
 * name, and removes that key on unregister; a null daemon skips both. All instances of one
 * subclass share the same key.
 */
package com.peltenor.service.prefs;

import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.daemon.DaemonListener;

public abstract class LocalDaemonCallback implements DaemonListener {

    public final String callbackKey = this.getClass().getName();
    public final PeltenorServiceDaemon daemon;

    public LocalDaemonCallback(PeltenorServiceDaemon daemon) {
        this.daemon = daemon;
        if (this.daemon != null)
            this.daemon.registerLocalCallback(callbackKey, this);
    }

    public void unregister() {
        if (daemon != null)
            daemon.unregisterLocalCallback(callbackKey);
    }

}
