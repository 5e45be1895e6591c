/*
 * Tests syncing the folders of other apps. The first test runs a whole CloudHost, logs in through
 * the daemon's binder interface, and checks uploads, downloads at login, the later change winning
 * a conflict, and an app leaving a shared folder, confirming server contents over plain HTTP. The
 * second test drives FileSyncDataProvider's folder table directly. The third checks that a
 * FileNode scan interrupted partway stops the watchers it had started. The first test keeps its
 * host and server address in fields so that changeOnServer and closeWrite can reach them.
 */
package com.peltenor.service.fileobserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.service.daemon.RecordingClient;
import com.peltenor.service.filesync.FileSyncDataProvider;
import com.peltenor.service.parcel.FileSyncType;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.start.CloudHost;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class FileSyncForAppsTest {
    /**
     * The name under which the test registers its callback, watcher and folders; other names stand
     * for other apps.
     */
    private static final String APP = "com.example.photos.Main";

    /** Another app's file system watcher, handed to the daemon as a binder. */
    static class RecordingObserver extends FileSystemObserverStub {
        /**
         * Entries read "created /path" and so on; a copy-on-write list lets callbacks add entries
         * while the test reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        public IBinder asBinder() { return this; }
        /**
         * Attribute changes are recorded as "known", the word the first test looks for to see that
         * the watcher was told of files already in the folder.
         */
        public void onAttributeChanged(String[] paths) { record("known", paths); }
        public void onCreated(String[] paths) { record("created", paths); }
        public void onDeleted(String[] paths) { record("deleted", paths); }
        public void onModified(String[] paths) { record("modified", paths); }
        public void onMovedFrom(String[] paths) { record("moved from", paths); }
        public void onMovedTo(String[] paths) { record("moved to", paths); }

        /**
         * Each path becomes its own entry, so a batch of paths gives several entries.
         */
        private void record(String event, String[] paths) {
            for (String path : paths)
                events.add(event + " " + path);
        }
    }

    private CloudHost host;
    /**
     * Set in the first test to the server's base address plus "0/"; every HTTP call is built on
     * it.
     */
    private String url;

    /**
     * The file is returned so a call can be chained onto the write, as setLastModified is below.
     */
    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Another device of the same user writes the file over the one it last saw. */
    private void changeOnServer(String token, String remotePath, String text) throws Exception {
        // URLEncoder turns "/" into %2F, so "Photos/a.jpg" becomes "Photos%2Fa.jpg", the same form
        // as the literal addresses below.
        String path = URLEncoder.encode(remotePath, "UTF-8");
        // The revision just read is sent back as parent_rev, so the upload is based on the
        // server's latest version of the file.
        String rev = new JSONObject(RecordingClient.http("GET", url + "metadata/" + path, token, null, null)).getString("rev");
        RecordingClient.http("PUT", url + "files/" + path + "?parent_rev=" + rev, token, "image/jpeg", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file was written and closed. Robolectric's FileObserver (a WatchService) reports create,
     * modify and delete but no CLOSE_WRITE, on which the folder's observer records the file; it is
     * dispatched here as FileEventObserver dispatches it.
     */
    private void closeWrite(File file) {
        // 8 is FileObserver.CLOSE_WRITE.
        host.daemon.getFileSystemWatcher().dispatchEvent(new String[] { file.getPath() }, 8);
    }

    @Test
    public void folderOfAnotherAppIsSyncedBothWaysAndWatched() throws Exception {
        // files sync on Wi-Fi
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to connected Wi-Fi, because files sync only on Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File folder = new File(Environment.getExternalStorageDirectory(), "Photos");
        folder.mkdirs();
        // a.jpg exists before the host starts, so the daemon must find it by scanning the folder,
        // not through a file event.
        File a = write(new File(folder, "a.jpg"), "a, first take");
        host = CloudHost.start();
        url = host.server.getBaseUrl() + "0/";
        try {
            // onBind gives the daemon's binder, and asInterface turns it into the remote
            // interface, so the calls below run in this process.
            IPeltenorRemoteService remote = IPeltenorRemoteService.Stub.asInterface(host.daemon.onBind(null));
            RecordingClient client = new RecordingClient();
            RecordingObserver watcher = new RecordingObserver();
            remote.registerCallback(APP, client);
            remote.login(APP, null, "anna", 0, null, "anna-pass", true);
            // logged in; the daemon ends the login's registration and folder scan with statusChanged
            assertTrue(CloudHost.waitFor(() -> client.statusChanges == 1, 30000));

            // The watcher is registered for .jpg files in the folder before the folder is added to
            // sync.
            remote.registerFileSystemWatcher(APP, watcher, new String[] { ".jpg" }, folder.getPath());
            // The sync type is sent as its ordinal, an int.
            remote.addFolderToSync(APP, folder.getPath(), "image/jpeg", new String[] { "jpg" }, FileSyncType.FullSync.ordinal());
            // the watcher knows the folder's files; the file already there is uploaded
            assertTrue(CloudHost.waitFor(() -> watcher.events.contains("known " + a.getPath())
                    && client.fileEvents.contains("FileUploaded " + a.getPath()), 30000));

            // a new file: the watcher hears it created and written, and it is uploaded
            File b = write(new File(folder, "b.jpg"), "b");
            // The created entry comes from Robolectric's FileObserver; the upload waits for the
            // close-write event dispatched next.
            assertTrue(CloudHost.waitFor(() -> watcher.events.contains("created " + b.getPath()), 30000));
            closeWrite(b);
            assertTrue(CloudHost.waitFor(() -> watcher.events.contains("modified " + b.getPath())
                    && client.fileEvents.contains("FileUploaded " + b.getPath()), 30000));
            // A token is got straight from the server, as another device would get one, to read
            // back what the daemon uploaded.
            String token = new JSONObject(RecordingClient.http("POST", url + "auth", null, "application/json",
                    "{\"method\":\"login\",\"username\":\"anna\",\"password\":\"anna-pass\"}".getBytes(StandardCharsets.UTF_8))).getString("token");
            // The server holds "b", so the upload carried the file's content.
            assertEquals("b", RecordingClient.http("GET", url + "files/Photos%2Fb.jpg", token, null, null));
            // a folder where the client is master
            File notes = new File(Environment.getExternalStorageDirectory(), "Notes");
            notes.mkdirs();
            File n = write(new File(notes, "n.jpg"), "n");
            // In a ClientIsMaster folder the local copy is kept over the server's copy.
            remote.addFolderToSync(APP, notes.getPath(), "image/jpeg", new String[] { "jpg" }, FileSyncType.ClientIsMaster.ordinal());
            assertTrue(CloudHost.waitFor(() -> client.fileEvents.contains("FileUploaded " + n.getPath()), 30000));

            // a file changed on the server is downloaded at the next login, unless the client is master
            changeOnServer(token, "Photos/a.jpg", "a, edited on the tablet");
            changeOnServer(token, "Notes/n.jpg", "n, edited on the tablet");
            // Clearing leaves only the events caused by the next login.
            client.fileEvents.clear();
            remote.logout(true);
            // The new login compares local and server files; a.jpg is downloaded, while n.jpg's
            // local text is uploaded over the server's change.
            remote.login(APP, null, "anna", 0, null, "anna-pass", true);
            assertTrue(CloudHost.waitFor(() -> client.fileEvents.contains("FileDownloaded " + a.getPath())
                    && client.fileEvents.contains("FileUploaded " + n.getPath()), 30000));
            assertEquals("a, edited on the tablet", read(a));
            assertEquals("n", read(n));
            // The server holds "n" again, the local text.
            assertEquals("n", RecordingClient.http("GET", url + "files/Notes%2Fn.jpg", token, null, null));

            // changed on both sides: the later change, here the local one, wins
            changeOnServer(token, "Photos/a.jpg", "a, edited on the tablet again");
            client.fileEvents.clear();
            // The local file is dated 2000 ms into the future, so its change is later than the
            // server edit just made and wins.
            write(a, "a, edited here").setLastModified(System.currentTimeMillis() + 2000);
            // Dispatching the close-write event makes the daemon upload the edited file.
            closeWrite(a);
            assertTrue(CloudHost.waitFor(() -> client.fileEvents.contains("FileUploaded " + a.getPath()), 30000));
            // The server now holds the local text.
            assertEquals("a, edited here", RecordingClient.http("GET", url + "files/Photos%2Fa.jpg", token, null, null));

            // the app leaves a folder that another app syncs too, naming the extensions it synced
            int id = remote.addFolderToSync("com.example.viewer", notes.getPath(), "image/png", new String[] { "png" }, FileSyncType.ClientIsMaster.ordinal());
            // The folder stays, so removal returns its id.
            assertEquals(id, remote.removeFolderFromSync(APP, notes.getPath(), new String[] { "jpg" }));
            // Only image/png is left after APP's jpg goes.
            assertArrayEquals(new String[] { "image/png" }, new FileSyncDataProvider(RuntimeEnvironment.getApplication()).getFolderMimeTypes(null, id));
        } finally {
            host.stop();
        }
    }

    @Test
    public void folderStaysWhileAnotherAppAndTypeUseIt() {
        // This test works on the database alone, with no daemon or server.
        FileSyncDataProvider data = new FileSyncDataProvider(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = data.getWritableDatabase();
        String photos = new File(Environment.getExternalStorageDirectory(), "Photos").getPath();
        int id = data.addSyncFolder(db, APP, photos, "Photos", new String[] { "image/jpeg" }, 2);
        // Adding the same path for another app gives the same folder, with png and jpeg.
        data.addSyncFolder(db, "com.example.viewer", photos, "Photos", new String[] { "image/png", "image/jpeg" }, 2);
        data.addSyncFolder(db, APP, new File(Environment.getExternalStorageDirectory(), "Music").getPath(), "Music", new String[] { "audio/mpeg" }, 2);
        // one app leaves with its type: the other app and type keep the folder
        assertEquals(id, data.removeFolder(db, APP, photos, new String[] { "image/jpeg" }));
        // jpeg is gone even though the viewer also asked for it: removing a type removes it from
        // the folder for every app.
        assertArrayEquals(new String[] { "image/png" }, data.getFolderMimeTypes(db, id));
        // with its last type gone the folder goes, whatever types other folders keep
        assertEquals(0, data.removeFolder(db, "com.example.other", photos, new String[] { "image/png" }));
    }

    @Test
    public void interruptedScanStopsTheWatchersItStarted() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Scan");
        File dir = new File(root, "a");
        dir.mkdirs();
        FileObserverManager manager = new FileObserverManager();
        RecordingObserver watcher = new RecordingObserver();
        // The watcher follows .jpg files under root; the scan below builds the watchers of its
        // folders.
        manager.addObserver("w", watcher, new String[] { ".jpg" }, root.getPath());
        // a new broadcast interrupts the rebuild once "a" and "b" are built
        File scanned = new File(root.getPath()) {
            public File[] listFiles() {
                return new File[] { dir, new File(root, "b") {
                    public boolean exists() { Thread.currentThread().interrupt(); return true; }
                }, new File(root, "c") };
            }
        };
        try {
            // Building the node scans the tree; reaching fail means the interrupt was not noticed.
            new FileNode(manager, scanned, false);
            fail();
        } catch (InterruptedException expected) {
            // Clearing the interrupt flag keeps Thread.sleep below from throwing at once.
            Thread.interrupted();
        }
        // The file is made in "a", whose watcher was started before the interrupt.
        File d = write(new File(dir, "d.jpg"), "d");
        // Two seconds give any watcher still running time to report the new file.
        Thread.sleep(2000);
        // No created entry means the scan stopped the watcher on "a" when it was interrupted.
        assertFalse(watcher.events.contains("created " + d.getPath()));
    }
}
