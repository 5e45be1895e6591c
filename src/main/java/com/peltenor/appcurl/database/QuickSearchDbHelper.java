/*
 * Creates the quick-search cache schema on first open: qsearch holds queries, qresults their
 * suggestions, and cleanups the last purge time. onCreate runs CREATE_STATEMENTS in order, so each
 * index is created after its table. The schema version is 1, and onUpgrade changes nothing.
 */
package com.peltenor.appcurl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuickSearchDbHelper extends SQLiteOpenHelper {
	private static String DB_NAME = "qs.db";
	
	public static final String TABLE_QSEARCH = "qsearch";
	public static final String TABLE_QRESULTS = "qresults";
	public static final String TABLE_CLEANUPS = "cleanups";


	/**
	 * The qresults text columns use the SearchManager suggestion column names. The indexes serve
	 * QuickSearchCache's lookups by search text, title, app id and remote icon URL.
	 */
	private static final String[] CREATE_STATEMENTS = {
		"CREATE TABLE IF NOT EXISTS [qsearch] ( " +
		"[_id] INT NOT NULL, " +
		"[updated] TIMESTAMP NOT NULL, " +
		"[search] TEXT NOT NULL , " +
		"CONSTRAINT [qsearch_1] PRIMARY KEY ([_id]));",
		"CREATE INDEX [idx_qsearch_id] ON [qsearch] ([search] ASC, [_id] ASC);",
		"CREATE TABLE IF NOT EXISTS [qresults] ( " +
		"[_id] INT NOT NULL, " +
		"[search_id] INT NOT NULL CONSTRAINT [fk_qresults_qsearch] REFERENCES [qsearch]([_id]) ON DELETE CASCADE ON UPDATE CASCADE, " +
		"suggest_text_1 TEXT NOT NULL, " +
		"suggest_intent_data TEXT NULL DEFAULT NULL, " +
		"suggest_icon_1 TEXT NULL DEFAULT NULL, " +
		"suggest_intent_extra_data TEXT NULL DEFAULT NULL, " +
		"[remote_icon_url] TEXT NULL DEFAULT NULL, " +
		"CONSTRAINT [qresults_1] PRIMARY KEY ([_ID])" +
		");",
				"CREATE INDEX [idx_qresults_title] ON [qresults] (suggest_text_1 ASC, [_id] ASC);",
				"CREATE INDEX [idx_qresults_appid] ON [qresults] (suggest_intent_data ASC, [_id] ASC);",
				"CREATE INDEX [idx_qresults_icon_url] ON [qresults] ([remote_icon_url] ASC, [_id] ASC);",
		"CREATE TABLE IF NOT EXISTS [cleanups] ( [last_clean] TIMESTAMP NOT NULL); ",
	};

	public QuickSearchDbHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String statement : CREATE_STATEMENTS){
			db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
