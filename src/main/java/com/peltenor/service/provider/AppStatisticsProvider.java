/*
 * Read-only content provider over the "applications" table reached through ApplicationDao. The
 * static block registers two URI patterns under the authority, the whole table and one row by
 * numeric id, and query and getType both switch on that match. Query cursors are tied to the
 * requested URI for change notifications. Insert, delete and update change nothing and return null
 * or zero.
 */
package com.peltenor.service.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.peltenor.service.apps.ApplicationColumns;
import com.peltenor.service.apps.ApplicationDao;

public class AppStatisticsProvider extends ContentProvider {
    private static final String logTag = AppStatisticsProvider.class.getSimpleName();
    private ApplicationDao dbHelper;
    /**
     * Built with NO_MATCH, so any URI not registered in the static block falls to the default
     * branches, which throw IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final String AUTHORITY = "com.peltenor.service.provider.app";
    public static final int ALL_APPLICATIONS = 1;
    public static final int ONE_APPLICATION = 2;

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database itself is fetched through getDatabase on each
        // query. Returning true reports a successful start.
        dbHelper = new ApplicationDao(getContext());
        return (true);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;

        try {
            String query;

            switch (uriMatcher.match(uri)) {
                case ALL_APPLICATIONS:
                    result = dbHelper.getDatabase().query("applications", projection, selection, selectionArgs, null, null, sortOrder);
                    break;

                case ONE_APPLICATION:
                    // Filters on the second entry of ApplicationColumns.columns; for
                    // ".../applications/42" the bound value is "42" from the last path segment,
                    // and any caller selection and arguments are ignored.
                    query = ApplicationColumns.columns[1] + "=?";
                    result = dbHelper.getDatabase().query("applications", projection, query, new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }

            if (result != null) {
                // Lets the cursor learn of changes that are notified on this URI.
                result.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } catch (Exception ex) {
            Log.d(logTag, "query", ex);
            // an unsupported address or a database error reaches the caller, unlike an empty result
            throw ex;
        }

        return (result);
    }

    @Override
    public String getType(Uri uri) {
        String result;

        // Matches the same patterns as query: the dir type for the table, the item type for one
        // row, and an exception for anything else.
        switch (uriMatcher.match(uri)) {
            case ALL_APPLICATIONS:
                result = "vnd.android.cursor.dir/vnd.com.peltenor.service.provider.app.applications";
                break;

            case ONE_APPLICATION:
                result = "vnd.android.cursor.item/vnd.com.peltenor.service.provider.app.applications";
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return (result);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted; null means no row URI was created.
        return (null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, so zero rows are reported.
        return (0);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated, so zero rows are reported.
        return (0);
    }

    static {
        uriMatcher.addURI(AUTHORITY, "applications", ALL_APPLICATIONS);
        // "#" matches only a numeric segment, so ".../applications/abc" does not match and query
        // throws IllegalArgumentException.
        uriMatcher.addURI(AUTHORITY, "applications/#", ONE_APPLICATION);
    }
}
