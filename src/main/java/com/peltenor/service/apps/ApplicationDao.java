/*
 * Keeps one SQLite row per package in the applications table of applications.db. saveApplication
 * adds or refreshes a package's row, setUninstalled marks it gone, addUsage adds to its counters,
 * and the id setters tie it to a server app id that findValue looks up in either direction. Most
 * statements name their columns by index into the shared column array, so those indices must match
 * the table the helper creates. Reads go through getDatabase and writes through
 * getWritableDatabase, both from the accessor, which also supplies the date format.
 */
package com.peltenor.service.apps;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltenor.service.account.SqliteAccessor;

import java.util.Date;

/**
 * The applications table: one row per installed package, kept by AppListSyncer and read through
 * AppStatisticsProvider. Dates are stored as text in the accessor's date format.
 */
public final class ApplicationDao extends SqliteAccessor {

    /**
     * Aliased from ApplicationColumns, so columns[4] below is package, columns[7] uninstall_date
     * and columns[1] app_id; a reorder there would point every indexed write here at another
     * column.
     */
    private static final String[] columns = ApplicationColumns.columns;

    public ApplicationDao(Context context) {
        // The helper creates the table on the first open of applications.db.
        super(context, new ApplicationDbHelper(context));
    }

    /**
     * All columns, in ApplicationColumns order, of the rows matching the selection.
     */
    public Cursor getApplications(String selection) {
        return getDatabase().query("applications", columns, selection, null, null, null, null);
    }

    /**
     * Inserts or refreshes the row of an installed package. A package installed again loses its
     * uninstall date and keeps its counters.
     */
    public void saveApplication(PackageInfo info, String name) {
        // The package name stays out of values at first so the update below does not rewrite its
        // own key; it is added only for the insert.
        ContentValues values = new ContentValues();
        values.put(columns[2], info.applicationInfo.uid);
        values.put(columns[3], name);
        values.put(columns[5], info.versionName);
        values.put(columns[6], dateFormat.format(new Date(info.firstInstallTime)));
        values.putNull(columns[7]);

        SQLiteDatabase database = getWritableDatabase();
        // Update first, keyed on the unique package column; zero rows changed means the package is
        // new, so it is inserted. The counters are not in values, so an update leaves them and an
        // insert takes their 0 defaults.
        if (database.update("applications", values, columns[4] + "=?", new String[] { info.packageName }) == 0) {
            values.put(columns[4], info.packageName);
            database.insert("applications", null, values);
        }
    }

    public void setUninstalled(String packageName, Date date) {
        ContentValues values = new ContentValues();
        values.put(columns[7], dateFormat.format(date));
        // The is-null condition keeps the first uninstall date: a second call for a package
        // already marked gone changes no row.
        getWritableDatabase().update("applications", values, columns[4] + "=? and " + columns[7] + " is null",
                new String[] { packageName });
    }

    public void addUsage(String packageName, int launches, long foregroundTime, long activeTime) {
        // Adds in one statement rather than reading and writing back; a package with no row
        // matches nothing, so its usage is dropped.
        getWritableDatabase().execSQL("update applications set launch_count = launch_count + ?,"
                + " foreground_time = foreground_time + ?, active_time = active_time + ? where package = ?",
                new Object[] { launches, foregroundTime, activeTime, packageName });
    }

    public void setApplicationId(String packageName, String appId) {
        ContentValues values = new ContentValues();
        values.put(columns[1], appId);
        getWritableDatabase().update("applications", values, columns[4] + "=?", new String[] { packageName });
    }

    /**
     * Forgets the server id of an uninstalled package once the server has dropped it.
     */
    public void clearApplicationId(String appId) {
        ContentValues values = new ContentValues();
        values.putNull(columns[1]);
        // The not-null condition limits the clear to uninstalled rows, so an installed package
        // sharing that id keeps it.
        getWritableDatabase().update("applications", values, columns[1] + "=? and " + columns[7] + " is not null",
                new String[] { appId });
    }

    public String getApplicationId(String packageName) {
        return findValue(columns[1], columns[4], packageName);
    }

    public String getPackage(String appId) {
        return findValue(columns[4], columns[1], appId);
    }

    /**
     * Gives the first matching row's value as a string, or null when no row matches or the value
     * itself is null; the cursor is closed on both paths.
     */
    private String findValue(String column, String keyColumn, String key) {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query("applications", new String[] { column }, keyColumn + "=?",
                    new String[] { key }, null, null, null);
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private static final class ApplicationDbHelper extends SQLiteOpenHelper {

        ApplicationDbHelper(Context context) {
            // Schema version 1; onUpgrade does nothing, so any later schema change needs its steps
            // added there.
            super(context, "applications.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // package is NOT NULL UNIQUE, which the update-then-insert in saveApplication relies
            // on; the counters default to 0 so addUsage's additions start from zero.
            db.execSQL("CREATE TABLE IF NOT EXISTS [applications] ("
                    + " [_id] INTEGER PRIMARY KEY,"
                    + " [app_id] TEXT,"
                    + " [system_app_id] INT,"
                    + " [name] TEXT,"
                    + " [package] TEXT NOT NULL UNIQUE,"
                    + " [version] TEXT,"
                    + " [install_date] TIMESTAMP,"
                    + " [uninstall_date] TIMESTAMP,"
                    + " [launch_count] INT NOT NULL DEFAULT 0,"
                    + " [active_time] INT NOT NULL DEFAULT 0,"
                    + " [foreground_time] INT NOT NULL DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
