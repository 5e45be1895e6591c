/*
 * Builds a menu dialog fragment whose title travels in its arguments bundle under "menu_title" and
 * whose item selections go to the listener passed in.
 */
package com.peltenor.appcurl.dialog;

import android.os.Bundle;

import com.peltenor.service.dialog.ItemSelectListener;
import com.peltenor.service.dialog.MenuDialogFragment;

public class ActionMenu extends MenuDialogFragment {
	
	public static ActionMenu create(
			String title, ItemSelectListener selectListener) {
		
		final ActionMenu dialogFragment = new ActionMenu();
		final Bundle b = new Bundle();
		b.putString("menu_title", title);		
		dialogFragment.setArguments(b);
			
		dialogFragment.setItemListener(selectListener);
		return dialogFragment;
	}
}
