/*
 * Base for search requests. The constructor points the request at the search operation and turns
 * its arguments into query parameters: every selected facet is copied as a name/value pair, and
 * optional flags are added only when set.
 */
package com.peltenor.appcurl.parcel;

import android.os.Bundle;
import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel.NoConnectionReaction;
import com.peltenor.service.parcel.RequestParcel.Type;

public abstract class SearchAppsBaseParcel extends AppCurlParcel {

	public SearchAppsBaseParcel() {
	}

	public SearchAppsBaseParcel(String appName,
			Bundle selectedFacets,
			boolean withFacets, boolean withLikes, String sortField, int page, int size) {
		super(appName, Type.Get);
		applyParameters(selectedFacets, withFacets, withLikes, sortField, page, size);
	}
	
	private void applyParameters(Bundle selectedFacets,
			boolean withFacets, boolean withLikes, String sortField, int page, int size) {
		
		setOperation("search");
		setNoConnectionReaction(NoConnectionReaction.Reject);
		
		// Selected facets by user
		if (selectedFacets != null) {
			for (String facetName : selectedFacets.keySet()) {
				// Each facet value is sent in its toString form, so a null value in the Bundle
				// makes this line throw NullPointerException.
				addParameter(facetName, selectedFacets.get(facetName).toString());
			}
		}
		
		if (withFacets) {
			addParameter("withFacets", "true");
		}
		
		if (withLikes) {
			addParameter("withLikes", "true");
		}

		if (page > 0) {
			addParameter("page", Integer.toString(page));
		}
		
		// size is always sent, even when it is 0, while page is sent only when above 0 and order
		// only when sortField is non-empty.
		addParameter("size", Integer.toString(size));
		
		if (!TextUtils.isEmpty(sortField)) {
			addParameter("order", sortField);
		}
	}
}
