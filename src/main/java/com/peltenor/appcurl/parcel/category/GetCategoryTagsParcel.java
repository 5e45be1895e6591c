/*
 * Requests the top tags of one category with a GET to app/category/<id>/toptags, narrowed by an
 * optional store or platform, a price and paging.
 */
package com.peltenor.appcurl.parcel.category;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class GetCategoryTagsParcel extends RequestParcel {
	
    @SuppressWarnings("unused")
    private final static String LOG_TAG = GetCategoryTagsParcel.class.getSimpleName();

    public GetCategoryTagsParcel() {
        super();
    }

    public GetCategoryTagsParcel(String appName,int categoryId, String platform, String store, String price, int size,int offset) {
        super(appName, Type.Get, ParamsType.Get, ResponseType.JSON);
 
        // Keeps the category id on the parcel as its user tag, in string form, readable through
        // getUserTag.
        setUserTag(Integer.toString(categoryId));
        
        setOperation("app/category/" + categoryId + "/toptags");
        // A store takes precedence over a platform
        if (!TextUtils.isEmpty(store)) {
            addParameter("store", store);
        } else if (!TextUtils.isEmpty(platform)) {
            addParameter("platform", platform);
        }
        if (!TextUtils.isEmpty(price)) {
            addParameter("price", price);
        }
        // Zero or negative size and offset are left out; e.g. size 20 with offset 0 sends only
        // size=20.
        if (size>0) {
            addParameter("size", Integer.toString(size));
        }
        if (offset>0) {
            addParameter("offset", Integer.toString(offset));
        }
    }
}
