/*
 * Turns file-system events for one watched folder into rows in the sync database, then asks the
 * owning FileSyncManager to rescan the folder and upload. Close-write and moved-to events go
 * through handleFilesAdded, which builds a file row for each path lying directly in the folder.
 * Delete and moved-from events go through handleFilesRemoved, which rewrites each known file's row
 * with column 10 set to 1. Created and attribute-changed events are only logged. Both handlers
 * skip any path that is a key in owner.pendingDownloads, and each opens and closes its own
 * FileSyncDataProvider.
 */
package com.peltenor.service.filesync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.peltenor.service.fileobserver.FileSystemObserver;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.FilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

class FolderSyncObserver implements FileSystemObserver {
    final FileSyncManager owner;

    private final String uuid;
    private final int folderId;
    private final String folderName;

    public FolderSyncObserver(FileSyncManager owner, String folderName, int folderId) {
        this.owner = owner;
        // Each instance gets a fresh random id, so two observers on the same folder still have
        // distinct ids.
        this.uuid = UUID.randomUUID().toString();
        this.folderId = folderId;
        this.folderName = folderName;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void onAttributeChanged(String[] paths) {
        // Attribute changes are only logged, the count first and then one line per path.
        FileSyncManager.logWithThread(String.format(
                "[%s] new info: %d", folderName, paths.length));
        for (String path : paths) {
            FileSyncManager.logWithThread("\tfile: " + path);
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Works inside one transaction on its own writable database: the folder's row is read once,
     * and each path whose parent is the folder's stored path gets a full row passed to addFile.
     * Any exception is logged and rolls back every row written in this call, yet uploadNewFiles
     * still runs afterwards with the ids collected before the failure.
     */
    private void handleFilesAdded(String[] paths) {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        FileSyncDataProvider dataProvider = new FileSyncDataProvider(owner.context);
        SQLiteDatabase db = dataProvider.getWritableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = dataProvider.getFolderById(db, folderId);
            // If the folder has no row, nothing is written and an empty id list is still passed
            // on.
            if (cursor != null && cursor.moveToFirst()) {
                for (String path : paths) {
                    if (owner.pendingDownloads.containsKey(path)) {
                        continue;
                    }
                    FileSyncManager.logWithThread("\tfile: " + path);
                    String remoteFolder = cursor.getString(2);
                    String folderPath = cursor.getString(1);
                    FilePath filePath = new FilePath(path);
                    String dirPath = filePath.getParentPath();
                    // Only paths whose parent path equals the folder row's column 1 are recorded;
                    // with folder /sdcard/Sync, a file in /sdcard/Sync/sub has a different parent
                    // and is skipped, so subfolders are not followed.
                    if (dirPath.equals(folderPath)) {
                        File file = new File(path);
                        // With remote folder Docs and file a.txt this gives Docs/a.txt where the
                        // separator is '/'.
                        String relativePath = remoteFolder + File.separatorChar + file.getName();
                        ContentValues values = new ContentValues();
                        String md5 = AppUtils.fileDigest(file.getAbsolutePath(),"MD5");
                        String original_md5 = null;
                        Cursor rcursor = null;
                        try {
                            // Column 4 of the file's row, its revision, is kept. It stays null
                            // when the file has no row yet.
                            rcursor = dataProvider
                                    .getFileByPath(null,path);
                            if(rcursor != null && rcursor.moveToFirst()) {
                                original_md5 = rcursor.getString(4);
                            }
                        } finally  {
                            if(rcursor != null) {
                                rcursor.close();
                            }
                        }
                        // The row keeps the old column 4 value beside the freshly computed digest
                        // in column 5, and carries 0 in column 10, the column handleFilesRemoved
                        // sets to 1.
                        values.put(FileSyncDataProvider.fileColumns[2], file.getAbsolutePath());
                        values.put(FileSyncDataProvider.fileColumns[1], folderId);
                        values.put(FileSyncDataProvider.fileColumns[3], relativePath);
                        values.put(FileSyncDataProvider.fileColumns[5], md5);
                        values.put(FileSyncDataProvider.fileColumns[4],original_md5);
                        values.put(FileSyncDataProvider.fileColumns[6],
                                file.length());
                        values.put(FileSyncDataProvider.fileColumns[7], 
                                dataProvider.getDateFormat().format(
                                        new Date(file.lastModified())));
                        values.put(FileSyncDataProvider.fileColumns[8], 0);
                        values.put(FileSyncDataProvider.fileColumns[9],
                                FileSyncDataProvider.getMimeIdByName(
                                        FileSyncDataProvider.getMimeForExtension(
                                                filePath.getExtension())));
                        values.put(FileSyncDataProvider.fileColumns[10], 0);
                        // The folder row's column 3 is copied into the file row's column 11.
                        values.put(FileSyncDataProvider.fileColumns[11],
                                cursor.getInt(3));
                        // The folder's rescan is scheduled only when addFile reports a positive
                        // result, the file's id.
                        int fileId = dataProvider.addFile(db, values);
                        if (fileId > 0) {
                            idList.add(fileId);
                            owner.scheduleFolderSync(folderId);
                        }
                    }
                }
            }
            // Reached only when no exception was thrown; otherwise endTransaction discards every
            // row written in this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("FileSyncManager", "Error adding files to folder", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The transaction is ended before the database and provider are closed, since ending
            // it needs the database still open.
            db.endTransaction();
            db.close();
            dataProvider.close();
        }
        // Sits outside the try, so it runs even after a logged failure.
        owner.uploadNewFiles(idList);
    }

    /**
     * Writes through addFileInTransaction with no transaction of its own here. For each path that
     * has a file row, it writes that row's id (column 0) and local path (column 2) with column 10
     * set to 1. Unlike handleFilesAdded it does not check that the path lies in this folder.
     */
    private void handleFilesRemoved(String[] paths) {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        FileSyncDataProvider dataProvider = new FileSyncDataProvider(owner.context);
        try {
            // An exception ends this loop, so later paths in the same call are not handled.
            for (String path : paths) {
                if (owner.pendingDownloads.containsKey(path)) {
                    continue;
                }
                FileSyncManager.logWithThread("\tfile: " + path);
                Cursor cursor = null;
                try {
                    cursor = dataProvider.getFileByPath(null,path);
                    // Paths without a file row are passed over without scheduling a rescan.
                    if (cursor != null && cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put(FileSyncDataProvider.fileColumns[0],
                                cursor.getInt(0));
                        values.put(FileSyncDataProvider.fileColumns[2],
                                cursor.getString(2));
                        values.put(FileSyncDataProvider.fileColumns[10], 1);
                        dataProvider.addFileInTransaction(values);
                        // The folder's rescan is scheduled once for each path that was found.
                        owner.scheduleFolderSync(folderId);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("FileSyncManager", "sendDeleteFilesParcels", e);
        } finally {
            dataProvider.close();
        }
        owner.uploadNewFiles(idList);
    }

    /**
     * Creation is only logged; rows are written by onModified and onMovedTo instead.
     */
    @Override
    public void onCreated(String[] paths) {
        FileSyncManager.logWithThread(String.format(
                "[%s] create: %d", folderName, paths.length));
    }

    @Override
    public void onDeleted(String[] paths) {
        FileSyncManager.logWithThread(String.format(
                "[%s] delete: %d", folderName, paths.length));
        handleFilesRemoved(paths);
    }

    @Override
    public void onModified(String[] paths) {
        // Writing to an existing file and adding a new one share a path, so the row is rebuilt
        // with a fresh digest and size.
        FileSyncManager.logWithThread(String.format(
                "[%s] close write: %d", folderName, paths.length));
        handleFilesAdded(paths);
    }

    @Override
    public void onMovedFrom(String[] paths) {
        // A move out of the folder is handled the same as a deletion.
        FileSyncManager.logWithThread(String.format(
                "[%s] moved from: %d", folderName, paths.length));
        handleFilesRemoved(paths);
    }

    @Override
    public void onMovedTo(String[] paths) {
        // A move into the folder is handled the same as a newly written file.
        FileSyncManager.logWithThread(String.format(
                "[%s] moved to: %d", folderName, paths.length));
        handleFilesAdded(paths);
    }
}
