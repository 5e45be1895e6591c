package com.peltenor.service;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;

class PeltenorServiceTestActivity$2 implements View.OnClickListener {
	final PeltenorServiceTestActivity activity;

	PeltenorServiceTestActivity$2(PeltenorServiceTestActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Logout acts only when bound; controls refresh even if the remote call throws.
		if (activity.serviceBound) {
			try {
				activity.remoteService.logout(true);
			} catch (RemoteException e) {
				Log.d("PeltenorServiceTestActivity", "Logout clicked", e);
			}
			activity.updateControls();
		}
	}
}
