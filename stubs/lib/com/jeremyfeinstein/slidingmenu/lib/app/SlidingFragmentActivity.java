/*
 * Stand-in for SlidingFragmentActivity of the SlidingMenu library (com.jeremyfeinstein.slidingmenu),
 * which Maven Central does not serve as a jar. Written for this project from its call sites; it is
 * not the library's code.
 *
 * What it does: a support-v4 FragmentActivity whose window holds a SlidingMenu. setContentView puts
 * the screen's content into the SlidingMenu and setBehindContentView its menu, in either order; the
 * first of them places the SlidingMenu in the window. toggle() and showContent() open and close the
 * menu, and Back closes an open menu. getSupportActionBar() hands out the framework action bar.
 * What it doesn't do: keep the menu open across a recreation, or anything SlidingMenu itself leaves
 * out (see there).
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean menuInWindow;

	public SlidingMenu getSlidingMenu() {
		if (this.slidingMenu == null) {
			this.slidingMenu = new SlidingMenu(this);
		}
		return this.slidingMenu;
	}

	/**
	 * Makes the SlidingMenu the window's content the first time the content or the menu is set.
	 */
	private void putMenuInWindow() {
		if (!this.menuInWindow) {
			this.menuInWindow = true;
			super.setContentView(getSlidingMenu());
		}
	}

	@Override
	public void setContentView(final int layoutResID) {
		// Inflated against the SlidingMenu so the layout's own size parameters are kept.
		setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(final View view) {
		getSlidingMenu().setContent(view);
		putMenuInWindow();
	}

	public void setBehindContentView(final int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(final View view) {
		getSlidingMenu().setMenu(view);
		putMenuInWindow();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	/**
	 * The framework action bar; null when the theme has none.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	@Override
	public void onBackPressed() {
		if (this.slidingMenu != null && this.slidingMenu.isMenuShowing()) {
			this.slidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}
