/*
 * Keeps a SQLite catalogue for file syncing: local folders, their files, the application names and
 * MIME types linked to each folder, and a MIME-type table. The constructor loads the mime_types
 * table once into static maps that every instance shares, and the static lookup methods read only
 * those maps, so they return null, empty or 0 until a first instance exists. addSyncFolder creates
 * the directory, inserts or updates its folders row, then links MIME types through folder_to_mime
 * and an application name through folder_to_apps. removeFolder undoes those links and deletes the
 * folder and its file rows once either link set is empty. Methods taking a database use the
 * caller's handle (query methods fall back to getDatabase() on null), while removeSyncFolder,
 * addFileInTransaction and deleteFile open a writable handle, run in a transaction and release it;
 * caught errors go to dispatchError instead of being thrown.
 */
package com.peltenor.service.filesync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import android.util.SparseArray;

import com.peltenor.service.account.SqliteAccessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FileSyncDataProvider extends SqliteAccessor {

    /** The Constant folderColumns. */
    static public final String[] folderColumns = {
            "[_id]", "[folder_name]", "[remote_name]",
            "[sync_type]", "[last_sync]"
    };

    /** The Constant fileColumns. */
    static public final String[] fileColumns   = {
            "[_id]", "[folder_id]", "[file_path]", "[remote_path]",
            "[rev]", "[hash]", "[bytes]", "[modified]",
            "[incomplete]", "[mime_id]", "[deleted]", "[sync_type]"
    };

    /** The Constant applicationColumns. */
    static public final String[] applicationColumns = {
            "[_id]", "[app_name]"
    };

    /** The Constant folderApplicationColumns. */
    static public final String[] folderApplicationColumns = {
            "[app_id]", "[folder_id]"
    };

    /** The Constant mimeTypeColumns. */
    static public final String[] mimeTypeColumns = {
            "[_id]", "[mime_type]", "[extensions]"
    };

    /** The Constant folderMimeColumns. */
    static public final String[] folderMimeColumns = {
            "[folder_id]", "[mime_id]"
    };

    /**
     * MIME name to its raw comma-separated extension string; null until the first constructor
     * call, and all four maps are filled together.
     */
    private static Map mimeExtensions = null;
    /**
     * Single extension to MIME name; when two MIME rows list the same extension, the row read
     * later wins.
     */
    private static Map mimeByExtension = null;
    private static SparseArray mimeNamesById = null;
    private static Map mimeIdsByName = null;

    /**
     * The helper is handed to the superclass before loadMimeTypes runs, because the MIME query
     * needs getDatabase() to work.
     */
    public FileSyncDataProvider(Context context) {
        super(context, new FileSyncDatabaseHelper(context));

        loadMimeTypes();
    }

    /**
     * Runs its body only while mimeExtensions is null, so the maps are built once per process; if
     * the query throws, the maps stay assigned but empty and are not reloaded by later instances.
     */
    private void loadMimeTypes() {
        if (mimeExtensions == null) {
            mimeExtensions = new HashMap();
            mimeNamesById = new SparseArray();
            mimeByExtension = new HashMap();
            mimeIdsByName = new HashMap();
            Cursor mimeCursor = null;
            try {
                mimeCursor = getDatabase().query("[mime_types]", mimeTypeColumns, null, null, null, null, null);
                if (mimeCursor.moveToFirst()) {
                    do {
                        mimeExtensions.put(mimeCursor.getString(1), mimeCursor.getString(2));
                        mimeNamesById.put(mimeCursor.getInt(0), mimeCursor.getString(1));
                        mimeIdsByName.put(mimeCursor.getString(1), mimeCursor.getInt(0));

                        // Splits on commas without trimming, so a stored "jpg,jpeg" yields the
                        // keys "jpg" and "jpeg" while "jpg, jpeg" would yield " jpeg" with a
                        // leading space.
                        String[] extensions = mimeCursor.getString(2).split("\\,");
                        for (String extension : extensions) {
                            mimeByExtension.put(extension, mimeCursor.getString(1));
                        }
                    } while (mimeCursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("FileSyncDataProvider", "fillMimeToExt", e);
            } finally {
                if (mimeCursor != null) {
                    mimeCursor.close();
                }
            }
        }
    }

    /**
     * Lowercases the argument but not the stored keys, so only MIME names stored in lowercase can
     * match; returns null when the cache is unloaded or the name is unknown.
     */
    public static String[] getExtensionsForMime(String mime) {
        String[] extensions = null;

        if (mimeExtensions != null) {
            String normMime = mime.toLowerCase();
            if (mimeExtensions.containsKey(normMime)) {
                extensions = ((String)mimeExtensions.get(normMime)).split("\\,");
            }
        }

        return extensions;
    }

    /**
     * Concatenates the extension lists of every known MIME name in order, skipping unknown names
     * and keeping duplicates; the result is an empty array, never null, when nothing matches or
     * the cache is unloaded.
     */
    public static String[] getExtensionsForMimes(String[] mimes) {
        ArrayList extensions = new ArrayList();

        if (mimeExtensions != null && mimes != null) {
            for (String mime : mimes) {
                String normMime = mime.toLowerCase();
                if (mimeExtensions.containsKey(normMime)) {
                    String[] exts = ((String) mimeExtensions.get(normMime)).split("\\,");
                    if (exts != null) {
                        for (String ext : exts) {
                            extensions.add(ext);
                        }
                    }
                }
            }
        }

        return (String[])extensions.toArray(new String[extensions.size()]);
    }

    /**
     * Same walk as getExtensionsForMimes but prefixes each entry with a dot, so a stored list
     * "jpg,jpeg" gives ".jpg" and ".jpeg".
     */
    public static String[] getDottedExtensions(String[] mimes) {
        ArrayList extensions = new ArrayList();

        if (mimeExtensions != null && mimes != null) {
            for (String mime : mimes) {
                String normMime = mime.toLowerCase();
                if (mimeExtensions.containsKey(normMime)) {
                    String[] exts = ((String) mimeExtensions.get(normMime)).split("\\,");
                    if (exts != null) {
                        for (String ext : exts) {
                            extensions.add("." + ext);
                        }
                    }
                }
            }
        }

        return (String[])extensions.toArray(new String[extensions.size()]);
    }

    /**
     * The lowercased argument must match a stored extension exactly, so it is expected without a
     * leading dot; returns null when unknown or the cache is unloaded.
     */
    public static String getMimeForExtension(String extension) {
        String mime = null;

        if (mimeByExtension != null) {
            String normExt = extension.toLowerCase();
            if (mimeByExtension.containsKey(normExt)) {
                mime = (String)mimeByExtension.get(normExt);
            }
        }

        return mime;
    }

    public static String getMimeNameById(Integer id) {
        // The Integer is unboxed for SparseArray.get, so a null id throws; an unknown id yields
        // null.
        return mimeNamesById != null ? (String) mimeNamesById.get(id) : null;
    }

    public static int getMimeIdByName(String mime) {
        // Unlike the other lookups the name is not lowercased, so case must match the table; 0 is
        // returned both for an unknown name and for an unloaded cache.
        return (mimeIdsByName != null && mimeIdsByName.containsKey(mime)) ? (Integer) mimeIdsByName.get(mime) : 0;
    }

    /**
     * Returns at most 1000 rows, or null if the query threw; the caller owns the cursor and must
     * close it.
     */
    public Cursor getFolders(SQLiteDatabase database) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            dataCursor = database.query("folders", folderColumns, null, null, null, null, null, "1000");
        } catch (Exception e) {
            dispatchError("Error getting folders", e);
        }
        return dataCursor;
    }

    public Cursor getFolderByName(SQLiteDatabase database, String name) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            // Matches folder_name, which addSyncFolder fills with the local directory path, not
            // with the application name it receives.
            dataCursor = database.query("folders", folderColumns, folderColumns[1]+"=?", new String[] {
                name
            }, null, null, null, "1");
        } catch (Exception e) {
            dispatchError("Error getting folder", e);
        }
        return dataCursor;
    }

    public Cursor getFolderByRemoteName(SQLiteDatabase database, String name) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            // Matches remote_name; limited to one row, and null is returned if the query throws.
            dataCursor = database.query("folders", folderColumns, folderColumns[2]+"=?", new String[] {
                    name
            }, null, null, null, "1");
        } catch (Exception e) {
            dispatchError("Error getting folder", e);
        }
        return dataCursor;
    }

    public Cursor getFolderById(SQLiteDatabase database, int id) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            // The id travels as a string bind argument; SQLite's column affinity lets it compare
            // with the integer _id.
            dataCursor = database.query("folders", folderColumns, folderColumns[0]+"=?", new String[] {
                Integer.toString(id)
            }, null, null, null, "1");
        } catch (Exception e) {
            dispatchError("Error getting folder", e);
        }
        return dataCursor;
    }

    /**
     * Returns the folder id, or 0 when the directory cannot be used or the lookup throws; the
     * database must not be null because there is no getDatabase() fallback here.
     */
    public int addSyncFolder(SQLiteDatabase database, String name, String folder, String remoteName, String[] mimeTypes, int syncType) {
        int id = 0;

        File f = new File(folder);
        // Creating the directory first means a missing local folder is made rather than rejected;
        // the checks below then refuse files and hidden directories.
        f.mkdirs();
        if (f.exists() && f.isDirectory() && !f.isHidden()) {
            try {
                Cursor dataCursor = null;
                try {
                    // Looks the folder up by its local path in folder_name; a hit switches the
                    // method to the update branch below.
                    dataCursor = database.query("folders", new String[] {folderColumns[0]}, folderColumns[1]+"=?", new String[]{folder}, null, null, null, "1");
                    if (dataCursor.moveToFirst()) {
                        id = dataCursor.getInt(0);
                    }
                } finally {
                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                }

                ContentValues values = new ContentValues();

                if (id == 0) {
                    // New ids come from nextId rather than SQLite autoincrement, and the
                    // assignment inside put keeps id for the link steps that follow.
                    values.put(folderColumns[0], (id = nextId(database, "folders")));
                    values.put(folderColumns[1], folder);
                    values.put(folderColumns[2], remoteName);
                    values.put(folderColumns[3], syncType);
                    database.insert("folders", null, values);
                } else {
                    // An existing folder only gets its sync_type refreshed; remote_name keeps its
                    // first value.
                    values.put(folderColumns[3], syncType);
                    database.update("folders", values, folderColumns[0]+"=?", new String[]{Integer.toString(id)});
                }

                // Links run on every call, new or existing folder; both helpers skip links that
                // already exist, so registering the same folder twice adds no duplicate rows.
                addFolderMimeTypes(database, id, mimeTypes);
                addFolderApplications(database, id, new String[]{name});

            } catch (Exception e) {
                dispatchError("Adding sync folder failed", e);
            }
        }
        else {
            // The 0 result is how callers learn the registration failed, alongside the dispatched
            // FileNotFoundException.
            dispatchError("Ffolder does not exists: " + folder,  new FileNotFoundException(folder));
            id = 0;
        }
        return id;
    }

    /**
     * Returns the folder id while it is still in use, and 0 when the folder was not found or has
     * just been deleted.
     */
    public int removeFolder(SQLiteDatabase database, String name, String folder, String[] mimeTypes) {
        int id = 0;

        try {
            Cursor dataCursor = null;
            try {
                dataCursor = database.query("folders", new String[] {folderColumns[0]}, folderColumns[1]+"=?", new String[]{folder}, null, null, null, "1");
                if (dataCursor.moveToFirst()) {
                    id = dataCursor.getInt(0);
                }
            } finally {
                if (dataCursor != null) {
                    dataCursor.close();
                }
            }

            if (id > 0) {

                // removeFolderMimeTypes returns 0 both when no MIME links remain and when its
                // deletes fail, and either result leads to the folder being deleted below.
                int mimesAffected = removeFolderMimeTypes(database, id, mimeTypes);
                int appsAffected = removeFolderApplications(database, id, new String[]{name});

                // Example: a folder linked to apps A and B and two MIME types; removing A with one
                // of its types leaves counts 1 and 1, so the folder survives and its id is
                // returned. Either count reaching 0 deletes it.
                if (mimesAffected ==0 || appsAffected == 0) {

                    // File rows go first so none are left pointing at a deleted folder id.
                    database.delete("[files]", fileColumns[1]+"=?",
                            new String[]{Integer.toString(id)});

                    database.delete("folders", folderColumns[0]+"=?",
                            new String[]{Integer.toString(id)});

                    id = 0;
                }
            }

        } catch (Exception e) {
            dispatchError("Adding sync folder failed", e);
        }

        return id;
    }

    /**
     * Wraps removeFolder in a transaction on a writable handle; removeFolder catches its own
     * errors, so the transaction is normally marked successful and whatever steps completed are
     * committed.
     */
    public int removeSyncFolder(String name, String folder, String[] mimeTypes) {
        int id = 0;

        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        try {
            id = removeFolder(database, name, folder, mimeTypes);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            dispatchError("Deleting sync folder failed", e);
        } finally {
            database.endTransaction();
            // The handle from getWritableDatabase is released in finally even when the transaction
            // fails.
            releaseDatabase(database);
        }
        return id;
    }

    /**
     * Resolves each linked mime_id to a name through the static cache, so an id missing from the
     * cache becomes a null entry; returns null when the folder has no links or the query throws.
     */
    public String[] getFolderMimeTypes(SQLiteDatabase database, int folderId) {
        String[] mimeTypes = null;
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            dataCursor = database.query("[folder_to_mime]", folderMimeColumns, folderMimeColumns[0]+"=?", new String[] {
                Integer.toString(folderId)
            }, null, null, null, "1000");

            if (dataCursor.moveToFirst()) {
                mimeTypes = new String[dataCursor.getCount()];

                int i = 0;
                do {
                    if (i<mimeTypes.length) {
                        mimeTypes[i++] = getMimeNameById(dataCursor.getInt(1));
                    }
                    else break;
                } while (dataCursor.moveToNext());
            }
        } catch (Exception e) {
            dispatchError("Error getting folder mime types", e);
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
        return mimeTypes;
    }

    /**
     * The join of folder_to_mime (A) with mime_types (B) checks by MIME name whether a link
     * already exists, and only missing ones are inserted; names are compared exactly, without
     * lowercasing.
     */
    private void addFolderMimeTypes(SQLiteDatabase database, int folderId, String[] mimeTypes) {
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(String.format("%s as A inner join %s as B on (B.%s=A.%s)", "[folder_to_mime]",
                    "[mime_types]", mimeTypeColumns[0], folderMimeColumns[1]));

            for (String mime : mimeTypes) {
                Cursor cursor = null;
                try {
                    cursor = qb.query(database, new String[]{"B."+mimeTypeColumns[1]}, "A."+folderMimeColumns[0]+"=? and B."+mimeTypeColumns[1]+"=?",
                            new String[]{Integer.toString(folderId), mime}, null, null, null);

                    if (!cursor.moveToFirst()) {
                        // Add
                        addFolderMimeType(database, folderId, mime);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        } catch (Exception e) {
            dispatchError("Mime types adding failed", e);
        }
    }

    /**
     * Deletes each named link through a subquery that turns the name into its mime_types id, then
     * counts the links left for the folder; qb is declared outside the first try so the count
     * reuses the same join.
     */
    private int removeFolderMimeTypes(SQLiteDatabase database, int folderId, String[] mimeTypes) {
        int mimeTypesCount = 0;

        SQLiteQueryBuilder qb;
        try {
            qb = new SQLiteQueryBuilder();
            qb.setTables(String.format("%s as A inner join %s as B on (B.%s=A.%s)", "[folder_to_mime]",
                    "[mime_types]", mimeTypeColumns[0], folderMimeColumns[1]));

            for (String mime : mimeTypes) {
                // A name absent from mime_types makes the subquery empty, so that iteration
                // deletes nothing.
                database.delete("[folder_to_mime]", folderMimeColumns[0]+"=? and "+folderMimeColumns[1]+" in (select "
                        +mimeTypeColumns[0]+" from [mime_types] where "+mimeTypeColumns[1]+"=?)",
                        new String[]{Integer.toString(folderId), mime});
            }
        } catch (Exception e) {
            dispatchError("Mime types deleting failed", e);
            return 0;
        }

        Cursor cursor = null;
        try {
            // The join counts only links whose mime_id still exists in mime_types, and that count
            // is the return value.
            cursor = qb.query(database, new String[]{"count(B."+ mimeTypeColumns[1] + ")"}, "A."+folderMimeColumns[0]+"=?",
                    new String[]{Integer.toString(folderId)}, null, null, null);

            if (cursor.moveToFirst()) {
                mimeTypesCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            dispatchError("Mime types deleting failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mimeTypesCount;
    }

    /**
     * Resolves the name to its id in mime_types; an unknown name inserts nothing and reports
     * nothing.
     */
    private void addFolderMimeType(SQLiteDatabase database, int folderId, String mime) {
        Cursor cursor = null;
        try {
            cursor = database.query("[mime_types]", mimeTypeColumns, mimeTypeColumns[1]+"=?",
                    new String[] {mime}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();

                values.put(folderMimeColumns[0], folderId);
                values.put(folderMimeColumns[1], cursor.getInt(0));

                database.insert("[folder_to_mime]", null, values);
            }
        } catch (Exception e) {
            dispatchError("Mime type adding failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Joins folder_to_apps (A) with applications (B) to get the names linked to the folder;
     * returns null when there are none or the query throws.
     */
    public String[] getFolderApplications(SQLiteDatabase database, int folderId) {
        String[] applications = null;
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(String.format("%s as A inner join %s as B on (B.%s=A.%s)", "[folder_to_apps]",
                    "[applications]", applicationColumns[0], folderApplicationColumns[0]));

            dataCursor = qb.query(database, new String[]{"B." + applicationColumns[1]}, "A." + folderApplicationColumns[1] + "=?",
                    new String[]{Integer.toString(folderId)}, null, null, null);

            if (dataCursor.moveToFirst()) {
                applications = new String[dataCursor.getCount()];
                int i = 0;
                do {
                    applications[i++] = dataCursor.getString(0);
                } while (dataCursor.moveToNext());
            }
        } catch (Exception e) {
            dispatchError("Error getting folder applications", e);
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
        return applications;
    }

    /**
     * Finds the file's folder through getFileById, whose column 1 is folder_id, then runs the same
     * application join as getFolderApplications; returns null when the file does not exist.
     */
    public String[] getFileApplications(SQLiteDatabase database, int fileId) {
        String[] applications = null;
        if (database == null) database = getDatabase();
        Cursor fileCursor = null;
        Cursor dataCursor = null;
        try {
            fileCursor = getFileById(database, fileId);
            if (fileCursor != null && fileCursor.moveToFirst()) {
                int folderId = fileCursor.getInt(1);
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(String.format("%s as A inner join %s as B on (B.%s=A.%s)", "[folder_to_apps]",
                        "[applications]", applicationColumns[0], folderApplicationColumns[0]));

                dataCursor = qb.query(database, new String[]{"B." + applicationColumns[1]}, "A." + folderApplicationColumns[1] + "=?",
                        new String[]{Integer.toString(folderId)}, null, null, null);

                if (dataCursor.moveToFirst()) {
                    applications = new String[dataCursor.getCount()];
                    int i = 0;
                    do {
                        applications[i++] = dataCursor.getString(0);
                    } while (dataCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            dispatchError("Error getting folder applications", e);
        } finally {
            // Both cursors belong to this method, so both are closed here whatever path was taken.
            if (fileCursor != null) {
                fileCursor.close();
            }
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
        return applications;
    }

    /**
     * Each name gets its own try, so a failure for one application is dispatched and the loop goes
     * on with the next.
     */
    private void addFolderApplications(SQLiteDatabase database, int folderId, String[] applications) {
        for (String application : applications)
        {
            Cursor cursor = null;
            Cursor cursor2 = null;
            try {

                int appId = 0;
                cursor = database.query("[applications]", new String[] {applicationColumns[0]}, applicationColumns[1]+"=?", new String[]{
                        application
                }, null, null, null, "1");
                // Unknown application names get a new applications row with an id from nextId;
                // known names reuse their existing id.
                if (!cursor.moveToFirst()) {
                    // Add details
                    ContentValues values = new ContentValues();

                    values.put(applicationColumns[0], (appId = nextId(database, "[applications]")));
                    values.put(applicationColumns[1], application);

                    database.insert("[applications]", null, values);
                } else {
                    appId = cursor.getInt(0);
                }

                // The link is inserted only when no row for this folder and app pair exists, so
                // links stay unique.
                cursor2 = database.query("[folder_to_apps]", folderApplicationColumns,
                        folderApplicationColumns[1]+"=? and "+folderApplicationColumns[0]+"=?", new String[]{
                        Integer.toString(folderId),
                        Integer.toString(appId)
                }, null, null, null);
                if (!cursor2.moveToFirst()) {
                    // Link application to folder if not already linked
                    ContentValues values = new ContentValues();

                    values.put(folderApplicationColumns[1], folderId);
                    values.put(folderApplicationColumns[0], appId);

                    database.insert("[folder_to_apps]", null, values);
                }

            } catch (Exception e) {
                dispatchError("Application to folder adding failed", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }
    }

    /**
     * Unlinks each named application from the folder, skipping names with no applications row, and
     * returns how many links remain, or 0 if the count query fails; removeFolder treats 0 as the
     * signal to delete the folder.
     */
    private int removeFolderApplications(SQLiteDatabase database, int folderId, String[] applications) {
        int count = 0;

        for (String application : applications)
        {
            Cursor cursor = null;
            try {
                int appId = 0;
                cursor = database.query("[applications]", new String[] {applicationColumns[0]}, applicationColumns[1]+"=?", new String[]{
                        application
                }, null, null, null, "1");
                if (cursor.moveToFirst()) {
                    // Remove
                    appId = cursor.getInt(0);
                    database.delete("[folder_to_apps]",
                            folderApplicationColumns[1]+"=? and "+ folderApplicationColumns[0]+"=?", new String[]{
                            Integer.toString(folderId),
                            Integer.toString(appId)});
                }
            } catch (Exception e) {
                dispatchError("Application to folder deletion failed", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Cursor cursor2 = null;
        try {
            cursor2 = database.query("[folder_to_apps]", new String[]{"count("+folderApplicationColumns[0]+")"}, folderApplicationColumns[1]+"=?",
                    new String[]{Integer.toString(folderId)}, null, null, null);

            if (cursor2.moveToFirst()) {
                count = cursor2.getInt(0);
            } else count = 0;
        } catch (Exception e) {
            dispatchError("Application count failed", e);
            count = 0;
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }

        return count;
    }

    /**
     * Inserts or updates a files row from caller-built ContentValues whose keys are fileColumns
     * names, and returns the row id, or 0 on failure.
     */
    public int addFile(SQLiteDatabase database, ContentValues item) {

        // An explicit _id in the item takes priority; only when it is absent does the path lookup
        // below run.
        int id = item.containsKey(fileColumns[0]) ? item.getAsInteger(fileColumns[0]) : 0;
        String fileName = item.containsKey(fileColumns[2]) ? item.getAsString(fileColumns[2]) : null;
        File f = fileName != null?new File(fileName):null;

        try {
            Cursor dataCursor = null;
            if (id == 0) {
                try {
                    // Looks up by the absolute form of file_path, so a match needs the stored path
                    // to be absolute; an item with neither _id nor file_path leaves f null, the
                    // call throws, and 0 is returned.
                    dataCursor = database.query("[files]", new String[]{fileColumns[0]}, fileColumns[2] + "=?", new String[]{f.getAbsolutePath()}, null, null, null, "1");
                    if (dataCursor.moveToFirst()) {
                        id = dataCursor.getInt(0);
                    }
                } finally {
                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                }
            }

            if (id == 0) {
                // Add
                item.put(fileColumns[0], (id = nextId(database, "[files]")));
                database.insert("[files]", null, item);
            } else {
                // Save update
                item.remove(fileColumns[0]);
                database.update("[files]", item, fileColumns[0]+"=?",new String[]{Integer.toString(id)});
            }
        } catch (Exception e) {
            dispatchError("File adding failed", e);
        }

        return id;
    }

    /**
     * Runs addFile inside its own transaction on a writable handle; because addFile catches its
     * errors, a failed insert still reaches setTransactionSuccessful and the method returns 0.
     */
    public int addFileInTransaction(ContentValues item) {
        int id = 0;
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        try {
            id = addFile(database, item);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            dispatchError("File adding failed", e);
        } finally {
            database.endTransaction();
            releaseDatabase(database);
        }

        return id;
    }

    /**
     * Returns at most 1000 file rows of the folder with the full fileColumns projection; the
     * caller must close the cursor.
     */
    public Cursor getFilesInFolder(SQLiteDatabase database, int folderId) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            dataCursor = database.query("[files]", fileColumns, fileColumns[1]+"=?", new String[]{Integer.toString(folderId)}, null, null, null, "1000");
        } catch (Exception e) {
            dispatchError("Error getting files in folder", e);
        }
        return dataCursor;
    }

    public Cursor getFileById(SQLiteDatabase database, int fileId) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            // Limited to one row; the cursor is null only if the query throws, so callers such as
            // getFileApplications check for null.
            dataCursor = database.query("[files]", fileColumns, fileColumns[0]+"=?", new String[]{Integer.toString(fileId)}, null, null, null, "1");
        } catch (Exception e) {
            dispatchError("Error getting file", e);
        }
        return dataCursor;
    }

    public Cursor getFileByPath(SQLiteDatabase database, String path) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            // Compares the path exactly as given, so it must match the stored file_path text
            // character for character.
            dataCursor = database.query("[files]", fileColumns, fileColumns[2]+"=?", new String[]{path}, null, null, null, "1");
        } catch (Exception e) {
            dispatchError("Error getting file", e);
        }
        return dataCursor;
    }

    public Cursor getFileByRemotePath(SQLiteDatabase database, String path) {
        Cursor dataCursor = null;
        if (database == null) database = getDatabase();
        try {
            // Matches remote_path exactly; limited to one row.
            dataCursor = database.query("[files]", fileColumns, fileColumns[3]+"=?", new String[]{path}, null, null, null, "1");
        } catch (Exception e) {
            dispatchError("Error getting file", e);
        }
        return dataCursor;
    }

    /**
     * Removes only the files row in its own transaction; nothing on disk is touched and the folder
     * rows are left as they are.
     */
    public void deleteFile(int fileId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("[files]", fileColumns[0]+"=?",new String[]{Integer.toString(fileId)});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            dispatchError("Error deleting file", e);
        } finally {
            database.endTransaction();
            releaseDatabase(database);
        }
    }

}
