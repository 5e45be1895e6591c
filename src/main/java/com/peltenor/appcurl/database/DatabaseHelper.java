/*
 * Defines the SQLite schema for the database file ac.db: a categories table keyed by _id and a
 * tags table that points at it. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when
 * the stored version is below CURRENT_VERSION. A schema change therefore needs both a change to
 * the create statements and a matching upgrade step.
 */
package com.peltenor.appcurl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String databaseName = "ac.db";
    /**
     * Raising this number makes every existing database pass through onUpgrade the next time it is
     * opened.
     */
    private static final int CURRENT_VERSION = 5;

    /**
     * The create statements already include parent_id, so a fresh database never needs the version
     * 5 upgrade step.
     */
    private static final String[] CREATE_CATEGORIES_SQL = new String[] {
            "CREATE TABLE IF NOT EXISTS [categories] ( " +
                    "[_id] INT NOT NULL, " +
                    "[updated] TIMESTAMP NOT NULL, " +
                    "[name] TEXT NOT NULL , " +
                    "[count] INT NOT NULL DEFAULT 0, " +
                    "[filter_count] INT NOT NULL DEFAULT 0, " +
                    "[parent_id] INT NOT NULL DEFAULT 0, " +
                    "CONSTRAINT [categories_1] PRIMARY KEY ([_id]));",

            "CREATE INDEX [idx_category_id] ON [categories] ([name] ASC, [_id] ASC);"
    };

    private static final String[] CREATE_TAGS_SQL = {
            "CREATE TABLE IF NOT EXISTS [tags] ( " +
            "[category_id] INT NOT NULL CONSTRAINT [fk_tags_categories] REFERENCES " +
            "[categories]([_id]) ON DELETE " +
            "CASCADE ON UPDATE CASCADE, " +
            "[name] TEXT " +
            "NOT NULL); "
    };

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, CURRENT_VERSION);
    }

    /**
     * Runs only for a file with no schema yet; each statement goes through execSQL on its own,
     * since execSQL accepts a single statement.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_CATEGORIES_SQL) {
            db.execSQL(sql);
        }

        for (String sql : CREATE_TAGS_SQL) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every upgrade that passes it, so versions 1 to 3 take both. Repeated
        // drops do no harm because of IF EXISTS.
        if (oldVersion >= 1 && oldVersion <= 3 && newVersion >= 4) {

            // These drops clear tables from versions before 4 that the current schema no longer
            // uses; afterwards the tags table is created for those databases.
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_title];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_appid];");
            db.execSQL("DROP TABLE IF EXISTS [qresults];");
            db.execSQL("DROP TABLE IF EXISTS [cleanups];");

            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_icon_url];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_appid];");
            db.execSQL("DROP INDEX IF EXISTS [idx_qresults_title];");
            db.execSQL("DROP TABLE IF EXISTS [qresults];");

            db.execSQL("DROP INDEX IF EXISTS [idx_qsearch_id];");
            db.execSQL("DROP TABLE IF EXISTS [qsearch];");

            for (String sql : CREATE_TAGS_SQL) {
                db.execSQL(sql);
            }
        }

        if (oldVersion <= 4 && newVersion >= 5) {
            // ADD COLUMN needs a default for a NOT NULL column, so existing rows get parent_id 0.
            db.execSQL("ALTER TABLE [categories] ADD COLUMN [parent_id] INT NOT NULL DEFAULT 0;");
            db.execSQL("CREATE INDEX [idx_category_parent_id] ON [categories] ([name] ASC, [parent_id] ASC, [_id] ASC);");
        }
    }
}
