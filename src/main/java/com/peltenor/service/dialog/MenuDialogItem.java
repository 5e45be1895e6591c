/*
 * Holds one entry of a menu dialog: the owning fragment, an item id, and title and icon as
 * resource ids, with optional loaded text and drawable.
 */
package com.peltenor.service.dialog;

import android.graphics.drawable.Drawable;

public class MenuDialogItem {
	final MenuDialogFragment owner;
	final public int itemId;
	final public int titleResId;
	public CharSequence title;
	final public int iconResId;
	public Drawable icon;

	public MenuDialogItem(final MenuDialogFragment owner, int titleResId, int iconResId, int itemId) {
		this.owner = owner;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		this.itemId = itemId;
	}
}
