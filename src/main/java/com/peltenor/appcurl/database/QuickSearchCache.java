/*
 * Caches search suggestions in a local SQLite database and serves them back as cursors.
 * cacheSearchSuggestions writes one search row per lowercased query, plus that search's result
 * rows, inside one transaction. It then prunes stale searches through cleanupOldSearches and,
 * after the transaction ends, downloads each new icon and records a local file URI for it. The
 * lookup methods read those rows; each takes a database handle to join a caller's work, or null to
 * fetch one itself. Columns are addressed by position in SearchColumns and SuggestionColumns, so
 * the order of those arrays is relied on throughout.
 */
package com.peltenor.appcurl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.peltenor.service.PeltenorServiceCallbacks;
import com.peltenor.service.account.SqliteAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuickSearchCache extends SqliteAccessor {
	static final String TAG = QuickSearchCache.class.getSimpleName();
	
	Context context;
	
	public QuickSearchCache(Context context){
		super(context, new QuickSearchDbHelper(context));
		this.context = context;
	}
	
	/**
	 * Finds the search row whose [search] text equals query exactly, returning at most one row;
	 * callers lowercase the query first. Returns null after reporting the error if the query
	 * throws, and the caller must close any cursor it gets.
	 */
	public Cursor getSearch(SQLiteDatabase db, String query){
		if (db == null){
			db = getDatabase();
		}
		
		Cursor result = null;
		try{
			result=db.query(QuickSearchDbHelper.TABLE_QSEARCH, SearchColumns.SEARCH_COLUMNS, SearchColumns.SEARCH_COLUMNS[2] + "=?", new String[] { query }, null, null, null, "1");
		}catch (Exception e) {
			dispatchError("Error getting quick searches", e);
		}
		return result;
	}
	
	/**
	 * Checks whether an app id, stored in suggest_intent_data, is already cached under any search;
	 * returns at most one row, or null on error.
	 */
	public Cursor getResultsByAppId(SQLiteDatabase db, String appId){
		if (db == null){
			db = getDatabase();
		}
		Cursor result = null;
		try{
			result=db.query(QuickSearchDbHelper.TABLE_QRESULTS, SuggestionColumns.RESULT_COLUMNS, SuggestionColumns.RESULT_COLUMNS[3] + "=?", new String[] { appId }, null, null, null, "1");
		}catch (Exception e) {
			dispatchError("Error getting quick search results by appId", e);
		}
		return result;
	}
	
	/**
	 * Returns up to 30 results, ordered by title, that either belong to searchId or have a title
	 * starting with search. For search "cam" the pattern is "cam%", which also matches "Camera"
	 * because SQLite LIKE ignores ASCII case by default. A null projection selects every result
	 * column.
	 */
	public Cursor querySuggestions(SQLiteDatabase db, int searchId, String search, String[] projection){
		Cursor result = null;
		if (db == null){
			db = getDatabase();
		}
		try{
			if (projection == null){
				projection = SuggestionColumns.RESULT_COLUMNS;
			}
			result=db.query(QuickSearchDbHelper.TABLE_QRESULTS, projection, SuggestionColumns.RESULT_COLUMNS[1] + "=? or " + SuggestionColumns.RESULT_COLUMNS[2] + " like ?", new String[] { Integer.toString(searchId), search + "%" }, null, null, SuggestionColumns.RESULT_COLUMNS[2] + " ASC", "30");
		}catch (Exception e) {
			dispatchError("Error getting quick search results", e);
		}
		return result;
	}
	
	/**
	 * Fetches one result row by its _id, with every column when projection is null.
	 */
	public Cursor getResultById(SQLiteDatabase db, String resultId, String[] projection){
		Cursor result = null;
		if (db == null){
			db = getDatabase();
		}
		try{
			if (projection == null){
				projection = SuggestionColumns.RESULT_COLUMNS;
			}
			result=db.query(QuickSearchDbHelper.TABLE_QRESULTS, projection, SuggestionColumns.RESULT_COLUMNS[0] + "=?", new String[] { resultId }, null, null,	null, "1");
		}catch (Exception e) {
			dispatchError("Error getting quick search results", e);
		}
		return result;
	}
	
	/**
	 * Age limit used both for deciding when a cleanup is due and for choosing which searches it
	 * removes.
	 */
	private static final long MAX_CACHE_TIME = 259200000; // 3 days
		
	/**
	 * Purges searches not refreshed within MAX_CACHE_TIME, at most once per that period, tracked
	 * by the single [last_clean] row. With a null db it opens, commits and releases its own
	 * writable database. With a supplied db it works inside the caller's transaction and leaves
	 * committing and releasing to the caller. Example: if the last cleanup was two days ago,
	 * nothing happens; if it was four days ago, every search updated more than three days back is
	 * deleted and the cleanup time is restamped.
	 */
	public void cleanupOldSearches(SQLiteDatabase db){
		boolean smartTransactions = db == null;
		if (db == null){
			db = getWritableDatabase();
		}
		
		if (smartTransactions){
			db.beginTransaction();
		}
		try{
			Cursor cu = null;
			
			Date lastCheck = null;
			try{
				cu = db.query(QuickSearchDbHelper.TABLE_CLEANUPS, CleanupColumns.CLEANUP_COLUMNS, null, null, null, null, null);
				// With no row, or an unparsable one, lastCheck stays null, so this call only
				// records the current time and deletes nothing.
				if (cu.moveToFirst()){
					lastCheck = getDateFormat().parse(cu.getString(0));
				}
			}catch (Exception e){
				// an unreadable last cleanup date counts as no cleanup yet
			}finally{
				if (cu != null){
					cu.close();
				}
			}
			
			boolean updatedCleanups = false;
			
			if (lastCheck != null){
				if ((System.currentTimeMillis() - lastCheck.getTime() >= MAX_CACHE_TIME)){
					updatedCleanups = true;
					try{
						cu = db.query(QuickSearchDbHelper.TABLE_QSEARCH, SearchColumns.SEARCH_COLUMNS, SearchColumns.SEARCH_COLUMNS[1] + " < ?", new String[] { getDateFormat().format(new Date(System.currentTimeMillis() - MAX_CACHE_TIME)) }, null, null, null);
						if (cu.moveToFirst()){
							do{
								int searchId = cu.getInt(0);
								
								Cursor cuIcons = null;
								try{
									// Removes the cached icon files of this search's results while
									// the rows that name them still exist.
									cuIcons = db.query(QuickSearchDbHelper.TABLE_QRESULTS, new String[] { SuggestionColumns.RESULT_COLUMNS[4] },
											SuggestionColumns.RESULT_COLUMNS[1] + "=?",
											new String[] { Integer.toString(searchId) },
											null, null, null);
									if (cuIcons.moveToFirst()){
										String iconUri;
										do{
											iconUri = cuIcons.getString(0);
											if (!TextUtils.isEmpty(iconUri)){
												// cached icons are stored as file:// URIs
												if (iconUri.startsWith("file://")){
													iconUri = iconUri.substring("file://".length());
												}
												File cachedIcon = new File(iconUri); 
												if (cachedIcon.exists()){
													cachedIcon.delete();
												}
											}
										}while (cuIcons.moveToNext());										
									}
								}finally{
									if (cuIcons != null){
										cuIcons.close();
									}
								}
								
								
						
								db.delete(QuickSearchDbHelper.TABLE_QRESULTS, SuggestionColumns.RESULT_COLUMNS[1] + "=?", new String[] { Integer.toString(searchId) });
								db.delete(QuickSearchDbHelper.TABLE_QSEARCH, SearchColumns.SEARCH_COLUMNS[0] + "=?", new String[] { Integer.toString(searchId) });
							}while (cu.moveToNext());
						}
					}catch (Exception e){
						// A failure here is only logged. updatedCleanups is already true, so the
						// cleanup time is still restamped, and any deletions made before the
						// failure stay in the transaction.
						Log.d(TAG, "Search cleanup", e);
					}finally{
						if (cu != null){
							cu.close();
						}
					}
				}
			}
			if (updatedCleanups || lastCheck == null){
				ContentValues vals = new ContentValues();
				// Deleting before inserting keeps the cleanups table at one row, which the read
				// above takes as its first row.
				db.delete(QuickSearchDbHelper.TABLE_CLEANUPS, null, null);
				vals.put(CleanupColumns.CLEANUP_COLUMNS[0], getDateFormat().format(new Date()));
				db.insert(QuickSearchDbHelper.TABLE_CLEANUPS, null, vals);
			}
			if (smartTransactions){
				db.setTransactionSuccessful();
			}
		}catch (Exception e) {
			// When running in a caller's transaction, an error here is reported but not rethrown,
			// so the caller still goes on to commit.
			dispatchError("Searches cleanup failed", e);
		}finally{
			if (smartTransactions){
				db.endTransaction();
				releaseDatabase(db);
			}
		}
	}
	
	
	/**
	 * Stores the suggestions from the response's "result" array for query. Entries need a
	 * non-empty "title" and "id"; "icon" and "marketId" are optional. A null query or a JSON error
	 * is reported through dispatchError, and any open transaction then ends without commit.
	 */
	public void cacheSearchSuggestions(final String query, JSONObject response, PeltenorServiceCallbacks callbacks){
		// Keyed by icon URL, so each distinct URL is downloaded once even when several suggestions
		// share it.
		Map<String, Long> iconsToCache = new HashMap<String, Long>();
		try{
			final String fQuery = query.toLowerCase();
			if (response != null && response.has("result")){
				JSONArray suggestions = response.getJSONArray("result");
				
				if (suggestions != null){
					SQLiteDatabase db = getWritableDatabase();
					if (db != null){
						
						db.beginTransaction();
						Cursor queryRelated = null;
						try{
							ContentValues vals = new ContentValues();
							queryRelated = getSearch(db, fQuery);
							int searchId;
							// A repeated query keeps its search id: its old results are replaced
							// and its [updated] time is refreshed, which also resets its cleanup
							// age.
							if (queryRelated != null && queryRelated.moveToFirst()){
								searchId = queryRelated.getInt(0);
								db.delete(QuickSearchDbHelper.TABLE_QRESULTS, SuggestionColumns.RESULT_COLUMNS[1] + "=?", new String[] { Integer.toString(searchId) });
								
								vals.put(SearchColumns.SEARCH_COLUMNS[1], getDateFormat().format(new Date()));
								db.update(QuickSearchDbHelper.TABLE_QSEARCH, vals, SearchColumns.SEARCH_COLUMNS[0] + "=?", new String[] { Integer.toString(searchId) });
							}else{
								searchId = nextId(db, QuickSearchDbHelper.TABLE_QSEARCH);
								vals.put(SearchColumns.SEARCH_COLUMNS[0], searchId);
								vals.put(SearchColumns.SEARCH_COLUMNS[2], fQuery);
								vals.put(SearchColumns.SEARCH_COLUMNS[1], getDateFormat().format(new Date()));
								db.insert(QuickSearchDbHelper.TABLE_QSEARCH, null, vals);
							}
							
							for (int i = 0; i < suggestions.length(); i++){
								JSONObject suggestion = suggestions.getJSONObject(i);
								if (suggestion.has("title") && suggestion.has("id")){
									String appName = suggestion.getString("title");
									String appId = suggestion.getString("id");
									
									if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appId)){
										
										// An app id already cached under any search is skipped,
										// including rows inserted earlier in this loop. So a
										// duplicate in the response, or an app stored for another
										// query, is not linked to this search.
										boolean cached = false;
										Cursor queryCached = null;
										try{
											queryCached = getResultsByAppId(db, appId);
											if (queryCached != null && queryCached.moveToFirst()){
												cached = true;
											}
										}finally{
											if (queryCached != null){
												queryCached.close();
											}
										}
										
										if (!cached){
											// vals still holds the search columns or the previous
											// result, so it is cleared before each row.
											vals.clear();
											vals.put(SuggestionColumns.RESULT_COLUMNS[0], nextId(db, QuickSearchDbHelper.TABLE_QRESULTS));
											vals.put(SuggestionColumns.RESULT_COLUMNS[1], searchId);
											vals.put(SuggestionColumns.RESULT_COLUMNS[2], appName);
											vals.put(SuggestionColumns.RESULT_COLUMNS[3], appId);
											
											if (suggestion.has("icon")){
												String iconUrl = suggestion.getString("icon");
												if (!TextUtils.isEmpty(iconUrl)){
													iconsToCache.put(iconUrl, 0L);
													// The remote URL is kept so the download callback
													// can find this row and later fill suggest_icon_1.
													vals.put(SuggestionColumns.RESULT_COLUMNS[6], iconUrl);
												}
											}
											if (suggestion.has("marketId")){
												vals.put(SuggestionColumns.RESULT_COLUMNS[5], suggestion.getString("marketId"));
											}
											db.insert(QuickSearchDbHelper.TABLE_QRESULTS, null, vals);
										}
									}
								}
							}
							// db is passed in, so pruning runs inside this transaction and commits
							// or rolls back together with the new rows.
							cleanupOldSearches(db);
							db.setTransactionSuccessful();
						}finally{
							if (queryRelated != null){
								queryRelated.close();
							}
							db.endTransaction();
							releaseDatabase(db);
						}
					}
				}
			}
		}catch (JSONException e) {
			dispatchError("Search suggestions caching failed", e);
		}catch (Exception e) {
			dispatchError("Search suggestions caching failed", e);
		}
		
		// Downloads start only after the transaction has ended, so on success the rows they update
		// are already committed.
		if (!iconsToCache.isEmpty()){
			for (String iconUrl : iconsToCache.keySet()){
				ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						File cacheDir = context.getExternalCacheDir();
						SQLiteDatabase db = getWritableDatabase();
						try {
							File outputFile = File.createTempFile("qsimg", ".jpg", cacheDir);
							FileOutputStream fou = new FileOutputStream(outputFile);
							try {
								loadedImage.compress(Bitmap.CompressFormat.JPEG, 50, fou);
							} finally {
								fou.close();
							}
							if (db != null){
								db.beginTransaction();
								ContentValues vals = new ContentValues();
								vals.put(SuggestionColumns.RESULT_COLUMNS[4], "file://" + outputFile.getAbsolutePath());
								db.update(QuickSearchDbHelper.TABLE_QRESULTS, vals, SuggestionColumns.RESULT_COLUMNS[6] + "=?", new String[] { imageUri });
								db.setTransactionSuccessful();
							}
						} catch (Exception e) {
							Log.d(TAG, "ImageLoadingListener.onLoadingComplete", e);
						}finally{
							// No transaction was begun when db is null or the file could not be written.
							if (db != null && db.inTransaction()){
								db.endTransaction();
							}
							releaseDatabase(db);
						}
					}
				});
			}
		}
	}
}
