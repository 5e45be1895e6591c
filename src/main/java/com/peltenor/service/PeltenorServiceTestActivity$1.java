package com.peltenor.service;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * Login button handler; acts only while bound and all three fields exist.
 */
class PeltenorServiceTestActivity$1 implements View.OnClickListener {
	final PeltenorServiceTestActivity activity;

	PeltenorServiceTestActivity$1(PeltenorServiceTestActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.serviceBound) {
			EditText editText = (EditText) activity.findViewById(ViewIds.editTextLogin);
			EditText editText2 = (EditText) activity.findViewById(ViewIds.editTextUserName);
			EditText editText3 = (EditText) activity.findViewById(ViewIds.editTextPassword);
			if (editText != null && editText3 != null && editText2 != null) {
				String s = editText.getText().toString().trim();
				String s1 = editText2.getText().toString().trim();
				String s2 = editText3.getText().toString().trim();
				// Needs a password plus either a login or a user name, all trimmed; otherwise the
				// click does nothing.
				if ((s.length() > 0 || s1.length() > 0) && s2.length() > 0) {
					try {
						activity.remoteService.login(activity.getPeltenorApplicationName(), s, s1, 0, null, s2, true);
					} catch (RemoteException e) {
						Log.d("PeltenorServiceTestActivity", "Login clicked", e);
						activity.showErrorDialog(e.getLocalizedMessage());
					}
					// Runs after a failed call too, so the controls reflect the service's actual
					// state.
					activity.updateControls();
				}
			}
		}
	}
}
