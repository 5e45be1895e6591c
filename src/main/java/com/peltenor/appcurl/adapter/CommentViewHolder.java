/*
 * Caches a comment row's avatar view so recycled rows skip the lookup.
 */
package com.peltenor.appcurl.adapter;

import android.widget.ImageView;

class CommentViewHolder
{
	final CommentListAdapter adapter;
	
	public ImageView imageView;
	
	CommentViewHolder(CommentListAdapter adapter)
	{
		this.adapter = adapter;
	}
}
