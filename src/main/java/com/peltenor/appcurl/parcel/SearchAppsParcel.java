/*
 * Requests one page of search results, always asking for likes and asking for facets only when the
 * selected facets contain a q key. The returned result objects are then appended to a caller's
 * list.
 */
package com.peltenor.appcurl.parcel;

import android.os.Bundle;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.ResultCode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchAppsParcel extends SearchAppsBaseParcel {

	private static final String TAG = SearchAppsParcel.class.getSimpleName();
	
	public SearchAppsParcel() {
	}
	
	public SearchAppsParcel(String appName, Bundle selectedFacets, String sortField, int page, int size) {
		super(appName, selectedFacets, selectedFacets != null &&  selectedFacets.containsKey("q"), true, sortField, page, size);
		// The page number is kept as text in the user tag; for example, page 3 becomes "3".
		setUserTag(Integer.toString(page));
	}

	/**
	 * Returns the server's total, not the number of items appended. For example, a total of 120
	 * with 20 result objects appends 20 items and returns 120. Throws IllegalArgumentException
	 * unless the request succeeded, and returns 0 when result or total is missing.
	 */
	public int addResults(List allItems)
			throws JSONException {
		int resultItemsReturned = 0;
		
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}
		
		// we need to validate 'total' parameter - if it is 0 the other items doesn't contain any data
		if (getReponseJSON() != null && getReponseJSON().has("result") 
					&& getReponseJSON().has("total")) {
			
			int totalItems = getReponseJSON().getInt("total");
			resultItemsReturned = totalItems;
			if (totalItems > 0) {
				try {
					JSONArray newItems = getReponseJSON().getJSONArray("result");
					for (int i = 0; i < newItems.length(); i++) {
						// put all item to the all items collection
						allItems.add(newItems.getJSONObject(i));
					}
				} catch (Exception e) {
					Log.d(TAG, "handle", e);
					throw e;
				}
			}
		}
		return resultItemsReturned;
	}
}
