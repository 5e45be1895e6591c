/*
 * Does the same loading and content switch as LoadingFragment, but extends ServiceCompatFragment
 * and uses LoadingScreenRunnable for the delayed reveal. showLoading hides the content at once,
 * and onResume schedules the reveal one second later.
 */
package com.peltenor.appcurl.fragment2;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;
import com.peltenor.service.fragment.ServiceCompatFragment;

public class LoadingScreenFragment extends ServiceCompatFragment {
	private static final String TAG = LoadingScreenFragment.class.getSimpleName();
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();

	public BaseSlidingActivity getMainActivity() {
		return (BaseSlidingActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		showContentDelayed();
	}

	public void showLoading() {
		if (this.getView() != null) {
			View layoutMain = this.getView().findViewById(R.id.layoutMain);
			ProgressBar progressIndicator = (ProgressBar) this.getView().findViewById(R.id.progressBarLoading);
			if (layoutMain != null && progressIndicator != null) {
				layoutMain.setVisibility(View.INVISIBLE);
				progressIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	public void showContentDelayed() {
		// The posted runnable holds the fragment for up to one second; earlier posts are not
		// cancelled.
		handler.postDelayed(new LoadingScreenRunnable(this), 1000);
	}
}
