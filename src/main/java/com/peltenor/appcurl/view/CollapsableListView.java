package com.peltenor.appcurl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that an ExpanderBarView shows and hides; it follows the bar's state from setExpandBar
 * on.
 */
public class CollapsableListView extends ListView implements ExpanderBarListener {

	public CollapsableListView(Context context) {
		super(context);
	}

	public CollapsableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpandBar(ExpanderBarView expandBar) {
		expandBar.setOnExpanderListener(this);
		setVisibility(expandBar.isExpanded() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onExpand(View view) {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onCollapse(View view) {
		setVisibility(View.GONE);
	}
}
