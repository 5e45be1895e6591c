/*
 * Base fragment that switches between a progress bar and the main layout. showLoading hides
 * layoutMain and shows progressBarLoading at once, and showContentDelayed reverses that one second
 * later through LoadingFragmentRunnable. onResume always schedules the reveal, so content appears
 * about a second after each resume whether or not loading has finished. Both steps do nothing if
 * the view or either id is missing.
 */
package com.peltenor.appcurl.fragment2;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.service.fragment.ServiceFragment;

public class LoadingFragment extends ServiceFragment {

	/**
	 * ******************************************************************************************
	 *                              VARIABLE INITIALIZATION
	 * ******************************************************************************************
	 */
	private static final String TAG = LoadingFragment.class.getSimpleName();
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();

	/**
	 * ********************************************************************************************************
	 *                                      SETTER/GETTERS
	 * ********************************************************************************************************
	 */

	public BaseSlidingActivity getMainActivity() {
		// The cast needs the host to be a BaseSlidingActivity; any other host throws
		// ClassCastException.
		return (BaseSlidingActivity) getActivity();
	}

	public CategoryDao getDataProvider() {
		return getMainActivity().getDataProvider();
	}

	/**
	 * ********************************************************************************************************
	 *                                       LIFECYCLE OVER-RIDES
	 * ********************************************************************************************************
	 */

	@Override
	public void onResume() {
		super.onResume();
		showContentDelayed();
	}

	/**
	 * ********************************************************************************************************
	 *                                            ACTIONS
	 * ********************************************************************************************************
	 */
	public void showLoading() {
		if (this.getView() != null) {
			View layoutMain = this.getView().findViewById(R.id.layoutMain);
			ProgressBar progressIndicator = (ProgressBar) this.getView().findViewById(R.id.progressBarLoading);
			if (layoutMain != null && progressIndicator != null) {
				// INVISIBLE keeps the layout's space, so revealing it later does not shift the
				// views around it.
				layoutMain.setVisibility(View.INVISIBLE);
				progressIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	public void showContentDelayed() {
		// Each call posts a new runnable and none are cancelled, so several may run, each setting
		// the same visible state.
		handler.postDelayed(new LoadingFragmentRunnable(this), 1000);
	}
}
