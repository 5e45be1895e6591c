package com.peltenor.service.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressLint("ValidFragment")
public class ChoiceDialogFragment extends BaseDialogFragment {
	private String title;
	private String[] items;
	private DialogInterface.OnClickListener listener;

	public ChoiceDialogFragment() {
	}

	public ChoiceDialogFragment(String title, String[] items, DialogInterface.OnClickListener listener) {
		this.title = title;
		this.listener = listener;
		this.items = items;
	}
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(0, 0);
        // Kept across a configuration change, which would otherwise bring it back without its
        // title, items and listener.
        setRetainInstance(true);
    }

	@Override
	public void onDestroyView() {
		// Closing the retained dialog's window must not remove the fragment with it.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setItems(items, listener);
		return builder.create();
	}
}
