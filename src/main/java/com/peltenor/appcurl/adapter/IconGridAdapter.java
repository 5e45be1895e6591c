/*
 * Abstract base adapter that shows JSON records as grid cells of an image and a title, read under
 * configurable keys. While more records may exist, it adds one trailing cell with a separate
 * layout. Subclasses must implement onItemClick and may use the protected items, appId and page
 * fields. getPage reports the page, which starts at 1. The owner calls setHasMore to add or drop
 * the trailing cell.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;
import com.peltenor.service.prefs.FadeInImageListener;

import java.util.ArrayList;

import org.json.JSONObject;

@TargetApi(value = Build.VERSION_CODES.FROYO)
public abstract class IconGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private static final String tag = IconGridAdapter.class.getSimpleName();

	//
	protected BaseSlidingActivity activity;
	protected ArrayList items;
	protected final String appId;
	private final String imageKey;
	/**
	 * Starts at 1 and is only read in this class; subclasses can change it because it is
	 * protected.
	 */
	protected int page;
	private final String titleKey;
	private boolean hasMore;

	public IconGridAdapter(BaseSlidingActivity activity, final ArrayList jsonArray, final String appId, final String imageKey, final String titleKey) {
		this.activity = activity;
		this.items = jsonArray;
		this.appId = appId;
		// An empty key falls back to "icon" for the image and "title" for the title.
		this.imageKey = TextUtils.isEmpty(imageKey) ? "icon" : imageKey;
		this.titleKey = TextUtils.isEmpty(titleKey) ? "title" : titleKey;
		// A first batch of 8 or more is taken to mean more exist: 8 records give 9 cells, while 5
		// records give 5.
		hasMore = jsonArray.size() >= 8;// temporarily assume that there are more records to fetch
		this.page = 1;
	}

	@Override
	public int getCount() {
		// Unlike the feed list, an empty grid with hasMore false has no cells at all.
		return hasMore ? items.size() + 1 : items.size();
	}

	@Override
	public Object getItem(final int position) {
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final GridViewHolder holder;
		// Title and image views are looked up once per inflated cell and then reused from the
		// holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.icon_grid_item, null);

			holder = new GridViewHolder(IconGridAdapter.this);
			holder.titleView = (TextView) convertView.findViewById(R.id.text1);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image1);
			convertView.setTag(holder);
		} else
			holder = (GridViewHolder) convertView.getTag();

		try {
			final ViewGroup layout1 = (ViewGroup) convertView.findViewById(R.id.layout1);
			final ViewGroup layout2 = (ViewGroup) convertView.findViewById(R.id.layout2);
			// layout1 holds the trailing cell's content and layout2 the record's; both
			// visibilities are set on each bind because cells are recycled.
			if (position < items.size()) {

				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);

				final JSONObject jsonObject = (JSONObject) items.get(position);

				// icon url
				if (jsonObject.has(imageKey)) {
					// A present image key loads that URL, and a missing key shows the default
					// avatar, so a recycled cell does not keep the previous record's image.
					ImageLoader.getInstance().displayImage(jsonObject.getString(imageKey), holder.imageView, displayOptions, listener);
				} else
					holder.imageView.setImageResource(R.drawable.avatar_default);

				// title
				holder.titleView.setText(jsonObject.has(titleKey) ? jsonObject.getString(titleKey) : null);
			} else {
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Binding failures, such as a wrong-typed JSON value, are logged, and the cell is
			// returned as far as it was filled.
			Log.d(tag, "getView", e);
		}

		return convertView;
	}

	/**
	 * Shared by all cells: images fade in and are stretched to the view. The default avatar shows
	 * while loading, for an empty URL and on failure.
	 */
	final FadeInImageListener listener = new FadeInImageListener();
	final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).showStubImage(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default)
			.showImageOnFail(R.drawable.avatar_default).build();

	/**
	 * Adds or removes the trailing cell the next time getCount is read.
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public int getPage() {
		return this.page;
	}
}
