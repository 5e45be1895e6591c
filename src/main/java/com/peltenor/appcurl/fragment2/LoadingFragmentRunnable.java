/*
 * Runs the delayed half of showContentDelayed: it shows layoutMain and hides the progress bar. It
 * checks getView first because the view may be destroyed during the one-second delay.
 */
package com.peltenor.appcurl.fragment2;

import android.view.View;
import android.widget.ProgressBar;

import com.peltenor.appcurl.R;

class LoadingFragmentRunnable implements Runnable {
	final LoadingFragment fragment;

	LoadingFragmentRunnable(LoadingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.getView() != null) {
			View layoutMain = fragment.getView().findViewById(R.id.layoutMain);
			ProgressBar progressIndicator = (ProgressBar) fragment.getView().findViewById(R.id.progressBarLoading);
			if (layoutMain != null && progressIndicator != null) {
				layoutMain.setVisibility(View.VISIBLE);
				progressIndicator.setVisibility(View.INVISIBLE);
			}
		}
	}
}
