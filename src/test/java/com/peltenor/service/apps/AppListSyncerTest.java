/*
 * Tests the app registry kept by PeltenorServiceDaemon. A package broadcast reaches the daemon as
 * a started-service intent, which broadcast() passes to onStartCommand by hand. The resulting rows
 * are read back through the content provider at PeltenorProviderContract.CONTENT_URI. setUp
 * creates the daemon and installs one fake package, and tearDown destroys the daemon. The third
 * test builds an AddApplicationsParcel reply by hand to show server ids mapped to package names,
 * checked both through the daemon's binder interface and through the provider's id path.
 */
package com.peltenor.service.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.app.AddApplicationsParcel;
import com.peltenor.service.provider.PeltenorProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppListSyncerTest {
    private static final String PACKAGE = "com.example.blockdrop";

    private Application application;
    private ServiceController<PeltenorServiceDaemon> controller;
    private PeltenorServiceDaemon daemon;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The daemon is only created, not started or bound, so it sees commands only through the
        // explicit onStartCommand calls in broadcast.
        controller = Robolectric.buildService(PeltenorServiceDaemon.class).create();
        daemon = controller.get();

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "2.1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "Block Drop";
        // The installed package gives the registry the label "Block Drop" and version "2.1.0" that
        // the first test expects in the cursor.
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The system's package broadcast goes to the daemon, which hands it to its registry. */
    private void broadcast(String action, boolean replacing) {
        // The data URI names the package; EXTRA_REPLACING marks whether the event belongs to an
        // update.
        application.sendBroadcast(new Intent(action, Uri.parse("package:" + PACKAGE))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        // Idling delivers the broadcast to its receiver before the test looks for the forwarded
        // service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent forwarded = shadowOf(application).getNextStartedService();
        assertEquals(PeltenorServiceDaemon.class.getName(), forwarded.getComponent().getClassName());
        // Robolectric records the service start without running it, so the forwarded intent is
        // handed to the existing daemon here.
        daemon.onStartCommand(forwarded, 0, 1);
    }

    private Cursor query(Uri uri) {
        // The projection order fixes the column indexes 0 to 4 used by the assertions.
        return application.getContentResolver().query(uri,
                new String[] { "package", "name", "version", "install_date", "uninstall_date" }, null, null, null);
    }

    @Test
    public void installedPackageIsServedByTheProvider() {
        broadcast(Intent.ACTION_PACKAGE_ADDED, false);

        Cursor cursor = query(PeltenorProviderContract.CONTENT_URI);
        assertTrue(cursor.moveToFirst());
        assertEquals(PACKAGE, cursor.getString(0));
        assertEquals("Block Drop", cursor.getString(1));
        assertEquals("2.1.0", cursor.getString(2));
        assertNotNull(cursor.getString(3));
        // A freshly added package has a null uninstall date.
        assertNull(cursor.getString(4));
        cursor.close();
    }

    @Test
    public void onlyARealRemovalMarksTheUninstallDate() {
        broadcast(Intent.ACTION_PACKAGE_ADDED, false);

        // A removal with replacing set to true is part of an update, so the uninstall date stays
        // null.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, true);
        Cursor cursor = query(PeltenorProviderContract.CONTENT_URI);
        assertTrue(cursor.moveToFirst());
        assertNull(cursor.getString(4));
        cursor.close();

        // Only a removal with replacing false sets the date, and the row stays in the provider
        // rather than being deleted.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, false);
        cursor = query(PeltenorProviderContract.CONTENT_URI);
        assertTrue(cursor.moveToFirst());
        assertNotNull(cursor.getString(4));
        cursor.close();
    }

    @Test
    public void addReplyMapsPackageAndServerId() throws Exception {
        broadcast(Intent.ACTION_PACKAGE_ADDED, false);
        // A separate AppListSyncer on the same daemon; its callbackKey is passed to the reply
        // parcel, and it is unregistered once the reply is handled.
        AppListSyncer registry = new AppListSyncer(daemon);

        AddApplicationsParcel reply = new AddApplicationsParcel(registry.callbackKey, "device",
                application.getContentResolver().query(PeltenorProviderContract.CONTENT_URI, null, null, null, null));
        // The server answers two entries, and only id 7 matches an installed package, so id 8 must
        // stay unmapped.
        reply.setReponse("[{\"id\":\"7\",\"marketId\":\"" + PACKAGE + "\"},{\"id\":\"8\",\"marketId\":\"com.example.other\"}]");
        reply.setResultCode(ResultCode.Success);
        registry.onParcel(reply);
        registry.unregister();

        // The daemon's binder is wrapped as the remote interface, as a client would see it.
        IPeltenorRemoteService service = IPeltenorRemoteService.Stub.asInterface(daemon.onBind(null));
        assertEquals("7", service.applicationToId(PACKAGE));
        assertEquals(PACKAGE, service.idToApplication("7"));
        assertNull(service.idToApplication("8"));
        // Appending "7" to CONTENT_URI must select exactly one row, the package mapped to that id.
        Cursor cursor = query(Uri.withAppendedPath(PeltenorProviderContract.CONTENT_URI, "7"));
        assertTrue(cursor.moveToFirst());
        assertEquals(PACKAGE, cursor.getString(0));
        assertFalse(cursor.moveToNext());
        cursor.close();
    }
}
