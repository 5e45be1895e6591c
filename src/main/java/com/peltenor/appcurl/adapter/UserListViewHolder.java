/*
 * Caches the name, location, motto and avatar views of one user row, stored as that row's tag by
 * UserListAdapter.
 */
package com.peltenor.appcurl.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class UserListViewHolder {
    final UserListAdapter owner;
    public ImageView avatarView;
    public TextView nameView;
    public TextView locationView;
    public TextView mottoView;

    UserListViewHolder(UserListAdapter owner) {
        this.owner = owner;
    }
}
