/*
 * Stand-in for SwipeyTabButton of ViewPagerExtensions (com.astuetz.viewpager.extensions), which Maven
 * Central does not serve as a jar. Written for this project from its call sites; it is not the
 * library's code. It is a plain Button, inflated from the app's tab layout; SwipeyTabsView marks the
 * current tab with setSelected, and the layout's drawables show that state.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SwipeyTabButton extends Button {

	public SwipeyTabButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
