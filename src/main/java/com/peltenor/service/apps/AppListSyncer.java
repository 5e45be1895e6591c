package com.peltenor.service.apps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.app.AddApplicationsParcel;
import com.peltenor.service.parcel.app.DeleteApplicationsParcel;
import com.peltenor.service.parcel.app.UpdateAppStatisticsParcel;
import com.peltenor.service.prefs.LocalDaemonCallback;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the applications table of this device's installed packages and reports it to the server
 * under the device id: new packages with AddApplications, whose reply maps them to server app ids,
 * removed ones with DeleteApplications, and counters with UpdateAppStatistics.
 * Launches and foreground time come from the system's usage events; the part of that time spent
 * between an unlock and the next screen-off counts as active time.
 */
public final class AppListSyncer extends LocalDaemonCallback {
    private static final String LOGTAG = "AppListSyncer";

    private final ApplicationDao database;

    /**
     * Package and screen broadcasts reach only receivers registered at run time; they go on to the
     * daemon, which hands them back to handlePackageIntent and handleAlarmOrScreenIntent.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            daemon.startService(new Intent(intent).setClass(daemon, PeltenorServiceDaemon.class));
        }
    };

    private final PendingIntent scanAlarmIntent;

    private boolean userPresent;
    private long lastUsageScan = System.currentTimeMillis();
    private String foregroundPackage;
    private long foregroundSince;

    public AppListSyncer(PeltenorServiceDaemon service) {
        super(service);
        database = new ApplicationDao(service);
        userPresent = ((PowerManager) service.getSystemService(Context.POWER_SERVICE)).isScreenOn();

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        service.registerReceiver(eventReceiver, screenFilter);

        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        service.registerReceiver(eventReceiver, packageFilter);

        // The scan alarm also drives the daemon's push polling and login expiry check.
        Intent intent = new Intent(service, PeltenorServiceDaemon.class);
        intent.setAction(PeltenorServiceDaemon.ACTION_SCAN_APPLICATIONS);
        scanAlarmIntent = PendingIntent.getService(service, PeltenorServiceDaemon.PELTENOR_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, scanAlarmIntent);
    }

    @Override
    public void unregister() {
        daemon.unregisterReceiver(eventReceiver);
        ((AlarmManager) daemon.getSystemService(Context.ALARM_SERVICE)).cancel(scanAlarmIntent);
        database.close();
        super.unregister();
    }

    /**
     * Counts usage up to now; the scan alarm then sends the statistics.
     */
    public void handleAlarmOrScreenIntent(Intent intent) {
        try {
            updateUsage();

            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                userPresent = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                userPresent = false;
            } else if (PeltenorServiceDaemon.ACTION_SCAN_APPLICATIONS.equals(intent.getAction()) && daemon.isLoggedIn()) {
                sendStatistics();
            }
        } catch (Exception ex) {
            Log.d(LOGTAG, "handleAlarmOrScreenIntent", ex);
        }
    }

    public void handlePackageIntent(Intent intent) {
        try {
            String packageName = intent.getData().getSchemeSpecificPart();

            // An update sends REMOVED and ADDED marked as replacing, then REPLACED.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    && !Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
                return;

            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                database.setUninstalled(packageName, new Date());
            } else {
                saveApplication(daemon.getPackageManager().getPackageInfo(packageName, 0));
            }

            if (daemon.isLoggedIn())
                syncWithServer();
        } catch (Exception ex) {
            Log.d(LOGTAG, "handlePackageIntent", ex);
        }
    }

    public String applicationToId(String application) {
        return database.getApplicationId(application);
    }

    public String idToApplication(String applicationId) {
        return database.getPackage(applicationId);
    }

    /**
     * Rescans the installed packages and, once logged in, sends the whole table to the server.
     */
    public void forceSyncWithServer() {
        try {
            scanApplications();

            if (daemon.isLoggedIn())
                syncWithServer();
        } catch (Exception ex) {
            Log.d(LOGTAG, "forceSyncWithServer", ex);
        }
    }

    /**
     * AddApplications replies with the server's apps among those sent, [{"id", "marketId"}];
     * DeleteApplications success ends the server ids of the removed packages.
     */
    @Override
    public void onParcel(RequestParcel parcel) {
        if (!ResultCode.Success.equals(parcel.getResultCode()))
            return;
        try {
            if (AddApplicationsParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
                JSONArray apps = parcel.getReponseJSON().getJSONArray("result");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    database.setApplicationId(app.getString("marketId"), app.getString("id"));
                }
            } else if (DeleteApplicationsParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
                JSONArray appIds = parcel.getJSONParameters().getJSONArray("appIDs");
                for (int i = 0; i < appIds.length(); i++) {
                    database.clearApplicationId(appIds.getString(i));
                }
            }
        } catch (Exception ex) {
            Log.d(LOGTAG, "onParcel", ex);
        }
    }

    @Override
    public void onEvent(String key, String value, String text, long id) {
    }

    @Override
    public void onStateChanged(boolean isIdle) {
    }

    @Override
    public void onIdle() {
    }

    private synchronized void scanApplications() {
        Set<String> installed = new HashSet<String>();
        for (PackageInfo info : daemon.getPackageManager().getInstalledPackages(0)) {
            if (saveApplication(info))
                installed.add(info.packageName);
        }

        // Packages removed while no one listened.
        Cursor cursor = database.getApplications("uninstall_date is null");
        try {
            while (cursor.moveToNext()) {
                if (!installed.contains(cursor.getString(4)))
                    database.setUninstalled(cursor.getString(4), new Date());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Records the package unless it is a system app that was never updated.
     */
    private boolean saveApplication(PackageInfo info) {
        int flags = info.applicationInfo.flags;
        if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
            return false;
        database.saveApplication(info, daemon.getPackageManager().getApplicationLabel(info.applicationInfo).toString());
        return true;
    }

    /**
     * Statistics go first, so that removed packages still report their uninstall date.
     */
    private void syncWithServer() throws JSONException {
        sendStatistics();

        Cursor apps;
        if ((apps = findApplications("app_id is not null and uninstall_date is not null")) != null)
            daemon.sendRequest(new DeleteApplicationsParcel(callbackKey, daemon.getDeviceUID(), apps));
        if ((apps = findApplications("app_id is null and uninstall_date is null")) != null)
            daemon.sendRequest(new AddApplicationsParcel(callbackKey, daemon.getDeviceUID(), apps));
    }

    private void sendStatistics() {
        Cursor apps = findApplications("app_id is not null");
        if (apps != null)
            daemon.sendRequest(new UpdateAppStatisticsParcel(callbackKey, daemon.getDeviceUID(), database, apps));
    }

    /**
     * The matching rows, or null when there are none (the parcels refuse an empty cursor).
     */
    private Cursor findApplications(String selection) {
        Cursor cursor = database.getApplications(selection);
        if (cursor.getCount() > 0)
            return cursor;
        cursor.close();
        return null;
    }

    /**
     * A launch is a package coming to the front after another one; its time in front lasts until
     * it goes to the background.
     */
    private void updateUsage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        long now = System.currentTimeMillis();
        UsageEvents events = ((UsageStatsManager) daemon.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryEvents(lastUsageScan, now);
        UsageEvents.Event event = new UsageEvents.Event();

        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (!event.getPackageName().equals(foregroundPackage))
                    addUsage(event.getPackageName(), 1, 0);
                foregroundPackage = event.getPackageName();
                foregroundSince = event.getTimeStamp();
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && foregroundSince > 0 && event.getPackageName().equals(foregroundPackage)) {
                addUsage(foregroundPackage, 0, event.getTimeStamp() - foregroundSince);
                foregroundSince = 0;
            }
        }
        if (foregroundSince > 0) {
            addUsage(foregroundPackage, 0, now - foregroundSince);
            foregroundSince = now;
        }
        lastUsageScan = now;
    }

    private void addUsage(String packageName, int launches, long time) {
        database.addUsage(packageName, launches, time, userPresent ? time : 0);
    }
}
