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
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setItems(items, listener);
		return builder.create();
	}
}
