/*
 * Runs an app search through the base search request to get per-category result counts, and writes
 * them into the category table. The constructor records in the user tag whether the counts belong
 * to a filtered search, and updateCategoryCounts reads that tag back to choose the column. Every
 * row is written inside one database transaction, so a failure part-way commits nothing.
 */
package com.peltenor.appcurl.parcel.category;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.database.Columns;
import com.peltenor.appcurl.parcel.SearchAppsBaseParcel;
import com.peltenor.service.parcel.RequestParcel.ResultCode;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoriesCountParcel extends SearchAppsBaseParcel {

    public GetCategoriesCountParcel() {
        super();
    }

    public GetCategoriesCountParcel(String appName, Bundle searchParams, boolean limitToFilter) {
        super(appName, searchParams, true, false, null, 0,0);
        
        // The user tag is the only state carried over to updateCategoryCounts; without it the
        // counts go to COLUMNS[3] instead of COLUMNS[4].
        if(limitToFilter) {
            setUserTag("filter");
        }
    }

    /**
     * Throws InvalidParameterException unless the result code is Success; a null response, or one
     * without categoryFacet, changes nothing.
     */
    public void updateCategoryCounts(CategoryDao categoryDao) {
        
        if(!ResultCode.Success.equals(getResultCode())) {
            throw new InvalidParameterException("resultCode");
        }
        
        final boolean limitToFilter = "filter".equals(getUserTag());

        
        final JSONObject jsonObject = getReponseJSON();
        try {
            if(jsonObject != null && jsonObject.has("categoryFacet")) {
                final JSONArray categorIds = jsonObject.getJSONArray("categoryFacet");
                
                if(categorIds!=null) {
                    // Store the category counts in the DB
                    SQLiteDatabase db = categoryDao.getWritableDatabase();
                    
                    db.beginTransaction();
                    try {
                        ContentValues updateParamsEx = new ContentValues();
                        for(int i=0;i<categorIds.length();i++) {
                            JSONObject jObjCategory = categorIds.getJSONObject(i);
                            
                            // Entries without id or c are skipped; e.g. {"id":7,"c":12} with the
                            // filter tag saves 12 into COLUMNS[4] for category 7.
                            if(jObjCategory.has("id") && jObjCategory.has("c")) {
                                // The single ContentValues is reused, so clearing it keeps the
                                // previous entry's count out of this row.
                                updateParamsEx.clear();
                                
                                // Add the optional params
                                updateParamsEx.put(!limitToFilter ? Columns.COLUMNS[3] : Columns.COLUMNS[4], jObjCategory.getInt("c"));
                                
                                // Store the category
                                categoryDao.saveCategory(db,jObjCategory.getInt("id"), -1, updateParamsEx);
                            }
                        }
                        db.setTransactionSuccessful();
                    }
                    catch(Exception ex) {
                        throw ex;
                    }
                    finally {
                        // Runs on success and failure alike: without setTransactionSuccessful the
                        // transaction rolls back, and the database goes back to the DAO either
                        // way.
                        db.endTransaction();
                        categoryDao.releaseDatabase(db);
                    }
                }
            }
        } catch (JSONException jEx) {
            Log.d("RequestParcel", "handle", jEx);
            // The method declares no throws clause, so the checked JSONException is rethrown
            // unchecked after logging.
            throw sneakyThrow(jEx);
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
