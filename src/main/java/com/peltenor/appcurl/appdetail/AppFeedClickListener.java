/*
 * Handles taps on the feed's shout buttons. Once the fragment has an app id and a full-details
 * reply, it puts those details on the activity and shows the applications context menu as a
 * dialog.
 */
package com.peltenor.appcurl.appdetail;

import android.text.TextUtils;
import android.view.View;

class AppFeedClickListener implements View.OnClickListener {
	final AppFeedFragment fragment;

	AppFeedClickListener(AppFeedFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Until a full-details reply fills appDetails, taps do nothing.
		if (!TextUtils.isEmpty(fragment.appId) && fragment.appDetails != null) {
			fragment.getBaseActivity().appDetails = fragment.appDetails;
			fragment.getBaseActivity().createApplicationsContextMenu(true, true, null)
					.show(fragment.getActivity().getSupportFragmentManager(), "DIALOG_APP_ACTION");
		}
	}
}
