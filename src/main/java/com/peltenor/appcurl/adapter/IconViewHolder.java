package com.peltenor.appcurl.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the grid cell's views in the view tag, so they are looked up once per cell.
 */
class IconViewHolder {
    final IconGridAdapter2 owner;
    public ImageView avatarView;
    public TextView nameView;

    IconViewHolder(IconGridAdapter2 owner) {
        this.owner = owner;
    }
}
