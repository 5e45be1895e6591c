/*
 * Opens the profile screen of the message's author when the avatar is tapped. It reads the
 * author's id from the host fragment's userJson and passes it to UserInfoActivity under its
 * USER_ID extra.
 */
package com.peltenor.appcurl.appdetail;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.peltenor.appcurl.UserInfoActivity;

class AvatarClickListener implements View.OnClickListener {
    final MessageDetailsFragment host;
    AvatarClickListener(MessageDetailsFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        try {
            // All three checks must pass before the screen opens. getString throws on a missing
            // key, and the catch below only logs, so a tap with no usable id does nothing.
            if (((host.userJson != null)&&(host.userJson.has("id"))&&(!TextUtils.isEmpty(host.userJson.getString("id"))))) {
                Intent target = new Intent(host.getActivity(), UserInfoActivity.class);
                target.putExtra(UserInfoActivity.USER_ID, host.userJson.getString("id"));
                host.startActivity(target);
            }
        } catch (Exception err) {
            Log.d(MessageDetailsFragment.TAG, "imageAvatar.OnClick", err);
        }
    }
};
