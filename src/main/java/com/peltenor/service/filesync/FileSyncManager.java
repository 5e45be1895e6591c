/*
 * Keeps local folders and a cloud storage account in step, using a per-file record table in
 * FileSyncDataProvider and request parcels sent through the daemon. A scan (addFolder,
 * scanAndSyncAllFolders or scanAndSyncUpdatedFolders) records local file changes and deletions
 * inside one database transaction and queues one GetFileMetadataParcel per folder. The queued
 * requests are sent only after the transaction ends. onParcel handles each reply: folder metadata
 * drives syncFolderWithCloud, which compares server entries with the records to queue downloads,
 * uploads and deletes, while upload, download, delete and conflict replies update the records,
 * notify apps and may queue follow-up requests. scheduleFolderSync records folder changes by
 * folder id under the lock of updatedFolderTimes and arms a 10-second alarm, and pendingDownloads
 * maps the local paths of requested downloads to record ids.
 */
package com.peltenor.service.filesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import com.peltenor.service.account.ErrorListener;
import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.FileSyncType;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.storage.DeleteFileParcel;
import com.peltenor.service.parcel.storage.GetConflictFileMetadataParcel;
import com.peltenor.service.parcel.storage.GetFileMetadataParcel;
import com.peltenor.service.parcel.storage.GetFileParcel;
import com.peltenor.service.parcel.storage.PutFileParcel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.FilePath;
import com.peltenor.service.prefs.LocalDaemonCallback;
import com.peltenor.appcurl.util.Preferences;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps local folders in sync with the cloud storage.
 * Folders are scanned for changes, watched through the FileSystemWatcher and
 * rescanned by an alarm that is scheduled whenever a watched folder changes.
 */

public final class FileSyncManager extends LocalDaemonCallback
{
    private static final String LOGTAG = "FileSyncManager";
    /**
     * Local folder path to the FolderSyncObserver registered for it with the file system watcher;
     * it holds at most one observer per path, because every registration removes any earlier one
     * for the same path first.
     */
    private final Map folderObservers        = new HashMap();
    /**
     * Local path of each requested download mapped to its file record id, or to 0 when no record
     * exists yet; the GetFileParcel reply removes the entry whatever the result.
     */
    final Map pendingDownloads       = new HashMap();
    /**
     * Folder id mapped to the Date of its latest recorded change. scheduleFolderSync writes it and
     * scanAndSyncUpdatedFolders reads and prunes it, both only while synchronized on this object.
     */
    private final SparseArray updatedFolderTimes  = new SparseArray();

    /**
     * Long-lived provider used by scans, folder changes and path lookups; onParcel opens its own
     * provider for each reply but still reaches this one through syncFolderWithCloud.
     */
    private final FileSyncDataProvider database;
    /**
     * Parses the server's "modified" strings (weekday, day, month name, year, time, numeric zone).
     * Locale.US makes the day and month names parse as English whatever the device locale. It is
     * static, so all instances share one formatter.
     */
    private static final  SimpleDateFormat httpDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * The alarm that is currently armed, or null; every path that cancels it also sets this back
     * to null.
     */
    private PendingIntent scanAlarmIntent = null;
    /**
     * Starts from the "fileSyncEnabled" preference and is changed only through setSyncEnabled,
     * which writes it back.
     */
    private boolean syncEnabled = true;
    /**
     * Instance initializers run after the superclass constructor returns, so this holds whatever
     * the inherited daemon field held at that moment; later changes to daemon are not seen here.
     */
    final PeltenorServiceDaemon context = daemon;

    /**
     * Builds the provider, loads the enabled flag and, when the daemon has a watcher, registers
     * one observer per folder record. Nothing is scanned or sent here, so changes made while the
     * service was down wait for a scan.
     */
    public FileSyncManager(final PeltenorServiceDaemon service)
    {
        super(service);
        database = new FileSyncDataProvider(service);
        database.addErrorListener(new ErrorListener()
        {
            public void onError(String errMsg, Exception ex) {
                Log.e(LOGTAG, errMsg, ex);
            }
        });
        // Defaults to true when the preference has never been written.
        syncEnabled = Preferences.getBoolean(service, "fileSyncEnabled", true);
        if (service.getFileSystemWatcher() != null)
        {
            Cursor cursor = null;
            try {
                // Each folder row supplies its id in column 0 and its local path in column 1.
                cursor = database.getFolders(null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String[] mimes = database.getFolderMimeTypes(null, cursor.getInt(0));
                        // The folder's stored mime types are turned into dotted extensions, which
                        // is the form the watcher's addObserver receives.
                        mimes = FileSyncDataProvider.getDottedExtensions(mimes);
                        FolderSyncObserver observer = new FolderSyncObserver(this, cursor.getString(1), cursor.getInt(0));
                        folderObservers.put(cursor.getString(1), observer);
                        // The observer goes into folderObservers under its local path, so
                        // unregister, addFolder and removeFolder can find it by path.
                        service.getFileSystemWatcher().addObserver(observer.getUuid(), observer, mimes, cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                // Any failure ends the loop, so folders after the failing row get no observer
                // until addFolder registers them again.
                Log.d(LOGTAG, "Error adding folders to observer", ex);
            } finally {
                if(cursor != null) cursor.close();
            }
        }
    }


    /**
     * Cancels the alarm, detaches every observer from the watcher, forgets them, closes the
     * provider and then lets the superclass finish unregistering.
     */
    @Override
    public void unregister() {
        if(scanAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(scanAlarmIntent);
            scanAlarmIntent = null;
        }
        // Without a watcher the observers cannot be detached, but the map is still cleared below.
        if (context.getFileSystemWatcher() != null)
        {
            Set paths = folderObservers.keySet();
            for (Object p : paths)
            {
                String path = (String)p;
                FolderSyncObserver observer = (FolderSyncObserver)folderObservers.get(path);
                context.getFileSystemWatcher().removeObserver(observer.getUuid());
            }
        }
        folderObservers.clear();
        if(database != null) database.close();
        super.unregister();
    }

    /**
     * Only a real change is persisted and acted on; calling it with the current value does
     * nothing.
     */
    public void setSyncEnabled(boolean enable)
    {
        if(syncEnabled != enable){
            syncEnabled = enable;
            Preferences.putBoolean(context, "fileSyncEnabled", syncEnabled);
            if(syncEnabled) {
                // Folder id 0 records no folder change and only arms the alarm, so a run starts
                // about 10 s later with whatever changes were recorded while sync was off.
                scheduleFolderSync(0);
            }
            else if(scanAlarmIntent != null) {
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(scanAlarmIntent);
                scanAlarmIntent = null;
            }
        }
    }

    public boolean isSyncEnabled() { return syncEnabled;}

    @Override
    public void onIdle() {}

    @Override
    public void onEvent(String fileName, String syncRootPath, String eventType, long fileTimeStamp) {
 	}

    /**
     * Dispatches a reply by the simple class name of the request parcel. The user tag set on the
     * request tells which record, folder or path the reply belongs to, and every exception in any
     * branch is caught and logged at the end.
     */
    @Override
    public void onParcel(RequestParcel parcel) {
        // A provider of its own for this reply, closed in the outer finally whichever branch runs.
        FileSyncDataProvider database = new FileSyncDataProvider(context);
        try
        {
            // GetFileMetadataParcel reply
            if (GetFileMetadataParcel.class.getSimpleName().equals(parcel.getParcelClassName()))
            {
                // NotFound means the remote folder does not exist, and a null result tells
                // syncFolderWithCloud to upload everything. The user tag is looked up there as a
                // folder's remote path.
                if ((parcel.getErrorCode().equals(PeltenorCloudError.NotFound))) {
                    syncFolderWithCloud( parcel.getUserTag(), null);
                } else if (ResultCode.Success.equals(parcel.getResultCode())) {
                    syncFolderWithCloud( parcel.getUserTag(), parcel.getReponseJSON());
                }
            }
            // DeleteFileParcel reply
            else if (DeleteFileParcel.class.getSimpleName().equals(parcel.getParcelClassName()))
            {
                // The tag is the file record id set in detectDeletedFiles, syncFolderWithCloud or
                // uploadOrSyncFiles; a non-numeric tag throws NumberFormatException into the outer
                // catch.
                int fileId = Integer.parseInt(parcel.getUserTag());
                // NotFound is treated like success: if the server no longer has the file, the
                // delete has the same outcome.
                if (ResultCode.Success.equals(parcel.getResultCode()) || (parcel.getErrorCode().equals(PeltenorCloudError.NotFound)))
                {
                    if (fileId > 0)
                    {
                        Cursor cursor = null;
                        try {
                            cursor = database.getFileById(null, fileId);
                            if(cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // Apps are notified before deleteFile runs, so the application
                                    // lookup by this id happens while the row still exists; column
                                    // 2 is the local path.
                                    context.sendFileSyncEventToApps(FileSyncEvent.FileDeleted, cursor.getString(2), database.getFileApplications(null, fileId));
                                    database.deleteFile(fileId);
                                    File file = new File(cursor.getString(2));
                                    // The local copy is removed after the record, and only when it
                                    // is still on disk.
                                    if (file.exists())
                                        file.delete();
                                }
                            }
                        } catch (Exception ex) {
                            // errors while removing the local copy are ignored
                        } finally {
                            if(cursor != null) cursor.close();
                        }
                    }
                }
                else if( parcel.getErrorCode().equals(PeltenorCloudError.FileConflict) )
                {
                    Cursor cursor = null;
                    try {
                        cursor = database.getFileById(null, fileId);
                        if (cursor.moveToFirst()) {
                            GetFileParcel request = new GetFileParcel(callbackKey, cursor.getString(2), cursor.getString(3));
                            request.setUserTag(Integer.toString(cursor.getInt(1)));
                            pendingDownloads.put(cursor.getString(2), fileId);
                            context.sendRequest(request);
                        }
                    } finally {
                        if(cursor != null) cursor.close();
                    }
                }
            }
            // PutFileParcel reply
            else if (PutFileParcel.class.getSimpleName().equals(parcel.getParcelClassName()))
            {
                ContentValues values = null;
                JSONObject result = null;
                // Same numeric tag rule as the delete branch; ids of 0 or below are ignored.
                int fileId = Integer.parseInt(parcel.getUserTag());
                if (fileId > 0)
                {
                    // A conflict is resolved by the record's sync type: ClientIsMaster and
                    // FullSync first fetch the server's metadata, and ServerIsMaster downloads the
                    // server copy directly.
                    if (parcel.getErrorCode().equals(PeltenorCloudError.FileConflict))
                    {
                        Cursor cursor = null;
                        try {
                            cursor = database.getFileById(null, fileId);
                            if(cursor != null) {
                                if (cursor.moveToFirst()) {
                                    // Column 11 holds the FileSyncType ordinal; a value outside
                                    // the enum range throws, and the catch below logs it.
                                    FileSyncType syncType = FileSyncType.values()[cursor.getInt(11)];
                                    switch (syncType)
                                    {
                                        case ClientIsMaster:
                                        case FullSync:
                                        {
                                            // The remote path is column 3. The reply, handled in
                                            // the GetConflictFileMetadataParcel branch, decides
                                            // between upload and download by comparing rev, times
                                            // and partial size.
                                            GetConflictFileMetadataParcel getRequest = new GetConflictFileMetadataParcel( callbackKey, cursor.getString(3));
                                            getRequest.setUserTag(Integer.toString(fileId));
                                            context.sendRequest(getRequest);
                                            break;
                                        }
                                        case ServerIsMaster:
                                        {
                                            GetFileParcel request = new GetFileParcel(callbackKey, cursor.getString(2), cursor.getString(3));
                                            request.setUserTag(Integer.toString(cursor.getInt(1)));
                                            pendingDownloads.put(cursor.getString(2), fileId);
                                            context.sendRequest(request);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.d(LOGTAG, "replyReceived:PutFileParcel:FileConflict", ex);
                        } finally {
                            if(cursor != null) cursor.close();
                        }
                    }
                    else if (ResultCode.Success.equals(parcel.getResultCode()))
                    {
                        values = new ContentValues();
                        try {
                            result = parcel.getReponseJSON();
                            // The server reports a partial upload: the same file is sent again
                            // from the reported byte count with the server's rev and the same tag.
                            // For example, bytes "4096" resumes at offset 4096, and the record is
                            // left unchanged until a complete reply arrives.
                            if(result.has("incomplete") && result.getBoolean("incomplete") && result.has("rev") && result.has("bytes"))
                            {
                                PutFileParcel request = new PutFileParcel(callbackKey,
                                        parcel.getContentType(),
                                        parcel.getLocalFilePath(),
                                        parcel.getRemoteFilePath(),
                                        result.getString("rev"),
                                        Long.parseLong(result.getString("bytes"))
                                );
                                request.setUserTag(parcel.getUserTag());
                                context.sendRequest(request);
                            }
                            else
                            {
                                // The update carries the record id together with whatever rev,
                                // hash, path and time the server returned; keys missing from the
                                // reply leave those values out.
                                values.put(FileSyncDataProvider.fileColumns[0], fileId);
                                if (result.has("rev"))
                                    values.put(FileSyncDataProvider.fileColumns[4], result.getString("rev"));
                                if (result.has("hash"))
                                    values.put(FileSyncDataProvider.fileColumns[5], result.getString("hash"));
                                if (result.has("path"))
                                    values.put(FileSyncDataProvider.fileColumns[3], result.getString("path"));
                                if (result.has("modified")) {
                                    try {
                                        Date date = httpDateFormat.parse(result.getString("modified"));
                                        // The server time is re-encoded in the provider's own date
                                        // format, so column 7 can be compared with local file
                                        // times that scanFolderFiles stores in that format.
                                        values.put(FileSyncDataProvider.fileColumns[7], database.getDateFormat().format(date));
                                    } catch (ParseException ex) {
                                        Log.d(LOGTAG, "replyReceived:PutFileParcel:modified:" + result.getString("modified"), ex);
                                    }
                                }
                                database.addFileInTransaction(values);
                                // The upload event names the local path from the request and the
                                // applications linked to this file record.
                                context.sendFileSyncEventToApps(FileSyncEvent.FileUploaded, parcel.getLocalFilePath(), database.getFileApplications(null, fileId));
                            }
                        } catch (JSONException ex) {
                            Log.d(LOGTAG, "replyReceived:PutFileParcel:JSON", ex);
                        }
                    }
                }
            }
            // GetFileParcel reply
            else if (GetFileParcel.class.getSimpleName().equals(parcel.getParcelClassName()))
            {
                // The pending entry is dropped on every reply, failed ones included, so a failed
                // download can be requested again by a later sync.
                if(pendingDownloads.containsKey( parcel.getLocalFilePath()))
                    pendingDownloads.remove( parcel.getLocalFilePath());

                if (ResultCode.Success.equals(parcel.getResultCode()))
                {
                    // For downloads the tag is a folder id, whether set in downloadMissingFiles or
                    // copied from a record's column 1: it is stored in column 1 below and looked
                    // up with getFolderById.
                    int fileId = Integer.parseInt(parcel.getUserTag());
                    if (fileId > 0)
                    {
                        ContentValues values = null;
                        values = new ContentValues();
                        Cursor cursor = null;
                        JSONObject result;

                        try {
                            result = parcel.getReponseJSON();
                            // A directory entry is not recorded. Returning from inside try still
                            // runs both finally blocks, so the cursor and the provider are closed.
                            if (result.has("is_dir") && result.getBoolean("is_dir"))
                                return;
                            // No record id is put into values, so the record is identified by the
                            // paths and server fields below; the reply's "path", when present,
                            // replaces the request's remote path in column 3.
                            values.put(FileSyncDataProvider.fileColumns[1], fileId);
                            if (result.has("mime_type"))
                                values.put(FileSyncDataProvider.fileColumns[9], FileSyncDataProvider.getMimeIdByName(result.getString("mime_type")));
                            values.put(FileSyncDataProvider.fileColumns[2], parcel.getLocalFilePath());
                            values.put(FileSyncDataProvider.fileColumns[3], parcel.getRemoteFilePath());
                            if (result.has("rev"))
                                values.put(FileSyncDataProvider.fileColumns[4], result.getString("rev"));
                            if (result.has("hash"))
                                values.put(FileSyncDataProvider.fileColumns[5], result.getString("hash"));
                            if (result.has("path"))
                                values.put(FileSyncDataProvider.fileColumns[3], result.getString("path"));
                            if (result.has("bytes"))
                                values.put(FileSyncDataProvider.fileColumns[6], result.getLong("bytes"));
                            if (result.has("incomplete"))
                                values.put(FileSyncDataProvider.fileColumns[8], result.getBoolean("incomplete") ? 1 : 0);
                            // Column 10 is the deletion mark; a downloaded file is stored as
                            // present.
                            values.put(FileSyncDataProvider.fileColumns[10], 0);

                            cursor = database.getFolderById(null, fileId);
                            if( cursor != null && cursor.moveToFirst()) {
                                // The new record takes its sync type from column 3 of the folder
                                // row, so later conflicts follow the folder's setting.
                                values.put(FileSyncDataProvider.fileColumns[11], cursor.getInt(3));
                            }

                            if (result.has("modified")) {
                                try {
                                    Date date = httpDateFormat.parse(result.getString("modified"));
                                    values.put(FileSyncDataProvider.fileColumns[7], database.getDateFormat().format(date));
                                } catch (ParseException ex) {
                                    Log.d(LOGTAG, "replyReceived:PutFileParcel:modified:" + result.getString("modified"), ex);
                                }
                            }
                            database.addFileInTransaction(values);
                            // Unlike uploads, the download event is sent to the applications of
                            // the whole folder, looked up with the same folder id.
                            context.sendFileSyncEventToApps(FileSyncEvent.FileDownloaded, parcel.getLocalFilePath(), database.getFolderApplications(null, fileId));
                        } catch (JSONException ex) {
                            Log.d(LOGTAG, "replyReceived:PutFileParcel:JSON", ex);
                        }
                        finally {
                            if(cursor!=null) cursor.close();
                        }
                    }
                }
            }
            // GetConflictFileMetadataParcel reply
            else if (GetConflictFileMetadataParcel.class.getSimpleName().equals(parcel.getParcelClassName()))
            {
                // The tag is the file record id set in the PutFileParcel conflict branch.
                int fileId = Integer.parseInt(parcel.getUserTag());
                if (fileId > 0)
                {
                    if (ResultCode.Success.equals(parcel.getResultCode()))
                    {
                        Cursor cursor = null;
                        try {
                            JSONObject result = parcel.getReponseJSON();
                            cursor = database.getFileById(null, fileId);
                            if(cursor != null) {
                                // Both rev and modified must be present; otherwise nothing is sent
                                // and the conflict stays until the next sync.
                                if (cursor.moveToFirst() && result.has("rev") && result.has("modified")) {
                                    FileSyncType syncType = FileSyncType.values()[cursor.getInt(11)];
                                    // size stays 0 unless the server holds a partial copy; then
                                    // its byte count becomes the upload offset, e.g. bytes "2048"
                                    // resumes at 2048.
                                    long size = 0;
                                    if(result.has("incomplete") && result.getBoolean("incomplete") && result.has("bytes"))
                                        size = Long.parseLong( result.getString("bytes"));
                                    switch (syncType)
                                    {
                                        // Only ClientIsMaster and FullSync records send this
                                        // request, so no other sync type needs handling. A
                                        // client-master record always overwrites the server copy,
                                        // resuming any partial upload.
                                        case ClientIsMaster:
                                        {
                                            PutFileParcel request = new PutFileParcel(callbackKey,
                                                    FileSyncDataProvider.getMimeNameById( cursor.getInt(9)),
                                                    cursor.getString(2),
                                                    cursor.getString(3),
                                                    result.getString("rev"),
                                                    size
                                            );
                                            request.setUserTag(Integer.toString(cursor.getInt(0)));
                                            context.sendRequest(request);
                                            break;
                                        }
                                        case FullSync:
                                        {
                                            Date modified = null;
                                            Date local = null;
                                            try {
                                                modified = httpDateFormat.parse(result.getString("modified"));
                                                if (!cursor.isNull(7))
                                                    local = database.getDateFormat().parse(cursor.getString(7));
                                            }catch(ParseException ex) {
                                                Log.d(LOGTAG, "replyReceived:GetConflictFileMetadataParcel:modified:"+result.getString("modified"), ex);
                                            }
                                            // Upload when neither time is known, when only the
                                            // local time is known, when the local time is strictly
                                            // newer, or when a partial server copy exists. For
                                            // example, local 10:00:05 against server 10:00:00
                                            // uploads, and equal times download. If the server
                                            // time fails to parse, the local time is never parsed
                                            // either, both stay null, and the upload branch is
                                            // taken.
                                            if( local == null && modified == null || local != null && modified == null || ( local != null &&  modified != null && local.getTime() > modified.getTime() ) || size > 0)
                                            {
                                                PutFileParcel request = new PutFileParcel(callbackKey,
                                                        FileSyncDataProvider.getMimeNameById(cursor.getInt(9)),
                                                        cursor.getString(2),
                                                        cursor.getString(3),
                                                        result.getString("rev"),
                                                        size
                                                );
                                                request.setUserTag(Integer.toString(cursor.getInt(0)));
                                                context.sendRequest(request);
                                            }
                                            else
                                            {
                                                GetFileParcel request = new GetFileParcel(callbackKey, cursor.getString(2), cursor.getString(3));
                                                // Column 1 is the folder id, the tag form the
                                                // GetFileParcel reply expects.
                                                request.setUserTag(cursor.getString(1));
                                                pendingDownloads.put(cursor.getString(2), fileId);
                                                context.sendRequest(request);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.d(LOGTAG, "replyReceived:GetConflictFileMetadataParcel", ex);
                        } finally {
                            if(cursor != null) cursor.close();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d(LOGTAG, "replyReceived", ex);
        }
        finally
        {
            // The per-reply provider is closed even when a branch returned early or threw.
            database.close();
        }
    }

    /**
     * A state change requested by an app drops the pending rescan alarm; the recorded folder
     * changes are kept.
     */
    @Override
    public void onStateChanged(boolean isAppRequest) {
        if(isAppRequest && scanAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(scanAlarmIntent);
            scanAlarmIntent = null;
        }
    }

    /**
     * Adds a folder to sync, scans its files, starts watching it
     * and requests the folder metadata from the cloud.
     */
    public int addFolder(String displayName, String localPath, String remotePath, String[] mimeFilter, int syncType)
    {
        // Stays 0 when addSyncFolder returns 0 or throws, and that 0 is what callers get back.
        int folderId = 0;
        ArrayList requests = new ArrayList();

        final SQLiteDatabase sqlDB = database.getWritableDatabase();
        // Record creation, the file scan and deletion marking all commit together, or none do if
        // an exception comes before setTransactionSuccessful.
        sqlDB.beginTransaction();
        try
        {
            folderId = database.addSyncFolder(sqlDB, displayName, localPath, remotePath, mimeFilter, syncType);
            if( folderId > 0)
            {
                // The scan runs first so new files already have records, then detectDeletedFiles
                // checks every record of the folder against the disk.
                scanFolderFiles(sqlDB, folderId, localPath, remotePath, mimeFilter, syncType);
                detectDeletedFiles(sqlDB, folderId, localPath, requests);
            }
            // Marked successful before the observer work, so a failure while registering the
            // observer still commits the folder and its files.
            sqlDB.setTransactionSuccessful();

            // Queued even when folderId is 0; its reply reaches syncFolderWithCloud, which does
            // nothing when no folder matches the remote path.
            requests.add(new GetFileMetadataParcel( callbackKey, remotePath));

            // Any earlier observer on this path is detached first, so the path never has two
            // registrations.
            FolderSyncObserver observer = (FolderSyncObserver)folderObservers.get(localPath);
            if(observer != null) {
                context.getFileSystemWatcher().removeObserver(observer.getUuid());
                folderObservers.remove(localPath);
            }
            if( folderId > 0)
            {
                String[] mimes = database.getFolderMimeTypes(null, folderId);
                mimes = FileSyncDataProvider.getDottedExtensions(mimes);
                observer = new FolderSyncObserver(this, localPath, folderId);
                folderObservers.put(localPath, observer);
                context.getFileSystemWatcher().addObserver(observer.getUuid(), observer, mimes, localPath);
            }
        }
        catch(Exception ex)
        {
            Log.d(LOGTAG, "Error adding folder", ex);
        }
        finally
        {
            sqlDB.endTransaction();
            sqlDB.close();
            // The shared provider is closed here and used again by later calls.
            database.close();
        }
        // Requests go out only after the transaction has ended, so no request is sent while its
        // rows are uncommitted; requests gathered before a failure are still sent.
        sendRequests(requests);
        return folderId;
    }

    /**
     * Removes a folder from downloading and syncing.
     */
    public int removeFolder(String name, String localPath, String[] mimeFilter)
    {
        // Returns 0 when removeSyncFolder returns 0 or throws.
        int folderId = 0;
        Cursor cursor = null;
        try
        {
            // Runs outside any transaction; the observer is only touched when one is registered
            // for this local path.
            folderId = database.removeSyncFolder(name, localPath, mimeFilter);
            if(folderObservers.containsKey( localPath))
            {
                FolderSyncObserver observer = (FolderSyncObserver)folderObservers.get(localPath);
                if(observer != null) {
                    context.getFileSystemWatcher().removeObserver(observer.getUuid());
                    folderObservers.remove(localPath);
                }
                // When the folder row still exists after the removal, a fresh observer is
                // registered with the folder's current mime types, so the watcher follows the
                // remaining filter.
                if( folderId > 0)
                {
                    cursor = database.getFolderById(null, folderId);
                    if(cursor!=null && cursor.moveToFirst())
                    {
                        String[] mimes = database.getFolderMimeTypes(null, folderId);
                        mimes = FileSyncDataProvider.getDottedExtensions(mimes);
                        observer = new FolderSyncObserver(this, localPath, folderId);
                        folderObservers.put(localPath, observer);
                        context.getFileSystemWatcher().addObserver(observer.getUuid(), observer, mimes, localPath);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.d(LOGTAG, "removeFolderFromSync", ex);
        }
        finally
        {
            if(cursor != null) cursor.close();
        }
        return folderId;
    }
    /**
     * Expects the cursor on a folder row with id, local path, remote path and sync type in columns
     * 0 to 3. It catches its own exceptions so the caller's loop moves on to the next folder.
     */
    private void scanAndSyncFolder(final SQLiteDatabase sqlDB, Cursor cursor, ArrayList requests)
    {
        try
        {
            int id = cursor.getInt(0);
            String localPath     = cursor.getString(1);
            String remotePath    = cursor.getString(2);
            String[] mimes = database.getFolderMimeTypes(sqlDB, id);
            scanFolderFiles(sqlDB, id, localPath, remotePath, mimes, cursor.getInt(3));
            detectDeletedFiles(sqlDB, id, localPath, requests);
            // The metadata request is queued only when the steps before it did not throw.
            requests.add(new GetFileMetadataParcel( callbackKey, remotePath));
        }
        catch (Exception ex)
        {
            Log.d(LOGTAG, "__scanAndSyncAFolder", ex);
        }
    }

    /**
     * Rescans every folder record in one transaction and then sends all queued requests.
     */
    public void scanAndSyncAllFolders()
    {
        Log.v(LOGTAG, "scanAndSyncAllFolders started");
        // A full scan covers what the alarm would rescan, so the alarm is dropped;
        // updatedFolderTimes is not cleared, so the next updated-folder run still rescans those
        // folders.
        if(scanAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(scanAlarmIntent);
            scanAlarmIntent = null;
        }
        ArrayList requests = new ArrayList();
        try
        {
            final SQLiteDatabase sqlDB = database.getWritableDatabase();
            sqlDB.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = database.getFolders(sqlDB);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        scanAndSyncFolder(sqlDB, cursor, requests);
                    }while(cursor.moveToNext());
                }
                // Since scanAndSyncFolder never throws, a failure in one folder still lets the
                // others commit.
                sqlDB.setTransactionSuccessful();
            } catch(Exception ex) {
                Log.d(LOGTAG, "Error scanning folders", ex);
            } finally {
                if(cursor!=null) cursor.close();
                sqlDB.endTransaction();
                sqlDB.close();
                database.close();
            }
        }
        catch (Exception ex)
        {
            Log.d(LOGTAG, "Error scanning folders", ex);
        }
        // Sent after the transaction has ended, and even when the scan failed partway.
        sendRequests(requests);
    }
    /**
     * Rescans only folders with a recorded change, and only when sync is enabled and the network
     * is connected.
     */
    public void scanAndSyncUpdatedFolders()
    {
        Log.v(LOGTAG, "scanAndSyncUpdatedFolders started");
        if(scanAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(scanAlarmIntent);
            scanAlarmIntent = null;
        }
        // The recorded changes are read from a copy taken under the lock.
        SparseArray updated;
        synchronized (updatedFolderTimes) {
            // SparseArray.clone copies the array but not the Date objects, so the identity check
            // below compares the very instances scheduleFolderSync stored.
            updated = updatedFolderTimes.clone();
        }
        // Returning here leaves the recorded changes in place, with the alarm already cancelled
        // above.
        if(!syncEnabled || updated.size() == 0 || !PeltenorServiceDaemon.isNetrowkConnected(context, true))
            return;

        ArrayList requests = new ArrayList();
        final SQLiteDatabase sqlDB = database.getWritableDatabase();
        sqlDB.beginTransaction();
        try
        {
            // One reference time is used for every folder in this run.
            Date current = new Date();
            for(int i=0; i<updated.size(); i++)
            {
                Integer key = updated.keyAt(i);
                Date modified = (Date)updated.get(key);
                // Only folders whose latest change is at least 10000 ms old are rescanned, so a
                // folder still being written is left for the next alarm. Example: a change at
                // 12:00:03 seen by a run at 12:00:10 is 7000 ms old and is skipped. A rescanned
                // folder's change is dropped unless a newer one was recorded meanwhile.
                if( current.getTime()-modified.getTime() >= 10000) {
                    synchronized (updatedFolderTimes) {
                        // scheduleFolderSync stores a new Date on every call, so == fails whenever
                        // a later change replaced this entry after the clone, and that newer entry
                        // survives.
                        if (updatedFolderTimes.get(key) == modified) updatedFolderTimes.remove(key);
                    }
                    Cursor cursor = null;
                    try {
                        cursor = database.getFolderById(sqlDB, key);
                        if(cursor!=null && cursor.moveToFirst()){
                            scanAndSyncFolder(sqlDB, cursor, requests);
                        }
                    } finally {
                        if(cursor!=null) cursor.close();
                    }
                }
            }
            // Skipped folders touch nothing, so committing covers only the folders that were
            // rescanned.
            sqlDB.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            Log.d(LOGTAG, "Error scanning folders", ex);
        }
        finally
        {
            sqlDB.endTransaction();
            sqlDB.close();
            database.close();
        }
        sendRequests(requests);
    }
    /**
     * Sends each queued parcel through the daemon in list order; a null or empty list sends
     * nothing.
     */
    private void sendRequests(ArrayList requests)
    {
        if(requests!=null && requests.size() > 0)
            for (Object r:requests)
                context.sendRequest( (RequestParcel)r);
    }
    /**
     * The argument named sync is the folder id written into column 1 of new records. Only direct
     * children that pass the extension filter are examined; subfolders are skipped.
     */
    private void scanFolderFiles(final SQLiteDatabase sqlDB, int sync, String localPath, String remotePath, String[] mimeFilter, int syncType)
    {
        File folder = new File(localPath);
        String[] extensions = FileSyncDataProvider.getExtensionsForMimes( mimeFilter);
        File[] files = folder.listFiles(new ExtensionFilter(this, extensions));
        // listFiles returns null when the path is missing or is not a directory, and then nothing
        // is recorded.
        if(files==null) return;

        ContentValues values = null;
        Cursor cursor = null;
        FilePath fpath = null;

        // Search for folder files in database
        for (File file : files)
        {
            if(file.isDirectory()) continue;
            cursor = null;
            try {
                fpath = new FilePath( file.getAbsolutePath());
                Date lastModified = new Date(file.lastModified());
                long fileSize = file.length();
                values = new ContentValues();
                values.put(FileSyncDataProvider.fileColumns[2], file.getAbsolutePath());
                // Existing records are matched by absolute local path.
                cursor = database.getFileByPath(sqlDB, file.getAbsolutePath());
                if(cursor!=null && cursor.moveToFirst()) {
                    String base64Digest = cursor.getString(5);
                    Date modified = null;
                    try {
                        if( cursor.isNull(7)==false) {
                            modified = database.getDateFormat().parse(cursor.getString(7));
                        }
                    }catch(ParseException ex) {
                        Log.d(LOGTAG, "scanFolderFiles:parseDate", ex);
                    }
                    // MD5 is computed only when the stored time is missing or differs, the size
                    // differs, or no hash is stored. For example, the same size and time with a
                    // hash present skip reading the file.
                    if(modified == null || modified.getTime() != lastModified.getTime() || fileSize != cursor.getLong(6) || base64Digest == null) {
                        String newDigest = AppUtils.fileDigest(file.getAbsolutePath(), "MD5");
                        // The hash column is written only when the digest changed. The rev is left
                        // alone, so uploadOrSyncFiles detects the edit by comparing the hash at
                        // the same rev.
                        if (newDigest.equals(base64Digest) == false) {
                            Log.v(LOGTAG, "File is modified: " + file.getAbsolutePath());
                            Log.v(LOGTAG, "Old hash is: " + base64Digest);
                            Log.v(LOGTAG, "New hash is: " + newDigest);
                            values.put(FileSyncDataProvider.fileColumns[5], newDigest);
                        }
                    }
                    // Size and time are refreshed on every scan, even when the hash is unchanged.
                    values.put(FileSyncDataProvider.fileColumns[6], fileSize);
                    values.put(FileSyncDataProvider.fileColumns[7], database.getDateFormat().format(lastModified));
                }
                else {
                    // File is not found in database. Adding new record
                    String newDigest = AppUtils.fileDigest(file.getAbsolutePath(), "MD5");
                    values.put(FileSyncDataProvider.fileColumns[1], sync);
                    // The remote path is the folder's remote path, the separator and the file
                    // name, e.g. "/Photos" and "a.jpg" give "/Photos/a.jpg" with Android's '/'
                    // separator.
                    values.put(FileSyncDataProvider.fileColumns[3], remotePath+File.separatorChar+file.getName());
                    values.put(FileSyncDataProvider.fileColumns[5], newDigest);
                    // A null rev marks a file the server has never stored; syncFolderWithCloud
                    // drops such records without a delete request.
                    values.put(FileSyncDataProvider.fileColumns[4], (String)null);
                    values.put(FileSyncDataProvider.fileColumns[6], fileSize);
                    values.put(FileSyncDataProvider.fileColumns[7], database.getDateFormat().format(lastModified));
                    values.put(FileSyncDataProvider.fileColumns[8], 0);
                    // The mime id comes from the file's extension, matching the folder's extension
                    // filter.
                    values.put(FileSyncDataProvider.fileColumns[9], FileSyncDataProvider.getMimeIdByName(FileSyncDataProvider.getMimeForExtension(fpath.getExtension())));
                    values.put(FileSyncDataProvider.fileColumns[10], 0);
                    values.put(FileSyncDataProvider.fileColumns[11], syncType);
                }
                // Each file is written on its own, so a failure is logged and the loop continues
                // with the next file.
                database.addFile(sqlDB, values);
            }
            catch(Exception ex)
            {
                Log.d(LOGTAG, "Error scanning folders", ex);
            }
            finally
            {
                if(cursor != null) cursor.close();
            }
        }
    }

    //Determines which files have been deleted.
    private void detectDeletedFiles(final SQLiteDatabase sqlDB, int syncId, String path, ArrayList requests)
    {
        Cursor cursor = null;
        try {
            // Search for deleted files
            cursor = database.getFilesInFolder(sqlDB, syncId);
            // Columns used: 0 id, 2 local path, 3 remote path, 4 rev, 10 deletion mark.
            if (cursor.moveToFirst()) {
                do {
                    // A record already marked in an earlier pass gets a delete request tagged with
                    // its id; the DeleteFileParcel reply removes the row.
                    if (cursor.getInt(10) == 1) {
                        DeleteFileParcel request = new DeleteFileParcel(callbackKey,
                                cursor.getString(3),
                                cursor.getString(4)
                        );
                        request.setUserTag(Integer.toString(cursor.getInt(0)));
                        requests.add(request);
                        continue;
                    }
                    File f = new File(cursor.getString(2));
                    // A file missing from disk is only marked here; its delete request comes from
                    // uploadOrSyncFiles when this folder's metadata reply arrives, or from the
                    // next scan.
                    if (f.exists() == false) {
                        ContentValues vals = new ContentValues();
                        vals.put(FileSyncDataProvider.fileColumns[0], cursor.getInt(0));
                        vals.put(FileSyncDataProvider.fileColumns[2], cursor.getString(2));
                        vals.put(FileSyncDataProvider.fileColumns[10], 1);
                        database.addFile(sqlDB, vals);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception ex) {
            Log.d(LOGTAG, "Error detecting deleted files", ex);
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    //Select files from cloud drive that match filter and returns them mapped by path
    private Map createFilesMap(JSONObject result, String[] mimes)
    {
        JSONArray contents = null;
        JSONObject element = null;
        Map files = new HashMap();
        // Without "contents" the map stays empty, so every live record counts as missing on the
        // server.
        if(result.has("contents"))
        {
            try {
                contents = result.getJSONArray("contents");
                for(int i=0; i<contents.length(); i++)
                {
                    element = (JSONObject)contents.get(i);
                    // An entry is kept only with path, mime_type and incomplete all present,
                    // incomplete false, and a mime type in the folder's list. A later entry with
                    // the same path replaces an earlier one.
                    if(element.has("path") && element.has("mime_type") && element.has("incomplete") && !element.getBoolean("incomplete") && AppUtils.arrayContains(mimes, element.getString("mime_type"))){
                        files.put(element.getString("path"), element);
                    }
                }
            } catch (JSONException e) {
                // A JSON error stops the loop, keeping the entries gathered so far.
                Log.d(LOGTAG, "Error creating files map", e);
            }
        }
        return files;
    }
    /**
     * Reconciles one folder with its server listing. path is the folder's remote path and result
     * is the metadata JSON, or null when the server reported the folder as not found.
     */
    private void syncFolderWithCloud(String path, JSONObject result)
    {
        Log.v(LOGTAG, "syncFolderWithCloud: "+path);
        ArrayList requests = new ArrayList();
        Cursor cursor = null;
        Cursor cursor2 = null;
        try{
            String mimes[];
            cursor = database.getFolderByRemoteName( null, path);
            if(cursor != null && cursor.moveToFirst()) {
                if(result != null)
                {
                    Map files = null;
                    mimes = database.getFolderMimeTypes(null, cursor.getInt(0));
                    files = createFilesMap(result, mimes);
                    // Downloads are queued for server files without a record, then each record is
                    // compared with the listing; both append to the same request list.
                    downloadMissingFiles(cursor.getInt(0), cursor.getString(1), files, requests);
                    uploadOrSyncFiles(cursor.getInt(0), cursor.getString(1), files, requests);
                }
                else {
                    cursor2 = database.getFilesInFolder(null, cursor.getInt(0));
                    if (cursor2.moveToFirst()) {
                        do {
                            // With no server folder, every live record is uploaded from offset 0
                            // with its stored rev, which may be null.
                            if (cursor2.getInt(10) == 0) {
                                PutFileParcel request = new PutFileParcel(callbackKey,
                                        FileSyncDataProvider.getMimeNameById(cursor2.getInt(9)),
                                        cursor2.getString(2),
                                        cursor2.getString(3),
                                        cursor2.getString(4),
                                        0
                                );
                                request.setUserTag(Integer.toString(cursor2.getInt(0)));
                                requests.add(request);
                            } else {
                                // A deleted record with a rev was on the server, so a delete
                                // request is queued.
                                if( !cursor2.isNull(4)) {
                                    DeleteFileParcel request = new DeleteFileParcel(callbackKey,
                                            cursor2.getString(3),
                                            cursor2.getString(4)
                                    );
                                    request.setUserTag(Integer.toString(cursor2.getInt(0)));
                                    requests.add(request);
                                }
                                else {
                                    // A deleted record without a rev was never uploaded, so the
                                    // row is simply removed.
                                    database.deleteFile(cursor2.getInt(0));
                                }
                            }
                        } while (cursor2.moveToNext());
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(LOGTAG, "Error uploading files to cloud", ex);
        } finally {
            if(cursor!=null) cursor.close();
            if(cursor2 != null) cursor2.close();
        }
        // Requests are sent once the cursors are closed, even after a failure partway.
        sendRequests(requests);
    }

    /**
     * Queues downloads for server files that have no record by remote path and no same-named file
     * in the local folder.
     */
    private void downloadMissingFiles(int folderId, String folderPath, Map files, ArrayList requests)
    {
        File folder;
        File targetFile;
        try {
            folder = new File(folderPath);
            for (Iterator iterator = files.keySet().iterator(); iterator.hasNext(); ) {
                String remotePath = (String) iterator.next();
                Cursor cursor = null;
                try{
                    cursor = database.getFileByRemotePath(null, remotePath);
                    if (cursor == null || cursor.moveToFirst() == false) {
                        FilePath fpath = new FilePath(remotePath);
                        // Only the last name of the server path is used, so every server entry
                        // lands directly in the local folder.
                        targetFile = new File(folder, fpath.getFileName());
                        // An existing local file is not downloaded over; the next scan records it
                        // and it is reconciled then.
                        if (targetFile.exists() == false) {
                            Log.v(LOGTAG, "File is locally absent. Downloading file: " + targetFile.getAbsolutePath());
                            GetFileParcel request = new GetFileParcel(callbackKey, targetFile.getAbsolutePath(), remotePath);
                            // The tag is the folder id, and the pending entry uses 0 because no
                            // record exists yet.
                            request.setUserTag(Integer.toString(folderId));
                            pendingDownloads.put(targetFile.getAbsolutePath(), 0);
                            requests.add(request);
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        } catch (Exception ex) {
            Log.d(LOGTAG, "Error downloading missing files from cloud", ex);
        }
    }

    /**
     * Decides per record of the folder, for non-deleted records: upload when the server lacks the
     * file; resolve by sync type when the revs differ; upload when the rev matches but the hashes
     * differ. Deleted records always get a delete request.
     */
    private void uploadOrSyncFiles(int folderId, String folderPath, Map files, ArrayList requests)
    {
        JSONObject jsonFile        = null;
        Cursor     cursor        = null;
        Date remoteModified      = null;
        Date localModified         = null;


        try {
            cursor = database.getFilesInFolder(null, folderId);
            if(cursor != null && cursor.moveToFirst()) {
                do
                {
                    if(cursor.getInt(10) == 0) {
                        // The server listing lacks this remote path, so the file is uploaded from
                        // offset 0 with its stored rev.
                        if(!files.containsKey(cursor.getString(3))) {
                            PutFileParcel request = new PutFileParcel(callbackKey,
                                                                      FileSyncDataProvider.getMimeNameById(cursor.getInt(9)),
                                                                      cursor.getString(2),
                                                                      cursor.getString(3),
                                                                      cursor.getString(4),
                                                                      0
                            );
                            request.setUserTag(Integer.toString(cursor.getInt(0)));
                            requests.add(request);
                        }
                        else {
                            jsonFile = (JSONObject)files.get(cursor.getString(3));
                            if(jsonFile.has("incomplete") && jsonFile.getBoolean("incomplete") && jsonFile.has("rev") && jsonFile.has("bytes"))
                            {
                                Log.v(LOGTAG, "File on server is incompleted. Resuming file: "+cursor.getString(2));
                                PutFileParcel request = new PutFileParcel(callbackKey,
                                        FileSyncDataProvider.getMimeNameById( cursor.getInt(9)),
                                        cursor.getString(2),
                                        cursor.getString(3),
                                        jsonFile.getString("rev"),
                                        Long.parseLong( jsonFile.getString("bytes"))
                                );
                                request.setUserTag(Integer.toString(cursor.getInt(0)));
                                requests.add(request);
                            }
                            else if (jsonFile.has("rev") && jsonFile.getString("rev").equals(cursor.getString(4)) == false)
                            {
                                // Revs differ, so the server copy changed since this record's last
                                // sync.
                                FileSyncType syncType = FileSyncType.values()[cursor.getInt(11)];
                                switch (syncType)
                                {
                                    case ServerIsMaster:
                                    {
                                        Log.v(LOGTAG, "File on server has other revision. Downloading file: "+cursor.getString(2));
                                        // A server-master record always takes the server copy; the
                                        // tag is the folder id from column 1 and the pending entry
                                        // keeps the record id.
                                        GetFileParcel request = new GetFileParcel(callbackKey, cursor.getString(2), cursor.getString(3));
                                        request.setUserTag(cursor.getString(1));
                                        pendingDownloads.put(cursor.getString(2), cursor.getInt(0));
                                        requests.add(request);
                                        break;
                                    }
                                    case ClientIsMaster:
                                    case FullSync:
                                    {
                                        // Both times are reset for each record, so values from a
                                        // previous row never carry into this decision.
                                        remoteModified = null;
                                        try {
                                            remoteModified = httpDateFormat.parse(jsonFile.getString("modified"));
                                            if(cursor.isNull(7)==false)
                                                localModified = database.getDateFormat().parse(cursor.getString(7));
                                            else localModified = null;
                                        }catch(ParseException ex) {
                                            Log.d(LOGTAG, "uploadOrSyncFiles:modified:"+jsonFile.getString("modified"), ex);
                                            localModified = null;
                                        }
                                        // Upload when the client is master, or when both dates are
                                        // known and the local one is strictly newer. Otherwise equal
                                        // times, missing dates or a parse failure all download the
                                        // server copy.
                                        if( FileSyncType.ClientIsMaster.equals(syncType) || localModified != null && remoteModified != null && localModified.getTime() > remoteModified.getTime() )
                                        {
                                            Log.v(LOGTAG, "Local file is newer. Uploading file: "+cursor.getString(2));
                                            PutFileParcel request = new PutFileParcel(callbackKey,
                                                    FileSyncDataProvider.getMimeNameById(cursor.getInt(9)),
                                                    cursor.getString(2),
                                                    cursor.getString(3),
                                                    jsonFile.getString("rev"),
                                                    0
                                            );
                                            request.setUserTag(Integer.toString(cursor.getInt(0)));
                                            requests.add(request);
                                        }
                                        else
                                        {
                                            Log.v(LOGTAG, "File on server is newer. Downloading file: "+cursor.getString(2));
                                            GetFileParcel request = new GetFileParcel(callbackKey, cursor.getString(2), cursor.getString(3));
                                            request.setUserTag(cursor.getString(1));
                                            pendingDownloads.put(cursor.getString(2), cursor.getInt(0));
                                            requests.add(request);
                                        }
                                        break;
                                    }
                                }
                            }
                            else if(jsonFile.has("rev") && jsonFile.has("hash") && jsonFile.getString("rev").equals(cursor.getString(4)) && !jsonFile.getString("hash").equals(cursor.getString(5)))
                            {
                                // Same rev but a different hash means the local content changed
                                // since the last sync, so it is uploaded against the server's rev.
                                Log.v(LOGTAG, "File hash is different. Uploading file: "+cursor.getString(2));
                                PutFileParcel request = new PutFileParcel(callbackKey,
                                        FileSyncDataProvider.getMimeNameById( cursor.getInt(9)),
                                        cursor.getString(2),
                                        cursor.getString(3),
                                        jsonFile.getString("rev"),
                                        0
                                );
                                request.setUserTag(Integer.toString(cursor.getInt(0)));
                                requests.add(request);
                            }
                        }
                    }
                    else {
                        // Deleted records get a delete request on every metadata reply until the
                        // DeleteFileParcel reply removes the row.
                        DeleteFileParcel request = new DeleteFileParcel(callbackKey,
                                cursor.getString(3),
                                cursor.getString(4)
                        );
                        request.setUserTag(Integer.toString(cursor.getInt(0)));
                        requests.add(request);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.d(LOGTAG, "Error uploading missing files from cloud", ex);
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * Uploads the new file records with the given ids, as uploadOrSyncFiles uploads files the
     * server lacks.
     */
    void uploadNewFiles(ArrayList<Integer> fileIds)
    {
        // Ids without a record are skipped, and an error for one id is logged without stopping the
        // others.
        ArrayList requests = new ArrayList();
        for (Integer fileId : fileIds) {
            Cursor cursor = null;
            try {
                cursor = database.getFileById(null, fileId);
                if (cursor != null && cursor.moveToFirst()) {
                    // Each upload starts at offset 0 with the record's stored rev, tagged with the
                    // record id for the PutFileParcel reply.
                    PutFileParcel request = new PutFileParcel(callbackKey,
                            FileSyncDataProvider.getMimeNameById(cursor.getInt(9)),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            0
                    );
                    request.setUserTag(Integer.toString(cursor.getInt(0)));
                    requests.add(request);
                }
            } catch (Exception ex) {
                Log.d(LOGTAG, "Error uploading new files", ex);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        sendRequests(requests);
    }

    /**
     * Prefixes the text with the thread id and process id, each right-aligned to five places, e.g.
     * thread 12 in process 3456 gives "[   12 /  3456]: text".
     */
    static void logWithThread(String text)
    {
        Log.d(LOGTAG, String.format("[%5d / %5d]: %s", Thread.currentThread().getId(), Process.myPid(), text));
    }

    /**
     * Records a change for a positive folder id and arms one alarm about 10 s ahead. Each call
     * replaces the earlier alarm, so a burst of changes leads to one run after the last of them:
     * changes at t and t+5 s fire at t+15 s, when both are at least 10 s old.
     */
    void scheduleFolderSync(int folderId)
    {
        synchronized (updatedFolderTimes){
            // A new Date on every call is what the identity check in scanAndSyncUpdatedFolders
            // relies on; ids of 0 or below only re-arm the alarm.
            if(folderId > 0)
                updatedFolderTimes.put(folderId, new Date());
        }

        if(scanAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(scanAlarmIntent);
            scanAlarmIntent = null;
        }

        Intent intent = new Intent(context, PeltenorServiceDaemon.class);
        intent.setAction(PeltenorServiceDaemon.ACTION_SYNC_UPDATED_FOLDERS);

        // Request code 0 with the same intent gives the same PendingIntent identity each time;
        // FLAG_UPDATE_CURRENT keeps its extras current and FLAG_IMMUTABLE keeps receivers from
        // changing it.
        scanAlarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am   = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP counts wall-clock time and wakes the device; set() lets the platform deliver
        // the alarm later than asked.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, scanAlarmIntent);
    }

    /**
     * Looks up the remote path for a local path: first a file record by local path (column 3),
     * then a folder by name (column 2). Returns null when neither matches or a lookup throws.
     */
    public String getSyncFileRemotePath(String localPath)
    {
        String path = null;
        Cursor cursor = null;
        try{
            cursor = database.getFileByPath(null, localPath);
            if(cursor!=null && cursor.moveToFirst())
                path = cursor.getString(3);
            else {
                // The first cursor is closed before the variable is reused, so the finally block
                // only has the second one left to close.
                if(cursor!= null)
                    cursor.close();
                cursor = database.getFolderByName(null, localPath);
                if(cursor!=null && cursor.moveToFirst())
                    path = cursor.getString(2);
            }
        }catch(Exception e){
            Log.d(LOGTAG, "getSyncFileRemotePath", e);
        }finally{
            if(cursor!=null) cursor.close();
        }
        return path;
    }

    /**
     * Looks up the local path for a remote path: first a file record by remote path (column 2),
     * then a folder by remote name (column 1). Returns null when neither matches or a lookup
     * throws.
     */
    public String getSyncFileLocalPath(String remotePath)
    {
        String localPath = null;
        Cursor cursor = null;
        try{
            cursor = database.getFileByRemotePath(null, remotePath);
            if(cursor!=null && cursor.moveToFirst())
                localPath = cursor.getString(2);
            else {
                if(cursor!= null)
                    cursor.close();
                // The first cursor was closed just above, and this second cursor is the one the
                // finally block closes.
                cursor = database.getFolderByRemoteName(null, remotePath);
                if(cursor!=null && cursor.moveToFirst())
                    localPath = cursor.getString(1);
            }
        }catch(Exception e){
            Log.d(LOGTAG, "getSyncFileLocalPath", e);
        }finally{
            if(cursor!=null) cursor.close();
        }
        return localPath;
    }
}
