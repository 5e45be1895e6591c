/*
 * Listener for the sync error dialog's negative button; it only cancels the dialog, so no reload
 * follows.
 */
package com.peltenor.appcurl.fragment;

import android.content.DialogInterface;

class CancelClickListener implements android.content.DialogInterface.OnClickListener {
	private final MyAppsFragment fragment;

	CancelClickListener(MyAppsFragment myAppsFragment) {
		this.fragment = myAppsFragment;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
	}
}
