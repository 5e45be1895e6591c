/*
 * Fetches the category tree with a GET of categories and stores it through CategoryDao.
 * storeCategories walks the result array, saving each top-level category with 0 as the third
 * argument and each entry of its subcategories array with the parent's id there, all in one
 * transaction. Only these two levels are read; anything nested inside a subcategory is ignored.
 */
package com.peltenor.appcurl.parcel.category;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.database.Columns;
import com.peltenor.appcurl.parcel.AppCurlParcel;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoriesParcel extends AppCurlParcel {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetCategoriesParcel.class.getSimpleName();

    public GetCategoriesParcel() {
        super();
    }

    public GetCategoriesParcel(String appName) {
        super(appName, Type.Get);
        
        setOperation("categories");
    }
    
    /**
     * Throws IllegalArgumentException unless the result code is Success; a response without result
     * stores nothing.
     */
    public void storeCategories(CategoryDao categoryDao) {
        
        if(!ResultCode.Success.equals(getResultCode())) {
            throw new IllegalArgumentException("resultCode");
        }

        try {
            final JSONObject jsonObject = getReponseJSON();
            if(jsonObject.has("result")) {
                final JSONArray resultArray = jsonObject.getJSONArray("result");
                if(resultArray != null) {
                    SQLiteDatabase db = categoryDao.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        ContentValues updateParamsEx = new ContentValues();
                        
                        // Retrieve each category
                        for(int i=0;i<resultArray.length();i++) {
                            final JSONObject categoryObject = resultArray.getJSONObject(i);
                            // A category lacking id or name is skipped together with all of its
                            // subcategories.
                            if(categoryObject.has("id") && categoryObject.has("name")) {
                                // Add the optional params
                                updateParamsEx.clear();
                                // Only the name goes into the values; clearing first drops
                                // whatever the previous category left behind.
                                updateParamsEx.put(Columns.COLUMNS[2], categoryObject.getString("name"));
                                
                                // Store the category
                                categoryDao.saveCategory(db, categoryObject.getInt("id"), 0, updateParamsEx);
                                
                                // Now get its children
                                if(categoryObject.has("subcategories")) {
                                    // Example:
                                    // {"id":5,"name":"Games","subcategories":[{"id":51,"name":"Puzzle"}]}
                                    // saves 5 with 0, then 51 with 5.
                                    int parentId = categoryObject.getInt("id");
                                    final JSONArray childsArray = categoryObject.getJSONArray("subcategories");
                                    
                                    for(int j=0;j<childsArray.length();j++) {
                                        final JSONObject categoryChildObject = childsArray.getJSONObject(j);
                                        // A child lacking id or name is skipped without affecting
                                        // its siblings.
                                        if(categoryChildObject.has("id") && categoryChildObject.has("name")) {
                                            // Add the optional params
                                            updateParamsEx.clear();
                                            updateParamsEx.put(Columns.COLUMNS[2], categoryChildObject.getString("name"));
                                            
                                            // Store the category
                                            categoryDao.saveCategory(db, categoryChildObject.getInt("id"), parentId, updateParamsEx);
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only after every row is saved; any exception skips it, and the
                        // finally block then rolls all rows back.
                        db.setTransactionSuccessful();
                    }
                    catch(Exception ex) {
                        throw ex;
                    }
                    finally {
                        // Ends the transaction and returns the database to the DAO on every path,
                        // exceptions included.
                        db.endTransaction();
                        categoryDao.releaseDatabase(db);
                    }
                }
            }
        } catch (JSONException jEx) {
            Log.d(LOG_TAG, "handle", jEx);
            // JSONException is checked and the method declares none, so after logging it is
            // rethrown unchecked.
            throw sneakyThrow(jEx);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates as it is and
        // nothing is ever returned.
        throw (T) thrown;
    }
}
