/*
 * Expander-bar callbacks that resize the message text box in the host fragment's view. Expanding
 * drops the fixed height so the box wraps its full text at once. Collapsing animates it back down
 * to the collapsed_height dimension.
 */
package com.peltenor.appcurl.appdetail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.animation.HeightAnimation;
import com.peltenor.appcurl.view.ExpanderBarListener;

/**
 * Expands or collapses the message for a review (or comment) that is too long to fit inside the bounds.
 */
class ExpanderListener implements ExpanderBarListener {
    final MessageDetailsFragment host;
    ExpanderListener(MessageDetailsFragment host) {
        this.host = host;
    }

    @Override
    public void onExpand(View someView) {
        View frag = host.getView();
        RelativeLayout detailsLayout = (RelativeLayout)frag.findViewById(R.id.layoutTextDetails);
        // The cast assumes the details box's parent is a LinearLayout; setting the params again
        // makes the new height take effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)detailsLayout.getLayoutParams();
        layoutParams.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
        detailsLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onCollapse(View someView) {
        View frag = host.getView();
        RelativeLayout detailsLayout = (RelativeLayout)frag.findViewById(R.id.layoutTextDetails);
        // The animation begins from the box's current laid-out height; getDimension returns pixels
        // as a float, which the cast truncates.
        detailsLayout.startAnimation(new HeightAnimation(detailsLayout, (int)host.getResources().getDimension(R.dimen.collapsed_height), detailsLayout.getHeight(), false));
    }
};
