package com.peltenor.service.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltenor.service.StringIds;

public class ProgressDialogFragment extends DialogFragment {
	private ProgressDialog progressDialog;

	public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("cancelable", cancelable);
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		boolean cancelable = getArguments().getBoolean("cancelable");
		this.progressDialog = new ProgressDialog(getActivity());
		if (message == null)
			this.progressDialog.setMessage(getString(StringIds.connecting_to_server));
		else
			this.progressDialog.setMessage(message);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(cancelable);
		this.setCancelable(cancelable);
		setRetainInstance(true);

		return this.progressDialog;
	}

	/**
	 * Dismisses the dialog, also once the activity's state has been saved.
	 */
	public void dismissProgress() {
		dismissAllowingStateLoss();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		if (isAdded() && getActivity() instanceof DialogInterface.OnDismissListener)
			((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
	}

}
