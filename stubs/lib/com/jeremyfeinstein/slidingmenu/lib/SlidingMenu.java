/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which Maven Central does
 * not serve as a jar. Written for this project from its call sites; it is not the library's code.
 *
 * What it does: a container that holds the screen's content and, above it, the side menu ("behind"
 * view). The menu covers the left of the screen up to the behind offset, with the shadow drawable
 * at its right edge; the rest of the content is dimmed by the fade degree, and a tap there closes the
 * menu. toggle(), showMenu() and showContent() open and close it at once (no animation), and the
 * OnOpenedListener is told each time it opens.
 * What it doesn't do: dragging. The menu opens only through toggle()/showMenu() (the action bar's
 * Home button in this app), so the touch mode and the sliding switch are accepted and have nothing
 * to act on.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Touch mode in which a swipe anywhere above would move the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Told each time the menu opens.
	 */
	public interface OnOpenedListener {
		void onOpened();
	}

	/** Dims the content while the menu shows; a tap on it closes the menu. */
	private final View shade;
	/** Holds the menu view. */
	private final FrameLayout behind;
	/** The shadow at the menu's right edge. */
	private final View shadow;

	private View content;
	private int behindOffset;
	private int shadowWidth;
	private boolean menuShowing;
	private OnOpenedListener onOpenedListener;

	public SlidingMenu(final Context context) {
		super(context);
		this.shade = new View(context);
		this.shade.setBackgroundColor(Color.BLACK);
		this.shade.setAlpha(0f);
		this.shade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showContent();
			}
		});
		this.behind = new FrameLayout(context);
		// Taps on empty parts of the menu stay in the menu instead of reaching the content.
		this.behind.setClickable(true);
		this.shadow = new View(context);
		addView(this.shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(this.behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
		addView(this.shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		updateViews();
	}

	/**
	 * Puts the screen's content under the menu, replacing any earlier content.
	 */
	public void setContent(final View view) {
		if (this.content != null) {
			removeView(this.content);
		}
		this.content = view;
		addView(view, 0);
	}

	/**
	 * Puts the menu view in place, replacing any earlier menu view.
	 */
	public void setMenu(final View view) {
		this.behind.removeAllViews();
		this.behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(final int resId) {
		this.shadowWidth = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(final int resId) {
		this.shadow.setBackgroundResource(resId);
	}

	/**
	 * The width of content left uncovered at the right while the menu shows.
	 */
	public void setBehindOffsetRes(final int resId) {
		this.behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/**
	 * How dark the uncovered content becomes while the menu shows, from 0 (not at all) to 1.
	 */
	public void setFadeDegree(final float degree) {
		this.shade.setAlpha(degree);
	}

	/**
	 * Accepted; there is no dragging to apply it to.
	 */
	public void setTouchModeAbove(final int mode) {
	}

	/**
	 * Accepted; there is no dragging to switch off. toggle() works either way.
	 */
	public void setSlidingEnabled(final boolean enabled) {
	}

	public void setOnOpenedListener(final OnOpenedListener listener) {
		this.onOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return this.menuShowing;
	}

	/**
	 * Opens the menu when closed, closes it when open.
	 */
	public void toggle() {
		if (this.menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		if (this.menuShowing) {
			return;
		}
		this.menuShowing = true;
		updateViews();
		if (this.onOpenedListener != null) {
			this.onOpenedListener.onOpened();
		}
	}

	public void showContent() {
		this.menuShowing = false;
		updateViews();
	}

	private void updateViews() {
		final int visibility = this.menuShowing ? View.VISIBLE : View.GONE;
		this.shade.setVisibility(visibility);
		this.behind.setVisibility(visibility);
		this.shadow.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The menu takes the width less the behind offset; the shadow sits just right of it.
		final int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - this.behindOffset);
		final LayoutParams behindParams = (LayoutParams) this.behind.getLayoutParams();
		behindParams.width = menuWidth;
		final LayoutParams shadowParams = (LayoutParams) this.shadow.getLayoutParams();
		shadowParams.width = this.shadowWidth;
		shadowParams.leftMargin = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
