package com.peltenor.service.account;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class SqliteAccessor {
	protected Context context;
	protected SimpleDateFormat dateFormat;
	protected static Object lock = new Object();
	protected SQLiteOpenHelper dbHelper;

	public SqliteAccessor(Context context, final SQLiteOpenHelper dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	private List errorListeners = new ArrayList();

	private SQLiteDatabase cachedDatabase;

	public SQLiteDatabase getDatabase() {
		return getReadableDatabase();
	}

	public void releaseDatabase(SQLiteDatabase database) {
		synchronized (lock) {
			if (database != null)
				database.close();
			if (database == cachedDatabase)
				cachedDatabase = null;
		}
	}

	public void close() {
		errorListeners.clear();

		synchronized (lock) {
			if (cachedDatabase != null)
				cachedDatabase.close();
			cachedDatabase = null;
		}
		dbHelper.close();
	}

	public boolean isDatabaseLocked() {
		return cachedDatabase != null && cachedDatabase.isOpen() && cachedDatabase.isDbLockedByCurrentThread();
	}

	public SQLiteDatabase getWritableDatabase() {
		if (isDatabaseLocked())
			return null;
		SQLiteDatabase target;
		synchronized (lock) {
			if (cachedDatabase == null)
				target = cachedDatabase = dbHelper.getWritableDatabase();
			else if (cachedDatabase == null || !cachedDatabase.isOpen() || cachedDatabase.isReadOnly()) {
				if (cachedDatabase != null)
					cachedDatabase.close();
				target = cachedDatabase = dbHelper.getWritableDatabase();
			} else
				target = cachedDatabase;
		}
		return target;
	}

	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase target;
		synchronized (lock) {
			if (cachedDatabase == null)
				target = cachedDatabase = dbHelper.getReadableDatabase();
			else if (cachedDatabase == null || !cachedDatabase.isOpen()) {
				if (cachedDatabase != null)
					cachedDatabase.close();
				target = cachedDatabase = dbHelper.getReadableDatabase();
			} else
				target = cachedDatabase;
		}
		return target;
	}

	public void addErrorListener(ErrorListener listener) {
		errorListeners.add(listener);
	}

	protected void dispatchError(String message, Exception e) {
		if (errorListeners.size() == 0) {
			Log.d(this.getClass().getSimpleName(), message, e);
			throw SqliteAccessor.<RuntimeException>rethrow(e);
		}
		List deadListeners = new ArrayList();

		for (Object element : errorListeners) {
			if (element == null)
				continue;
			ErrorListener listener = (ErrorListener) element;
			try {
				listener.onError(message, e);
			} catch (Exception e2) {
				deadListeners.add(listener);
			}
		}
		if (!deadListeners.isEmpty()) {
			for (Object element : deadListeners) {
				errorListeners.remove(element);
			}

		}
	}

	public static int nextId(SQLiteDatabase target, String tableName) {
		Cursor cursor = null;
		try {
			cursor = target.query(tableName, new String[] { "max([_id])" }, null, null, null, null, null);
			if (cursor.moveToFirst())
				return cursor.getInt(0) + 1;
			else
				return 1;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
