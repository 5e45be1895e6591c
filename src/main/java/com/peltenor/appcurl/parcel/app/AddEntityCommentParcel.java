/*
 * Posts a comment to {commentSource}/{id}/comments, sending the text as the comment parameter. It
 * also extends the parent's affected-parcel list with four fixed parcel class names.
 */
package com.peltenor.appcurl.parcel.app;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;

public class AddEntityCommentParcel extends RequestParcel {

	private static final String TAG = AddEntityCommentParcel.class.getSimpleName();
	
	public AddEntityCommentParcel() {
	}
	
	public AddEntityCommentParcel(String appName, String commentSource, String id, String comment) {
		super(appName, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		setOperation(commentSource + "/" + id + "/comments");
		
		addParameter("comment", comment);
	}
	
	/**
	 * Returns a comma-separated list made of the parent's value, a comma only when that value is
	 * non-empty, and then the four names. With an empty parent value the result starts directly
	 * with GetAppFullDetailsParcel.
	 */
	@Override
	protected String computeAffectedParcels() {
		String affectedParcels = super.computeAffectedParcels();
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(affectedParcels)) {
			sb.append(affectedParcels).append(",");
		}
		sb.append("GetAppFullDetailsParcel,GetAppGeneralFeedsParcel,GetAppMainFeedsParcel,GetEntityCommentsParcel");
		return sb.toString();
	}
}
