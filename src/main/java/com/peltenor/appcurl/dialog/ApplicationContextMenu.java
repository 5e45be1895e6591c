/*
 * Builds the per-application context menu, using the app's JSON details to decide which actions to
 * offer. Like and suck appear only while the user has no nonzero "my" like. Review appears only
 * when it is allowed and no "myRating" exists. Share and question are always added.
 */
package com.peltenor.appcurl.dialog;

import android.os.Bundle;
import android.util.Log;

import com.peltenor.appcurl.R;
import com.peltenor.service.dialog.ItemSelectListener;
import com.peltenor.service.dialog.MenuDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationContextMenu extends MenuDialogFragment {

	private static final String TAG               = ApplicationContextMenu.class.getSimpleName();

	
	public static ApplicationContextMenu create(
			String title, ItemSelectListener selectListener, 
			boolean review, boolean like, boolean allowReview, JSONObject appDetails) {
		
		final ApplicationContextMenu dialogFragment = new ApplicationContextMenu();
		final Bundle b = new Bundle();
		b.putString("menu_title", title);	
		dialogFragment.setArguments(b);

		if (!allowReview) {
			review = false;
		}
		// A JSONException stops the checks early and leaves each flag as it stood. For example, a
		// "reviews" value that is not an object keeps review true and skips the like check
		// entirely.
		try {
			if (review) {
				if (appDetails != null && appDetails.has("reviews")) {					
					JSONObject reviews = appDetails.getJSONObject("reviews");					
					if (reviews.has("myRating")) {
						review = false; //already reviewed
					}
				}
			}
			if (like) {
				if (appDetails != null && appDetails.has("likes")) {
					JSONObject likes = appDetails.getJSONObject("likes");

					if (likes.has("my") && likes.getInt("my")!=0) {
						//already liked 
						like = false;
					}
				}
			}
		} catch(JSONException e) {
			Log.d(TAG, "createApplicationsContextMenu", e);				
		}


		// Items are added in the order like, suck, review, share, question. The numbers 100 to 104
		// are the ids passed with each item.
		if(like) {
			dialogFragment.addItem(R.string.menu_like_it, R.drawable.menu_like, 103); //like
			dialogFragment.addItem(R.string.menu_it_sucks, R.drawable.menu_suck, 104); //suck
		}
        if(review) {
			dialogFragment.addItem(R.string.menu_review, R.drawable.menu_review, 101); //review
		}
        dialogFragment.addItem(R.string.menu_share, R.drawable.menu_share, 102);  //share
        dialogFragment.addItem(R.string.menu_question, R.drawable.menu_question, 100); //question

		dialogFragment.setItemListener(selectListener);
		return dialogFragment;
	}
}
