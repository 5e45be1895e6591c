package com.peltenor.service.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltenor.service.StringIds;

public class MessageDialogFragment extends DialogFragment {
	public static MessageDialogFragment newInstance(String message) {
		MessageDialogFragment f = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString("message"))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(StringIds.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				}).create();
	}

}
