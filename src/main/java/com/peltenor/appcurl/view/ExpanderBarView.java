package com.peltenor.appcurl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.peltenor.appcurl.R;

/**
 * Bar under a part that can be collapsed: a tap, or setExpanded, opens or closes that part through
 * the ExpanderBarListener. It starts collapsed and its text says what a tap does.
 */
public class ExpanderBarView extends TextView implements View.OnClickListener {
	private ExpanderBarListener listener = null;
	private boolean expanded = false;

	public ExpanderBarView(Context context) {
		this(context, null);
	}

	public ExpanderBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(getResources().getColor(R.color.basic_blue));
		setOnClickListener(this);
		setText(R.string.expander_expand);
	}

	public void setOnExpanderListener(ExpanderBarListener listener) {
		this.listener = listener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		setText(expanded ? R.string.expander_collapse : R.string.expander_expand);
		if (listener != null) {
			if (expanded) {
				listener.onExpand(this);
			} else {
				listener.onCollapse(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		setExpanded(!expanded);
	}
}
