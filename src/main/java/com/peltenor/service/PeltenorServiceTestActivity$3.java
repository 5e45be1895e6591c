package com.peltenor.service;

import android.view.View;

/**
 * Clear-log button handler; it empties the log view and nothing else.
 */
class PeltenorServiceTestActivity$3 implements View.OnClickListener {
	final PeltenorServiceTestActivity activity;

	PeltenorServiceTestActivity$3(PeltenorServiceTestActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.clearLog();
	}
}
