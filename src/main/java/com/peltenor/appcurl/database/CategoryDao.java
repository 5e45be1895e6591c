/*
 * Reads and writes rows of the categories table that DatabaseHelper creates, naming columns by
 * their position in Columns.COLUMNS. Each method takes an open database or null, falling back to
 * getDatabase, so callers can share one handle across several calls. Failures go to dispatchError
 * and surface as a null cursor or null date rather than as an exception.
 */
package com.peltenor.appcurl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltenor.service.account.SqliteAccessor;

import java.util.Date;

public final class CategoryDao extends SqliteAccessor {
    private static final String TAG = CategoryDao.class.getSimpleName();

    public CategoryDao(Context context) {
        super(context, new DatabaseHelper(context));
    }

    /**
     * Returns up to 10000 direct children of parentId sorted by name, or null if the query threw;
     * the caller owns the cursor and must close it.
     */
    public Cursor queryChildren(SQLiteDatabase db, int parentId) {
        Cursor result = null;

        if (null == db) {
            db = getDatabase();
        }

        try {
            result = db.query(
                    "categories",
                    Columns.COLUMNS,
                    Columns.COLUMNS[5] + "=?",
                    new String[]{Integer.toString(parentId)},
                    null,
                    null,
                    Columns.COLUMNS[2] + " ASC",
                    "10000");
        } catch (Exception e) {
            dispatchError("Error getting categories", e);
        }

        return result;
    }

    /**
     * The key column is the primary key, so at most one row comes back; the cursor is null on
     * failure and is the caller's to close.
     */
    public Cursor queryById(SQLiteDatabase db, int categoryId) {
        Cursor result = null;

        if (null == db) {
            db = getDatabase();
        }

        try {
            result = db.query(
                    "categories",
                    Columns.COLUMNS,
                    Columns.COLUMNS[0] + "=?",
                    new String[]{Integer.toString(categoryId)},
                    null,
                    null,
                    null,
                    "1");
        } catch (Exception e) {
            dispatchError("Error getting categories", e);
        }

        return result;
    }

    /**
     * min(updated) is parsed with the same dateFormat that saveCategory writes with, and the
     * finally block closes the cursor on every path.
     */
    public Date getOldestUpdate(SQLiteDatabase db) {
        Cursor minUpdate = null;
        Date minUpdateDate = null;

        if (null == db) {
            db = getDatabase();
        }

        try {
            minUpdate = db.query(
                    "categories",
                    new String[]{"min(" + Columns.COLUMNS[1] + ")"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    "1");
            if (minUpdate.moveToFirst()) {
                // an unreadable or missing value leaves the date unset
                try {
                    minUpdateDate = dateFormat.parse(minUpdate.getString(0));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            dispatchError("Error getting categories update", e);
        } finally {
            if (null != minUpdate) {
                minUpdate.close();
            }
        }

        return minUpdateDate;
    }

    public int saveCategory(SQLiteDatabase db, int categoryId, int parentId, ContentValues cv) {
        boolean exists = false;

        if (null == db) {
            db = getDatabase();
        }

        try {
            Cursor current = null;
            try {
                current = queryById(db, categoryId);
                // A lookup that failed and returned null counts as not existing, which sends the
                // save down the insert path.
                exists = current != null && current.moveToFirst();
            } finally {
                if (null != current) {
                    current.close();
                }
            }

            // cv is changed in place, and the timestamp is set on both insert and update.
            cv.put(Columns.COLUMNS[1], dateFormat.format(new Date()));
            if (!exists) {
                // Without a name nothing is written, since that column is NOT NULL; the id passed
                // in is still returned.
                if (cv.containsKey(Columns.COLUMNS[2])) {
                    if (categoryId <= 0) {
                        // For example, a categoryId of 0 is replaced here by nextId's value, which
                        // the method then returns to the caller.
                        categoryId = nextId(db, "categories");
                    }
                    cv.put(Columns.COLUMNS[0], Integer.valueOf(categoryId));
                    // A negative parentId leaves the column out, so the schema default of 0
                    // applies; updates never change parent_id from this argument.
                    if (parentId >= 0) {
                        cv.put(Columns.COLUMNS[5], Integer.valueOf(parentId));
                    }
                    db.insert("categories", null, cv);
                }
            } else {
                db.update(
                        "categories",
                        cv,
                        Columns.COLUMNS[0] + "=?",
                        new String[]{Integer.toString(categoryId)});
            }
        } catch (Exception e) {
            dispatchError("Categoty add/update failed", e);
        }

        return categoryId;
    }
}
