package com.peltenor.service.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MenuDialogFragment extends DialogFragment {
	static final String TAG = MenuDialogFragment.class.getSimpleName();
	MenuAdapter adapter = new MenuAdapter(this);
	ItemSelectListener listener = null;

	public MenuDialogFragment() {
		super();
	}

	public void addItem(int titleResId, int iconResId, int itemId) {
		adapter.addItem(new MenuDialogItem(this, titleResId, iconResId, itemId));
	}

	public void setItemListener(ItemSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept across a configuration change, which would otherwise bring it back without its
		// items and listener.
		setRetainInstance(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("menu_title"));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				MenuDialogItem item = (MenuDialogItem) adapter.getItem(which);
				if (listener != null) {
					listener.onItemSelected(item.itemId);
				}
			}
		});

		builder.setInverseBackgroundForced(true);
		return builder.create();
	}

	@Override
	public void onDestroyView() {
		// Closing the retained dialog's window must not remove the fragment with it.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (isAdded() && getActivity() instanceof DialogInterface.OnDismissListener)
			((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
	}
}
