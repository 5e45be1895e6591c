/*
 * Grid adapter for a fixed list of apps with no paging. Tapping an app opens its details screen
 * with a scale-up animation where supported, and positions past the list do nothing.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PlainAppsAdapter extends IconGridAdapter
{
	private static final String tag = PlainAppsAdapter.class.getSimpleName();

	public PlainAppsAdapter(BaseSlidingActivity context, ArrayList items)
	{
		// No app id is passed and hasMore is switched off when the adapter is built, because this
		// adapter sends no paging request.
		super(context, items, null, "icon", "title");
		setHasMore(false);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id)
	{
		// Unlike the paging grids, a tap at or past items.size() is ignored.
		if(position < items.size()) {
			try {
				Intent intent = new Intent(activity, AppDetailsActivity.class);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", ((JSONObject)items.get(position)).getString("id"));
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0,0, view.getWidth(), view.getHeight());
				    Bundle bndlanimation = opts.toBundle();
				    activity.startActivity(intent, bndlanimation); 
				}else {
					activity.startActivity(intent);
				}
				
			} catch (JSONException e) {
				// An item missing its id string is logged and not opened.
				Log.d(tag,"onItemClick", e);
			}	
		}
	}
}
