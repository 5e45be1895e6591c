/*
 * Opens the add-comment dialog for the host's message, passing its feed type, message JSON and the
 * current user's profile, which stays null until that profile reply arrives.
 */
package com.peltenor.appcurl.appdetail;

import android.view.View;

import com.peltenor.appcurl.dialog.FeedCommentDialog;

class ComposeClickListener implements View.OnClickListener {
    final MessageDetailsFragment host;
    ComposeClickListener(MessageDetailsFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        FeedCommentDialog.create(host.feedType, host.messageJson, host.currentUserJson).show(host.getActivity().getSupportFragmentManager(), "DIALOG_ADD_COMMENT");
    }
};
