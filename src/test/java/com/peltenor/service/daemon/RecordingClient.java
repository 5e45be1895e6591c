package com.peltenor.service.daemon;

import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.IPeltenorRemoteServiceCallback;
import com.peltenor.service.parcel.RequestParcel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client app of the daemon in the tests: records the replies and file sync events the daemon
 * calls back with, and talks to the server stand-in over plain HTTP as another client would.
 */
public class RecordingClient extends IPeltenorRemoteServiceCallback.Stub {
    public final List<RequestParcel> replies = new CopyOnWriteArrayList<RequestParcel>();
    /** "FileUploaded /path/a.jpg" and so on. */
    public final List<String> fileEvents = new CopyOnWriteArrayList<String>();
    /** How often the daemon said its state changed, e.g. at the end of a login. */
    public volatile int statusChanges;

    @Override
    public void replyReceived(RequestParcel parcel) {
        replies.add(parcel);
    }

    @Override
    public void statusChanged() {
        statusChanges++;
    }

    @Override
    public void pushReceived(String from, String command, String data, long time) {
    }

    @Override
    public void fileSyncEvent(int event, String path) {
        fileEvents.add(FileSyncEvent.values()[event] + " " + path);
    }

    @Override
    public void batteryLevelChanged(boolean low) {
    }

    public boolean replied(Class<?> parcelClass, RequestParcel.ResultCode result) {
        for (RequestParcel parcel : replies) {
            if (parcelClass.getSimpleName().equals(parcel.getParcelClassName()) && result.equals(parcel.getResultCode()))
                return true;
        }
        return false;
    }

    /** One call to the server stand-in; the body it answers, or null for an error status. */
    public static String http(String method, String url, String token, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null)
            connection.setRequestProperty("Authorization", "token " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body);
        }
        if (connection.getResponseCode() >= 300)
            return null;
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int read; (read = in.read()) != -1; )
            bytes.write(read);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
