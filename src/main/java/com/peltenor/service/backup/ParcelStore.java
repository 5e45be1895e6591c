/*
 * Persists request parcels to the backup database as their string forms and reads them back.
 * replaceAllParcels empties the table and inserts every parcel inside one transaction.
 * takeAllParcels reads all rows in _id order into the caller's list and then empties the table in
 * the same transaction, so a backup is consumed once it is read. Errors go to dispatchError
 * instead of being thrown, and both methods close the database and the accessor in finally.
 */
package com.peltenor.service.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltenor.service.account.SqliteAccessor;
import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;
import java.util.Date;

public final class ParcelStore extends SqliteAccessor {

    public ParcelStore(Context context) {
        super(context, new ParcelDbHelper(context));
    }

    /**
     * Uses the given database if one is passed, otherwise its own; returns all rows ordered by
     * _id, or null after a reported error.
     */
    public Cursor queryParcels(SQLiteDatabase db) {
        // Passing the transaction's database keeps this read inside that transaction, as
        // takeAllParcels does.
        SQLiteDatabase database = (db == null) ? getDatabase() : db;
        Cursor cursor = null;
        try {
            cursor = database.query("parcels", ParcelColumns.COLUMNS,
                    null, null, null, null, ParcelColumns.COLUMNS[0] + " asc");
        } catch (Exception ex) {
            dispatchError("Error getting parcels", ex);
        }
        return cursor;
    }

    private int insertParcel(SQLiteDatabase db, RequestParcel parcel) {
        int id = 0;
        try {
            // Fill parcel values
            ContentValues values = new ContentValues();
            // id is assigned inside the put, so a later failure still returns the chosen id; 0 is
            // returned only if nextId throws.
            values.put(ParcelColumns.COLUMNS[0], id = nextId(db, "parcels"));
            values.put(ParcelColumns.COLUMNS[1], dateFormat.format(new Date()));
            values.put(ParcelColumns.COLUMNS[2], parcel.toString());

            // Insert into database
            db.insert("parcels", null, values);
        } catch (Exception ex) {
            // Caught here, so a failed row is reported and skipped while the surrounding
            // transaction still commits the other rows.
            dispatchError("Adding parcel failed", ex);
        }

        return id;
    }

    public void replaceAllParcels(ArrayList<RequestParcel> parcels) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Truncate table
            database.delete("parcels", null, null);
            // Adding parcels
            if (parcels != null) {
                for (RequestParcel p : parcels) {
                    insertParcel(database, p);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            dispatchError("Adding all parcels failed", ex);
        } finally {
            database.endTransaction();
            database.close();
            close();
        }
    }

    public void takeAllParcels(ArrayList<RequestParcel> target) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = queryParcels(database);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Index 2 is the parcel column in ParcelColumns order.
                    String parcelString = cursor.getString(2);
                    RequestParcel parcel = new RequestParcel(parcelString);
                    target.add(parcel);
                } while (cursor.moveToNext());
            }
            // Truncate table
            database.delete("parcels", null, null);
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            // If a parcel fails to parse, the transaction is not marked successful and the delete
            // rolls back, but parcels already added to target stay there.
            dispatchError("Adding all parcels failed", ex);
        } finally {
            if (cursor != null)
                cursor.close();
            database.endTransaction();
            database.close();
            close();
        }
    }
}
