/*
 * Runs the social tile screen. It reports the launch URI's path as a view, inflates the shared
 * main layout and adds a TileFragment built with 2, 2, 2 under TILE_VIEW_FRAG. Unlike the main
 * tile screen, it saves and restores no filter bundle. Binding to the service sets the social
 * title, and the sort menu item opens the tile fragment's sort menu.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.peltenor.appcurl.sort.TileFragment;
import com.google.analytics.tracking.android.EasyTracker;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SocialActivity extends BaseSlidingActivity {
	public static final String LOG_TAG = SocialActivity.class
			.getSimpleName();
	public static final String TILE_VIEW_FRAG = "TILE_VIEW_FRAG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		
		EasyTracker.getInstance().setContext((Context) this);
		if (data != null) {
			EasyTracker.getTracker().sendView(data.getPath());
		}
		
		try {
			setContentView(R.layout.main);
		} catch (Exception e) {
			Log.d(LOG_TAG, "onCreate", e);
			finish();
			return;
		}
		loadScreenDimensions();

		setupFragments(savedInstanceState);
	}

	private void setupFragments(Bundle savedInstanceState) {
		// After recreation the fragment manager restores the tile fragment itself, so a tile
		// fragment is added only on first creation.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();

			fragmentTransaction.replace(R.id.fragmentHolder,
					TileFragment.newInstance(2, 2, 2), TILE_VIEW_FRAG);
			fragmentTransaction.commit();
		} else {
			TileFragment fragment = (TileFragment) getSupportFragmentManager()
					.findFragmentByTag(TILE_VIEW_FRAG);
		}
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();

		setTitle(getString(R.string.title_social_screen));
	}

	@Override
	protected int getMenuResource() {
		return R.menu.menu_social;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is returned for every item; sorting is an extra step, not a replacement
		// for the base handling.
		final boolean handled = super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu_sort:
			TileFragment fragment = (TileFragment) getSupportFragmentManager()
					.findFragmentByTag(TILE_VIEW_FRAG);
			if (fragment != null) {
				fragment.showSortMenu();
			}
			break;
		default:
			break;
		}
		return handled;
	}
}
