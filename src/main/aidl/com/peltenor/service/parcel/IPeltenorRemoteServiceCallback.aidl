package com.peltenor.service.parcel;

import com.peltenor.service.parcel.RequestParcel;

/**
 * Calls from PeltenorServiceDaemon to a client registered under its application name.
 */
interface IPeltenorRemoteServiceCallback {
    void replyReceived(in RequestParcel parcel);
    void statusChanged();
    void pushReceived(String from, String command, String data, long time);
    void fileSyncEvent(int fileSyncEventOrdinal, String remotePath);
    void batteryLevelChanged(boolean low);
}
