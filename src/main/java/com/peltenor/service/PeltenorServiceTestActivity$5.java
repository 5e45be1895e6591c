package com.peltenor.service;

import android.view.View;

/**
 * File button handler; every precondition is checked inside uploadFile.
 */
class PeltenorServiceTestActivity$5 implements View.OnClickListener {
	final PeltenorServiceTestActivity activity;

	PeltenorServiceTestActivity$5(PeltenorServiceTestActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.uploadFile();
	}
}
