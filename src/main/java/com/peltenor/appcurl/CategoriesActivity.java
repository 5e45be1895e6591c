/*
 * Shows the category list in the first pane and slides category details over it in the over-pane
 * holder. Every onResume rebuilds the list and removes any details fragment, so returning to the
 * screen shows the bare list. A back press first pops the details entry, then closes an open
 * filter drawer, and only then reaches the base class.
 */
package com.peltenor.appcurl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.SlidingDrawer;

import com.peltenor.appcurl.category.CategoryDetailsFragment;
import com.peltenor.appcurl.category.CategoriesFragment;

public class CategoriesActivity extends BaseSlidingActivity {
	private static final String LOG_TAG = CategoriesActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_activity);
		loadScreenDimensions();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment fragmentDetails = getSupportFragmentManager()
				.findFragmentByTag("CATEGORY_DETAILS_FRAG");
		if (fragmentDetails != null) {
			fragmentTransaction.remove(fragmentDetails);
		}

		fragmentTransaction.replace(R.id.layoutFirstPane,
				CategoriesFragment.newInstance(CategoriesFragment
						.buildArguments((Bundle) null)),
				"CATEGORY_LIST_FRAG");

		fragmentTransaction.commit();
	}

	@Override
	protected boolean shouldInterceptBack() {
		boolean intercepted = false;
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			intercepted = true;
		} else {
			SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slidingDrawerFilter);
			if (drawer != null && drawer.isOpened()) {
				drawer.animateClose();
				intercepted = true;
			} else {
				intercepted = super.shouldInterceptBack();
			}
		}
		return intercepted;
	}

	public void showCategoryDetails(int categoryId, Bundle filter) {
		// pop details fragment
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// Set custom animations for the transition, starting the new fragment
		fragmentTransaction
				.setCustomAnimations(R.anim.slide_in_from_right,
						R.anim.slide_out_to_left, R.anim.slide_in_from_left,
						R.anim.slide_out_to_right);

		fragmentTransaction.replace(R.id.layoutOverPane, CategoryDetailsFragment.newInstance(CategoryDetailsFragment.buildArguments(categoryId, filter)), "CATEGORY_DETAILS_FRAG");
		fragmentTransaction.setTransition(4097);
		// add to back stack for history
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
}
