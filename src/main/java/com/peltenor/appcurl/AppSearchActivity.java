/*
 * Runs the main tile screen: a TileFragment under TILE_VIEW_FRAG whose filter bundle survives
 * recreation through onSaveInstanceState and setupFragments. When the stored build number differs
 * from the installed versionCode, it resets the help flags and shows a splash fragment above the
 * tiles. A help message about the sliding menu stays visible until it is tapped or the menu opens.
 * Once the service is bound, it requests categories if the data provider's oldest update is
 * missing or older than 30 days.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.peltenor.appcurl.parcel.category.GetCategoriesParcel;
import com.peltenor.appcurl.sort.SplashFragment;
import com.peltenor.appcurl.sort.TileFragment;
import com.peltenor.appcurl.util.Preferences;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Date;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AppSearchActivity extends BaseSlidingActivity {
	public static final String LOG_TAG = AppSearchActivity.class
			.getSimpleName();
	public static final String TILE_VIEW_FRAG = "TILE_VIEW_FRAG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		
		// The tracker context is set before getTracker is used. Only launches with a data URI
		// report a view, named by the URI's path.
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
		// On first creation the tile fragment is added; after recreation the fragment manager has
		// already restored it, so only the saved filter is handed back.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();

			fragmentTransaction.replace(R.id.fragmentHolder,
					TileFragment.newInstance(1, 1, 1), TILE_VIEW_FRAG);
			fragmentTransaction.commit();
		} else { // set filter args
			TileFragment fragment = (TileFragment) getSupportFragmentManager()
					.findFragmentByTag(TILE_VIEW_FRAG);
			if (fragment != null) {
				if (savedInstanceState.containsKey("FILTER")) {
					fragment.setFilterArgs(savedInstanceState
							.getBundle("FILTER"));
				}
			}
		}

		// handle splash screen if new version
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// A missing value reads as 0, so a first install counts as a new version unless
			// versionCode is 0. The new code is saved first, so the splash shows once per version.
			if (Preferences.getInt(this, "lastBuildID", 0) != pInfo.versionCode) {

				Preferences.putInt(this, "lastBuildID",
						pInfo.versionCode);
				// Clearing the help flags makes the help messages show again after each upgrade.
				Preferences.putBoolean(this, "helpSlidingUsed",
						false);
				Preferences.putBoolean(this, "helpScrollingUsed",
						false);

				FragmentTransaction fragmentTransaction = getSupportFragmentManager()
						.beginTransaction();
				// Replaces the tile fragment in the same holder and goes on the back stack, so
				// back returns to the tiles.
				fragmentTransaction.replace(R.id.fragmentHolder,
						SplashFragment.newInstance());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		} catch (Exception e) {
			// A failed package lookup only skips the splash; the help setup below still runs.
			Log.d(LOG_TAG, "InitUI", e);
		}

		// show help if not seen before
		final TextView helpMessage = (TextView) findViewById(R.id.helpSlidingMenu);
		if (!Preferences.getBoolean(this,
				"helpSlidingUsed", false)) {
			helpMessage.setVisibility(View.VISIBLE);
			helpMessage.setAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));

			// close the message on tap
			helpMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideHelpSlidingMenu();
				}
			});
			// close the message once the menu was opened
			slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
				@Override
				public void onOpened() {

					hideHelpSlidingMenu();
				}

			});
		} else {
			// get rid of temporary text
			helpMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only while the help flag is unset and the message is visible. The flag is saved before
	 * the fade-out starts. The view is set GONE after 90% of the animation's duration (360 ms for
	 * a 400 ms fade, for example), so it disappears just before the fade ends.
	 */
	final void hideHelpSlidingMenu() {
		// only do once if showing
		if (!Preferences.getBoolean(this,
				"helpSlidingUsed", false)
				&& findViewById(R.id.helpSlidingMenu).getVisibility() == View.VISIBLE) {

			final TextView helpMessage = (TextView) findViewById(R.id.helpSlidingMenu);
			Preferences.putBoolean(AppSearchActivity.this,
					"helpSlidingUsed", true);

			Animation animation = AnimationUtils.loadAnimation(
					AppSearchActivity.this,
					android.R.anim.fade_out);
			helpMessage.setAnimation(animation);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.helpSlidingMenu).setVisibility(View.GONE);
				}
			}, (int) (animation.getDuration() * 0.9));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		TileFragment fragment = (TileFragment) getSupportFragmentManager()
				.findFragmentByTag(TILE_VIEW_FRAG);
		if (fragment != null) {
			// Saved under the same "FILTER" key that setupFragments reads back.
			outState.putBundle("FILTER", fragment.getFilterArgs());
		}
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();

		setTitle(getString(R.string.title_main_tiles_screen));
		try {
			// request categories when not updated for 30 days
			Date latestUpdate = getDataProvider().getOldestUpdate(null);
			if (latestUpdate == null
					|| System.currentTimeMillis() - latestUpdate.getTime() > 30l * 24l * 60l * 60l * 1000l) {
				sendRequestToServer(
						new GetCategoriesParcel(getPeltenorApplicationName()),
						null);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "onBoundToService", e);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected int getMenuResource() {
		return R.menu.menu_tiles;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is returned for every item; menu_sort also opens the tile fragment's
		// sort menu when the fragment exists.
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
