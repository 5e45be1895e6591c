/*
 * Caches the avatar, name, app count, description and device-icon container views of one search
 * result row, stored as that row's tag by UserSearchAdapter.
 */
package com.peltenor.appcurl.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class UserSearchViewHolder {
    final UserSearchAdapter owner;
    public ImageView avatarView;
    public TextView nameView;
    public TextView appCountView;
    public ViewGroup devicesLayout;
    public TextView descriptionView;

    UserSearchViewHolder(UserSearchAdapter owner) {
        this.owner = owner;
    }
}
