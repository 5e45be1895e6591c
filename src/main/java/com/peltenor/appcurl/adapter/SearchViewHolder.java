/*
 * Caches an app row's icon view so recycled rows skip the lookup.
 */
package com.peltenor.appcurl.adapter;

import android.widget.ImageView;

class SearchViewHolder
{
	final SearchResultsAdapter adapter;

	public ImageView imageView;
	
	SearchViewHolder(SearchResultsAdapter adapter)
	{
		this.adapter = adapter;
	}
}
