/*
 * Shows one category as a tile. The bound id selects an icon, and a data-provider lookup supplies
 * the name and app count. The bound JSON's "result" array becomes clickable tag chips. Tapping the
 * tile opens the app list filtered by this category, and tapping a chip also adds that tag to the
 * filter. Both paths start from the default filter values and then override them.
 */
package com.peltenor.appcurl.view.profile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment.data.AppData;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryTile extends BaseTile {
	private static final String TAG = CategoryTile.class.getSimpleName();
	
	private LayoutInflater inflater;
	
	public CategoryTile(Context context) {
		super(context);
		setOnClickListener(this);
	}
	
	@Override
	protected int getStaticLayoutResource() {
		return R.layout.cat_4x1_tile;
	}

	@Override
	public TileSize getTileSize() {
		return TileSize.size1x4;
	}

	@Override
	protected void updateView() {
		inflater = LayoutInflater.from(getContext());
		Cursor category = null;
		
		if (data != null && host != null) {
			try {
				// dataId must be a decimal category id. A non-numeric id throws, and the rest of
				// the update is logged and skipped.
				int categoryId = Integer.parseInt(getDataId());
				
				ImageView image1 = (ImageView) findViewById(R.id.image1);
				// The icon is set only when categoryIcons has an entry for this id; otherwise the
				// layout's existing image stays.
				if (image1 != null && AppData.categoryIcons.indexOfKey(categoryId) >= 0) {
					image1.setImageResource(AppData.categoryIcons.get(categoryId));
				}
				category = host.getDataProvider().queryById(null, categoryId);
				// Column 2 of the first row is the title and column 3 is the app count. An empty
				// result leaves both texts unchanged.
				if (category != null && category.moveToFirst()) {
					TextView text1 = (TextView) findViewById(R.id.text1);
					if (text1 != null) {
						text1.setText(category.getString(2));
					}
					
					text1 = (TextView) findViewById(R.id.textAppCount);
					if (text1 != null) {
						text1.setText(Integer.toString(category.getInt(3)));
					}
				}
				
				if (data != null && data.has("result")) {
					JSONArray tags = data.getJSONArray("result");
					ViewGroup panel = (ViewGroup) findViewById(R.id.layoutTags);
					// Clearing the panel first keeps a rebind from adding a second set of chips.
					panel.removeAllViews();
					
					for (int i = 0; i < tags.length(); i++) {
						// The chip is inflated without a parent, so its LinearLayout params are
						// passed in addView instead.
						TextView chip = (TextView) inflater.inflate(R.layout.tag_text_view, null);
						chip.setText(tags.getString(i));
						// Every chip shares the id tag_link, which onClick uses to tell chip taps
						// from tile taps. The tag text itself is stored under the tag_id key.
						chip.setId(R.id.tag_link);
						chip.setTag(R.id.tag_id, tags.getString(i));
						chip.setOnClickListener(this);
						
						panel.addView(chip, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			} catch (JSONException ex) {
				Log.d(TAG, "updateView", ex);
			} catch (Exception ex) {
				Log.d(TAG, "updateView", ex);
			} finally {
				// Closes the lookup cursor both on success and after any failure.
				if (category != null) {
					category.close();
				}
			}
		}
	}


	// -------------------------------------------------------------------------
	// View.OnClickListener interface
	// -------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		if (host != null) {
			// Any view id other than tag_link, including the tile's own, falls to default and
			// filters by category only.
			switch (v.getId()) {
			case R.id.tag_link:
				try {
					Log.d(TAG, "onClick: categoryId = " + getDataId());
					Bundle filter = new Bundle();
					FilterController.loadDefaults(host.getActivity(), filter, false);
					filter.putString("categories", getDataId());
					filter.putString("tags", (String) v.getTag(R.id.tag_id));
					Intent intent = new Intent(host.getActivity(), AppListActivity.class);
					intent.putExtra("com.peltenor.appcurl.AppListActivity.FILTER", filter);
					host.getActivity().startActivity(intent);
				} catch (Exception ex) {
					Log.d(TAG, "onClick", ex);
				}
				break;
				
			default:
				try {
					Log.d(TAG, "onClick: categoryId = " + getDataId());
					Bundle filter = new Bundle();
					FilterController.loadDefaults(host.getActivity(), filter, false);
					filter.putString("categories", getDataId());
					Intent intent = new Intent(host.getActivity(), AppListActivity.class);
					intent.putExtra("com.peltenor.appcurl.AppListActivity.FILTER", filter);
					host.getActivity().startActivity(intent);
				} catch (Exception ex) {
					Log.d(TAG, "onClick", ex);
				}
				break;
			}
		}
    }
}
