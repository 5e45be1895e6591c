/*
 * Handles a tap on the full-screen screenshot. It starts the collapse animation, then posts a
 * CollapseRunnable to the activity's handler, which hides the view after the animation ends.
 */
package com.peltenor.appcurl.appdetail;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.peltenor.appcurl.R;
import com.peltenor.service.PeltenorBaseActivity;

class ScreenshotCollapseListener implements View.OnClickListener {
	final AppDetailsFragment fragment;

	ScreenshotCollapseListener(AppDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		ImageView fullscreenImage = (ImageView) fragment.getActivity().findViewById(R.id.screenShotFull);
		Animation screenshotAnima = AnimationUtils.loadAnimation(fragment.getActivity(), R.animator.image_collapse);
		fullscreenImage.startAnimation(screenshotAnima);
		PeltenorBaseActivity baseActivity = ((PeltenorBaseActivity) fragment.getActivity());
		if (baseActivity != null) {
			// The delay equals the animation's duration, so the view is hidden only when the
			// animation finishes; with no activity, no hide is scheduled.
			baseActivity.mHandler.postDelayed(new CollapseRunnable(this), screenshotAnima.getDuration());
		}
	}
}
