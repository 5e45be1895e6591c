/*
 * Finishes collapsing the full-screen screenshot once the animation has played: it drops the
 * drawable and hides the view. Nothing happens if the fragment has left its activity.
 */
package com.peltenor.appcurl.appdetail;

import android.view.View;
import android.widget.ImageView;

import com.peltenor.appcurl.R;

class CollapseRunnable implements Runnable {
	final ScreenshotCollapseListener listener;

	CollapseRunnable(ScreenshotCollapseListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener.fragment.getActivity() != null) {
			ImageView fullscreenImage = (ImageView) listener.fragment.getActivity().findViewById(R.id.screenShotFull);
			fullscreenImage.setImageDrawable(null);
			fullscreenImage.setVisibility(View.GONE);
		}
	}
}
