package com.peltenor.appcurl.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.peltenor.appcurl.database.QuickSearchCache;
import com.peltenor.appcurl.parcel.QuickSearchParcel;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.service.parcel.IPeltenorRemoteServiceCallback;
import com.peltenor.service.parcel.RequestParcel;

/**
 * Search suggestions of the app search box (res/xml/searchable.xml names this authority). Answers
 * from QuickSearchCache; a text not cached yet is first asked of the server with QuickSearchParcel
 * through PeltenorServiceDaemon, and the reply fills the cache. Suggestion queries run off the main
 * thread, so a query waits for that reply.
 */
public class QuickSearchProvider extends ContentProvider implements ServiceConnection {
	private static final String TAG = QuickSearchProvider.class.getSimpleName();
	/** The application name the requests go under; the daemon sends their replies back to it. */
	private static final String APP_NAME = "com.peltenor.appcurl." + TAG;
	/** How long a query waits for the binding, then for the reply. */
	private static final long WAIT_MILLIS = 10000;

	private QuickSearchCache cache;
	private IPeltenorRemoteService service;
	private Handler mainHandler;

	@Override
	public boolean onCreate() {
		cache = new QuickSearchCache(getContext());
		mainHandler = new Handler(Looper.getMainLooper());
		return true;
	}

	/** selectionArgs[0] is the typed text (searchSuggestSelection " ?"). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String hint = selectionArgs[0];
		int searchId = cachedSearchId(hint);
		if (searchId < 0) {
			fetch(hint);
			searchId = cachedSearchId(hint);
		}
		return cache.querySuggestions(null, searchId, hint, projection);
	}

	private int cachedSearchId(String hint) {
		Cursor search = cache.getSearch(null, hint.toLowerCase());
		try {
			return search != null && search.moveToFirst() ? search.getInt(0) : -1;
		} finally {
			if (search != null) search.close();
		}
	}

	private synchronized void fetch(String hint) {
		try {
			if (service == null) {
				Intent i = new Intent(IPeltenorRemoteService.class.getName());
				i.setClassName("com.peltenor.appcurl", "com.peltenor.service.daemon.PeltenorServiceDaemon");
				getContext().bindService(i, this, Context.BIND_AUTO_CREATE);
				wait(WAIT_MILLIS);
			}
			service.sendRequest(new QuickSearchParcel(APP_NAME, hint, 10, null));
			wait(WAIT_MILLIS);
		} catch (Exception e) {
			Log.d(TAG, "fetch", e);
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		service = IPeltenorRemoteService.Stub.asInterface(binder);
		try {
			service.registerCallback(APP_NAME, callback);
		} catch (RemoteException e) {
			Log.d(TAG, "onServiceConnected", e);
		}
		notifyAll();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	private final IPeltenorRemoteServiceCallback callback = new IPeltenorRemoteServiceCallback.Stub() {
		@Override
		public void replyReceived(RequestParcel parcel) {
			parcel.decomress();
			final RequestParcel reply = RequestParcel.CreateParcelAs(parcel);
			if (reply instanceof QuickSearchParcel) {
				// The cache loads the icons with the image loader, which needs a looper thread.
				mainHandler.post(new Runnable() {
					public void run() {
						try {
							((QuickSearchParcel) reply).deliverResult(cache);
						} catch (Exception e) {
							Log.d(TAG, "replyReceived", e);
						}
						synchronized (QuickSearchProvider.this) {
							QuickSearchProvider.this.notifyAll();
						}
					}
				});
			}
		}

		@Override
		public void statusChanged() {
		}

		@Override
		public void pushReceived(String from, String command, String data, long time) {
		}

		@Override
		public void fileSyncEvent(int fileSyncEventOrdinal, String remotePath) {
		}

		@Override
		public void batteryLevelChanged(boolean low) {
		}
	};

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
