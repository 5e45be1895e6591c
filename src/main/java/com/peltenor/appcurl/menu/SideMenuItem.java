package com.peltenor.appcurl.menu;

/**
 * Immutable menu entry: itemId is dispatched on click; the other two are resource ids for the row.
 */
public class SideMenuItem {

	public final int iconResId;
	public final int titleResId;
	public final int itemId;

	public SideMenuItem(int itemId, int iconResId, int titleResId) {
		this.itemId = itemId;
		this.iconResId = iconResId;
		this.titleResId = titleResId;
	}
}
