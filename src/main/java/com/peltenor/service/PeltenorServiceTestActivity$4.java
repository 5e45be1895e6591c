package com.peltenor.service;

import android.view.View;

/**
 * Send button handler; every precondition is checked inside sendCommand.
 */
class PeltenorServiceTestActivity$4 implements View.OnClickListener {
	final PeltenorServiceTestActivity activity;

	PeltenorServiceTestActivity$4(PeltenorServiceTestActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.sendCommand();
	}
}
