/*
 * Sends a tap on a thumbnail to showFullScreenshot with the URL from its image_url tag; views
 * without that tag are ignored.
 */
package com.peltenor.appcurl.appdetail;

import android.view.View;
import android.widget.ImageView;

import com.peltenor.appcurl.R;

class ScreenshotClickListener implements View.OnClickListener {
	final AppDetailsFragment fragment;

	ScreenshotClickListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag(R.id.image_url);
		if (tag != null) {
			fragment.showFullScreenshot((ImageView) v, tag);
		}
	}
}
