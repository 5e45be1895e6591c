package com.peltenor.service.dialog;

import android.support.v4.app.DialogFragment;

import com.peltenor.service.PeltenorBaseActivity;

public class BaseDialogFragment extends DialogFragment {
	public PeltenorBaseActivity getServiceActivity() {
		return (PeltenorBaseActivity) getActivity();
	}
}
