/*
 * Handles the retry button of the sync error dialog: dismisses it, then runs a fresh provider
 * query and server requests through the fragment.
 */
package com.peltenor.appcurl.fragment;

import android.content.DialogInterface;

class RetryClickListener implements android.content.DialogInterface.OnClickListener {
	private final MyAppsFragment fragment;

	RetryClickListener(MyAppsFragment myAppsFragment) {
		this.fragment = myAppsFragment;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		this.fragment.reloadApplications();
	}
}
