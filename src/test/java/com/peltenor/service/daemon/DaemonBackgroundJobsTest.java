/*
 * Runs PeltenorServiceDaemon against the test server from CloudHost.start and checks the jobs it
 * does without any screen. These are push commands turned into notifications and confirmed, a
 * parcel queued offline that survives a daemon restart through ParcelStore and is sent when
 * connectivity returns, and the battery broadcasts. setUp binds the host's daemon and registers a
 * RecordingClient under CLIENT. When a test starts a new daemon, the service field is reassigned
 * so that tearDown destroys the live one. idle reads pendingCount under the daemon's static lock,
 * and tests wait for it to reach zero before checking pendingRequests.
 */
package com.peltenor.service.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.service.backup.ParcelStore;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.NoConnectionReaction;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.service.push.ConfirmPushMessagesParcel;
import com.peltenor.service.parcel.user.SetUserProfileParcel;
import com.peltenor.start.CloudHost;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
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
@Config(application = PeltenorServiceApplication.class)
public class DaemonBackgroundJobsTest {
    private static final String CLIENT = "com.example.client.Main";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Records the replies delivered to the registered callback; replied() checks them by parcel
     * class and result code.
     */
    private final RecordingClient client = new RecordingClient();
    private CloudHost host;
    /** The running daemon: the host's, or the one started after it. */
    private ServiceController<PeltenorServiceDaemon> service;
    /**
     * Reassigned by bind whenever a new daemon starts, so remote calls reach the current daemon.
     */
    private IPeltenorRemoteService remote;

    @Before
    public void setUp() throws Exception {
        host = CloudHost.start();
        bind(service = host.service);
    }

    @After
    public void tearDown() {
        service.destroy();
        host.server.stop();
    }

    private void bind(ServiceController<PeltenorServiceDaemon> daemon) throws Exception {
        // onBind(null) hands over the daemon's binder directly, with no bindService round trip.
        remote = IPeltenorRemoteService.Stub.asInterface(daemon.get().onBind(null));
        // Parcels in these tests name CLIENT as their sender, and replied() checks this client's
        // records, so registration has to come before any request.
        remote.registerCallback(CLIENT, client);
    }

    private boolean idle(PeltenorServiceDaemon daemon) {
        // Takes the daemon's static lock before reading pendingCount, so the read is ordered with
        // any code that changes the count while holding that lock.
        synchronized (PeltenorServiceDaemon.lock) {
            return daemon.pendingCount == 0;
        }
    }

    private void logIn() throws Exception {
        // Remember is true here; the battery test logs in without it.
        remote.login(CLIENT, null, "anna", 0, null, "anna-pass", true);
        assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn(), 30000));
    }

    /** An installed app with a launcher activity <package>.Main. */
    private void install(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(application.getPackageManager()).installPackage(info);
        // The launcher activity is named <package>.Main, and the hashCode of that name is the
        // notification id the push test looks up.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private void queuePush(String appId, String command, String data) throws Exception {
        // One push message in JSON: the server app id, a command, activate set to true, and the
        // command's data as a string.
        String body = new JSONObject().put("appId", appId).put("command", command).put("activate", true)
                .put("data", data).toString();
        // Posts the message to the server's sendmessage endpoint for this device with the daemon's
        // own login token, so the daemon finds it when it fetches its pushes.
        RecordingClient.http("POST", host.server.getBaseUrl() + "0/notifications/" + host.daemon.getDeviceUID() + "/sendmessage",
                host.daemon.session.getLoginToken(), "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pushedCommandsBecomeNotificationsAndAreConfirmed() throws Exception {
        install("com.example.blockdrop", "Block Drop");
        install("com.example.wordgarden", "Word Garden");
        install("com.example.citymaps", "City Maps");
        logIn();
        // the registry knows the installed apps by their server ids
        assertTrue(CloudHost.waitFor(() -> "2".equals(host.daemon.appRegistry.applicationToId("com.example.wordgarden"))
                && "18".equals(host.daemon.appRegistry.applicationToId("com.example.citymaps")), 30000));
        queuePush("1", "hello", "{\"title\":\"Ben says hi\",\"content\":\"Try level 3\"}");
        queuePush("2", "install-app", "{\"id\":\"com.example.rocketrun\",\"marketId\":2}");
        queuePush("18", "hello", "{\"content\":\"New maps\"}");

        // GCM's push reaches the manifest receiver, which hands it to the daemon
        shadowOf(application).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Clearing earlier service starts makes getNextStartedService return the one caused by the
        // push broadcast.
        shadowOf(application).clearStartedServices();
        application.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        CloudHost.waitFor(() -> true, 0);
        Intent command = shadowOf(application).getNextStartedService();
        assertEquals(PeltenorServiceDaemon.ACTION_PUSH_COMMAND, command.getAction());
        // The forwarded ACTION_PUSH_COMMAND intent is run on the daemon by hand, with start id 2.
        host.daemon.onStartCommand(command, 0, 2);

        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three pushes give three notifications, and the ConfirmPushMessagesParcel must also have
        // come back with Success.
        assertTrue(CloudHost.waitFor(() -> shadowOf(manager).size() == 3
                && client.replied(ConfirmPushMessagesParcel.class, ResultCode.Success), 30000));
        Notification hello = shadowOf(manager).getNotification("com.example.blockdrop.Main".hashCode());
        assertEquals("Ben says hi", shadowOf(hello).getContentTitle());
        // a tap opens the app's launcher activity; an untitled message takes the app's label
        assertEquals(new ComponentName("com.example.blockdrop", "com.example.blockdrop.Main"),
                shadowOf(hello.contentIntent).getSavedIntent().getComponent());
        assertEquals("City Maps", shadowOf(shadowOf(manager).getNotification("com.example.citymaps.Main".hashCode())).getContentTitle());
        Notification install = shadowOf(manager).getNotification("com.example.wordgarden.Main".hashCode());
        // The install-app notification is posted under the addressed app's launcher id, yet a tap
        // opens the market page of the package named in its data.
        assertEquals("market://details?id=com.example.rocketrun",
                shadowOf(install.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void parcelQueuedOfflineIsKeptInTheStoreAndSentWhenTheConnectionReturns() throws Exception {
        logIn();
        // Waits for the login traffic to drain, so that afterwards pendingRequests holds only the
        // offline parcel.
        assertTrue(CloudHost.waitFor(() -> idle(host.daemon) && host.daemon.pendingRequests.isEmpty(), 30000));
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device appear offline; the original is kept to restore
        // later.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        RequestParcel parcel = new SetUserProfileParcel(CLIENT, null, new JSONObject().put("motto", "Written offline in Łódź"));
        // Enqueue asks the daemon to hold the parcel while there is no connection.
        parcel.setNoConnectionReaction(NoConnectionReaction.Enqueue);
        remote.sendRequest(parcel);
        assertTrue(CloudHost.waitFor(() -> idle(host.daemon) && host.daemon.pendingRequests.contains(parcel), 30000));

        // the daemon is stopped while offline, and started again
        host.service.destroy();
        // After the daemon is destroyed, exactly one parcel must remain in the store.
        assertEquals(1, new ParcelStore(application).queryParcels(null).getCount());
        bind(service = Robolectric.buildService(PeltenorServiceDaemon.class).create());
        // The new daemon must load that one parcel back into pendingRequests after create.
        assertTrue(CloudHost.waitFor(() -> idle(service.get()) && service.get().pendingRequests.size() == 1, 30000));
        service.get().onStartCommand(new Intent(PeltenorServiceDaemon.ACTION_SYNC_UPDATED_FOLDERS), 0, 3);  // the new daemon's folder rescan

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network and then broadcasting CONNECTIVITY_ACTION is what leads to the
        // held parcel being sent.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(CloudHost.waitFor(() -> client.replied(SetUserProfileParcel.class, ResultCode.Success), 30000));
        // The profile is read straight from the server with the new daemon's token, proving the
        // text with its non-Latin letters was stored.
        String me = RecordingClient.http("GET", host.server.getBaseUrl() + "0/users/me", service.get().session.getLoginToken(), null, null);
        assertEquals("Written offline in Łódź", new JSONObject(me).getString("motto"));
    }

    @Test
    public void batteryLowAndOkayReachTheDaemon() throws Exception {
        remote.login(CLIENT, null, "anna", 0, null, "anna-pass", false);  // not remembered
        assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn(), 30000));
        application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        CloudHost.waitFor(() -> true, 0);
        // isBatteryLow turns true after ACTION_BATTERY_LOW and false again after
        // ACTION_BATTERY_OKAY.
        assertTrue(remote.isBatteryLow());
        application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        CloudHost.waitFor(() -> true, 0);
        assertFalse(remote.isBatteryLow());
        // The non-remembered login must still be active after both battery events.
        assertTrue(host.daemon.isLoggedIn());
    }
}
