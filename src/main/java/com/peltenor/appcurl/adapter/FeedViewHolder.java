/*
 * Per-row cache of the feed image view, stored as the row's tag.
 */
package com.peltenor.appcurl.adapter;

import android.widget.ImageView;

class FeedViewHolder {
	final FeedListAdapter owner;
	public ImageView imageView;

	FeedViewHolder(FeedListAdapter owner) {
		this.owner = owner;
	}
}
