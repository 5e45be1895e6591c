package com.peltenor.appcurl.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the grid cell's views in the view tag, so they are looked up once per cell.
 */
class UserGridViewHolder {
    final UserGridAdapter owner;
    public ImageView avatarView;
    public TextView nameView;

    UserGridViewHolder(UserGridAdapter owner) {
        this.owner = owner;
    }
}
