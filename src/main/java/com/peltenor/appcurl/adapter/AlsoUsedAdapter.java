/*
 * Grid adapter for apps used alongside a given app. Tapping an app opens its details screen, and
 * tapping any position at or past the end of the item list asks the server for another page of
 * eight related apps.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.peltenor.appcurl.AppDetailsActivity;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.parcel.app.GetAppAlsoUsedParcel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AlsoUsedAdapter extends IconGridAdapter
{
	private static final String tag = AlsoUsedAdapter.class.getSimpleName();

	/**
	 * The app id goes to the parent and is read back as appId when the next page is requested.
	 */
	public AlsoUsedAdapter(BaseSlidingActivity context, ArrayList items, String appId)
	{
		super(context, items, appId, "icon", "title");
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id)
	{
		// Positions inside the list are apps, and anything at or past items.size() is the
		// load-more cell.
		if(position < items.size()) {
			try {
				Intent intent = new Intent(activity, AppDetailsActivity.class);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", ((JSONObject)items.get(position)).getString("id"));
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    // On Jelly Bean and later the details screen scales up from the tapped cell's
				    // bounds, while older releases start it without animation.
				    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0,0, view.getWidth(), view.getHeight());
				    Bundle bndlanimation = opts.toBundle();
				    activity.startActivity(intent, bndlanimation); 
				}else {
					activity.startActivity(intent);
				}
				
			} catch (JSONException e) {
				// An item without an id string is logged and the tap does nothing.
				Log.d(tag,"onItemClick", e);
			}	
		}else {
			// page is incremented before the parcel is built, so each request carries the
			// new value.
			GetAppAlsoUsedParcel parcel = new GetAppAlsoUsedParcel(activity.getPeltenorApplicationName(), appId, 8, ++page);
			activity.sendRequestToServer(parcel, null);
		}		
	}
}
