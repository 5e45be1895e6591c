/*
 * Per-cell cache of a grid item's title and image views, stored as the cell's tag for reuse.
 */
package com.peltenor.appcurl.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class GridViewHolder {
	final IconGridAdapter adapter;
	public TextView titleView;
	public ImageView imageView;

	GridViewHolder(IconGridAdapter adapter) {
		this.adapter = adapter;
	}
}
