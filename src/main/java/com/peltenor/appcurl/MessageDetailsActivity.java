/*
 * Shows one feed message, passed as JSON text in the MESSAGE extra, for users at the UserAuth
 * level. The menu is disabled, and an empty or missing extra finishes the activity at once. The
 * details fragment is added only on first creation, because the fragment manager restores it after
 * recreation. Back always finishes.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.appcurl.appdetail.MessageDetailsFragment;
import com.peltenor.service.AuthLevel;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MessageDetailsActivity extends AppBaseActivity {
	public static final String LOG_TAG = MessageDetailsActivity.class
			.getSimpleName();

	public static final String MESSAGE = "com.peltenor.appcurl.MessageDetailsActivity.MESSAGE";
	public static final String MESSAGE_DETAILS_FRAG = "MESSAGE_DETAILS_FRAG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.message_details);
		} catch (Exception e) {
			Log.d(LOG_TAG, "onCreate", e);
			finish();
			return;
		}
		loadScreenDimensions();

		showDetails(savedInstanceState);
	}

	@Override
	public AuthLevel getRequiredAuth() {
		return AuthLevel.UserAuth;
	}

	private void showDetails(Bundle savedInstanceState) {
		// no options in this screen
		setMenuEnabled(false);

		// TextUtils.isEmpty treats a missing extra (null) the same as an empty string.
		if (TextUtils.isEmpty(getIntent().getStringExtra(MESSAGE))) {
			finish();
		} else if (savedInstanceState == null) {
			try {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();

				fragmentTransaction.replace(R.id.layoutDetailsHolder,
						MessageDetailsFragment.newInstance(getIntent()
								.getStringExtra(MESSAGE)),
						MESSAGE_DETAILS_FRAG);
				fragmentTransaction.commit();
			} catch (Exception e) {
				// If the fragment setup fails, the error is logged and the activity finishes.
				Log.d(LOG_TAG, "onCreate", e);
				finish();
			}
		}
	}

	@Override
	protected boolean shouldInterceptBack() {
		finish();
		return true;
	}
}
