/*
 * Runs the delayed reveal for LoadingScreenFragment: it shows layoutMain and hides the progress
 * bar. It does nothing if the view was destroyed during the delay or lacks either id.
 */
package com.peltenor.appcurl.fragment2;

import android.view.View;
import android.widget.ProgressBar;

import com.peltenor.appcurl.R;

class LoadingScreenRunnable implements Runnable {
	final LoadingScreenFragment fragment;

	LoadingScreenRunnable(LoadingScreenFragment fragment) {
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
