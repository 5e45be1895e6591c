/*
 * Creates the backup.db SQLite database with a single parcels table whose rows hold an int id, a
 * save timestamp and the parcel text.
 */
package com.peltenor.service.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ParcelDbHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "backup.db";

    /**
     * onCreate runs these in order; the index statement needs the table to exist first.
     */
    private static final String[] SCHEMA_STATEMENTS = {

            "CREATE TABLE IF NOT EXISTS [parcels] ("
                    + " [_id] INT NOT NULL,"
                    + " [save_time] TIMESTAMP NOT NULL,"
                    + " [parcel] TEXT NOT NULL,"
                    + " CONSTRAINT [sqlite_autoindex_parcels_1] PRIMARY KEY ([_id])"
                    + ");",

            "CREATE UNIQUE INDEX [idx_parcel_save_time] ON [parcels] ([save_time] ASC, [_id] ASC);",

    };

    public ParcelDbHelper(Context context) {
        // Schema version 1; onUpgrade is empty, so raising this number changes nothing in an
        // existing database.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA_STATEMENTS)
            db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
