package com.peltenor.appcurl.view;

import android.view.View;

/**
 * Told when an ExpanderBarView opens or closes the part it stands for; the view is the bar.
 */
public interface ExpanderBarListener {
	void onExpand(View view);

	void onCollapse(View view);
}
