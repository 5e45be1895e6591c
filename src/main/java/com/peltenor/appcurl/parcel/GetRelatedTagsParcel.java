/*
 * Builds a facet-only search request: page 1, size 0, withFacets on, no likes and no sort, with
 * the current tag added. After a successful reply it collects the tagsFacet entries the caller
 * does not already hold.
 */
package com.peltenor.appcurl.parcel;

import android.os.Bundle;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.prefs.AppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetRelatedTagsParcel extends SearchAppsBaseParcel {

	private static final String TAG = GetRelatedTagsParcel.class.getSimpleName();
	
	public GetRelatedTagsParcel() {
	}
	
	public GetRelatedTagsParcel(String appName, Bundle selectedFacets, String currentTag) {
		super(appName, selectedFacets, true, false, null, 1, 0);
		addParameter("tags", currentTag);
	}

	/**
	 * Appends each tagsFacet string that AppUtils.collectionContains does not report in
	 * currentTags to allTags, and returns how many were appended. For example, facets a, b, c with
	 * currentTags holding b append a and c and return 2. Entries are checked against currentTags
	 * only, not against allTags. Throws IllegalArgumentException unless the request succeeded, and
	 * returns 0 when there is no response JSON or no tagsFacet key.
	 */
	public int addNewTags(List allTags, List currentTags)
			throws JSONException {
		int resultItemsReturned = 0;
		
		if (!ResultCode.Success.equals(getResultCode())) {
			throw new IllegalArgumentException("resultCode");
		}
		
		if (getReponseJSON() != null && getReponseJSON().has("tagsFacet")) {
			
			try {
				JSONArray newTags = getReponseJSON().getJSONArray("tagsFacet");
				for (int i = 0; i < newTags.length(); i++) {
					String tag = newTags.getString(i);
					if (!AppUtils.collectionContains(currentTags, tag)) {
						allTags.add(tag);
						resultItemsReturned++;
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "handle", e);
				throw e;
			}
		}
		return resultItemsReturned;
	}
}
