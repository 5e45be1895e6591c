/*
 * Base activity that gives every screen built on it a sliding side menu, a Kiip reward fragment,
 * analytics session tracking and a category database. onCreate either creates the two fragments
 * or, after recreation, finds them again by tag and by id, then configures and enables the sliding
 * menu. onStart and onStop open and close the analytics and Kiip sessions, and any poptart a
 * session returns is shown through the Kiip fragment. Server responses go through onServerReponse,
 * which stores category lists in the shared CategoryDao before passing the parcel on to fragments,
 * and a missing helper service is installed from a bundled apk via openAppStore and
 * onActivityResult.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.menu.MenuFragment;
import com.peltenor.appcurl.parcel.category.GetCategoriesParcel;
import com.peltenor.appcurl.util.MenuHelper;
import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.service.parcel.RequestParcel;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

/**
 * Suitable base for activities that need a sliding menu.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class BaseSlidingActivity extends PeltenorBaseActivity {
	static final String TAG = BaseSlidingActivity.class.getSimpleName();

	/**
	 * Pixel sizes read by loadScreenDimensions. They stay 0 until it runs, and within this class
	 * only onRestart calls it.
	 */
	public int APP_ICON_DIM;
	public int APP_SMALL_ICON_DIM;
	public int DIALOG_AVATAR_ICON_DIM;
	public int AVATAR_ICON_DIM;
	public int MAX_SCREEN_DIMENSION;
	public int MIN_SCREEN_DIMENSION;

	/**
	 * slidingMenu allows to configure the sliding menu (contents on the left,
	 * shadow etc)
	 */
	protected SlidingMenu slidingMenu;

	/**
	 * Whether the sliding menu is enabled
	 */
	protected boolean menuEnabled;

	/**
	 * Shows Kiip poptarts. It is added once under the tag KIIP_FRAGMENT_TAG and found again by
	 * that tag after the activity is recreated.
	 */
	private KiipFragmentCompat kiipFragment;
	private ListFragment menuFragment;

	/**
	 * Local data provider. It is closed in the onDestroy method of the
	 * activity.
	 */
	public CategoryDao dataProvider;

	public CategoryDao getDataProvider() {
		return dataProvider;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.dataProvider = new CategoryDao(this);

		// On recreation the fragment manager has already restored both fragments, so adding them
		// again would create duplicates; they are looked up instead.
		if (savedInstanceState != null) {
			this.kiipFragment = (KiipFragmentCompat) getSupportFragmentManager()
					.findFragmentByTag("KIIP_FRAGMENT_TAG");
		} else {
			this.kiipFragment = new KiipFragmentCompat();
			getSupportFragmentManager().beginTransaction().add(this.kiipFragment, "KIIP_FRAGMENT_TAG").commit();
		}

		if (savedInstanceState == null) {
			final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			this.menuFragment = new MenuFragment();
			t.replace(R.id.menu_frame, this.menuFragment);
			t.commit();
		} else {
			this.menuFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		this.slidingMenu = getSlidingMenu();
		this.slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		this.slidingMenu.setShadowDrawable(R.drawable.shadow);
		this.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		this.slidingMenu.setFadeDegree(0.35f);
		this.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must come after slidingMenu is assigned above, because setMenuEnabled writes to it
		// directly.
		setMenuEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		Kiip.getInstance().startSession(new Kiip.Callback() {
			@Override
			public void onFailed(Kiip sender, Exception error) {
			}

			@Override
			public void onFinished(Kiip sender, Poptart poptart) {
				// A finished session may carry no poptart, so only a real one is passed to the
				// fragment.
				if (poptart != null) {
					onPoptart(poptart);
				}
			}
		});
	}

	@Override
	public void onStop() {
		// Ends the Kiip session before stopping analytics and the base class, which reverses the
		// order used in onStart.
		Kiip.getInstance().endSession(new Kiip.Callback() {
			@Override
			public void onFailed(Kiip sender, Exception error) {
			}

			@Override
			public void onFinished(Kiip sender, Poptart poptart) {
				if (poptart != null) {
					onPoptart(poptart);
				}
			}
		});
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	public void onPoptart(final Poptart poptart) {
		this.kiipFragment.showPoptart(poptart);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		this.loadScreenDimensions();
	}

	/**
	 * Reloads icon and screen dimensions from the resources.
	 */
	protected void loadScreenDimensions() {
		getSupportActionBar().setHomeButtonEnabled(true);
		setProgressBarIndeterminate(true);

		this.AVATAR_ICON_DIM = (int) getResources().getDimension(
				R.dimen.app_details_icon_size);
		this.DIALOG_AVATAR_ICON_DIM = (int) getResources().getDimension(
				R.dimen.app_list_icon_size);
		this.APP_ICON_DIM = (int) getResources().getDimension(
				R.dimen.app_list_icon_size);
		this.APP_SMALL_ICON_DIM = (int) getResources().getDimension(
				R.dimen.quick_search_icon_size);

		// Takes the larger and the smaller of the display's width and height in pixels, so the
		// result does not depend on orientation: a 720 x 1280 screen gives MAX 1280 and MIN 720 in
		// both portrait and landscape.
		this.MAX_SCREEN_DIMENSION = getResources().getDisplayMetrics().widthPixels > getResources()
				.getDisplayMetrics().heightPixels ? 
				getResources().getDisplayMetrics().widthPixels : getResources()
				.getDisplayMetrics().heightPixels ;

		this.MIN_SCREEN_DIMENSION = getResources().getDisplayMetrics().widthPixels < getResources()
				.getDisplayMetrics().heightPixels ? 
				getResources().getDisplayMetrics().widthPixels : getResources()
				.getDisplayMetrics().heightPixels ;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (this.dataProvider != null) {
			this.dataProvider.close();
		}
		super.onDestroy();
	}

	@Override
	public void showProgress(final String caption) {
		// A null or empty caption shows only the window's indeterminate spinner instead of the
		// base class's captioned progress.
		if (!TextUtils.isEmpty(caption))
			super.showProgress(caption);
		else
			setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void hideProgress() {
		// Clears both kinds of progress, since showProgress may have used either one.
		super.hideProgress();
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
	}

	@Override
	public void onDataSetChanged(final String action, final String extras) {
		super.onDataSetChanged(action, extras);

	}

	@Override
	public boolean onServerReponse(final RequestParcel response) {
		final boolean handledit;
		// An error parcel counts as handled and goes no further: it is not cached and not
		// dispatched to fragments.
		if (this.checkParcelError(response)) {
			handledit = true;
		} else {

			// Matches the exact class, so a subclass of GetCategoriesParcel is not cached here. A
			// failure while storing is logged, and the parcel still goes on to the fragments and
			// the base class.
			if (GetCategoriesParcel.class.equals(response.getClass())) {
				try {
					final GetCategoriesParcel categoryresponse = (GetCategoriesParcel) response;
					categoryresponse.storeCategories(this.dataProvider);
					onDataSetChanged("categories", null);
				} catch (final Exception e) {
					Log.d(TAG, "onServerReponse:GetCategoriesParcel", e);
				}
			}

			this.dispatchToFragments(response);
			// For every non-error parcel, the base class decides the returned flag.
			handledit = super.onServerReponse(response);
		}
		return handledit;
	}

	/**
	 * A menu resource, e.g. <code>R.menu.user</code>, inflated into the
	 * options menu.
	 */
	protected int getMenuResource() {
		return R.menu.menu_main;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		try {
			// Any failure while inflating the menu or setting up search is logged, and the base
			// class's result is returned instead of true.
			inflater.inflate(getMenuResource(), menu);
			final MenuItem searchItem = menu.findItem(R.id.menu_search);
			final SearchView sv = (SearchView) MenuItemCompat.getActionView(searchItem);
			// Configure the search info
			if (sv != null) {
				final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				sv.setSearchableInfo(searchManager
						.getSearchableInfo(getComponentName()));
				sv.setIconifiedByDefault(false); // Do not iconify the widget;
													// expand it by default
			}
			return true;
		} catch (final Exception e) {
			Log.d(TAG, "onCreateOptionsMenu", e);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return MenuHelper.createMenu(menu, this);
	}

	/**
	 * Sets both the menu's enabled state and its swipe gesture. It also records the flag that
	 * onOptionsItemSelected reads to choose between toggling the menu and going back.
	 */
	protected void setMenuEnabled(final boolean enabled) {
		this.menuEnabled = enabled;
		this.slidingMenu.setEnabled(this.menuEnabled);
		this.slidingMenu.setSlidingEnabled(this.menuEnabled);
	}

	@Override
	protected void onLoginCancelled() {
		super.onLoginCancelled();
		// CLEAR_TOP returns to an existing AppSearchActivity and drops the activities above it;
		// this activity is finished as well.
		final Intent i = new Intent(this, AppSearchActivity.class);
		i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			if (this.menuEnabled) {
				toggle();
			} else {
				// If shouldInterceptBack returns true, Up has already been handled elsewhere, so
				// the activity stays open.
				if (!shouldInterceptBack()) {
					// Not handled, there should be no nested
					// behaviors, hence finish
					this.finish();
				}
			}
			break;
		default:
			// Other items go to MenuHelper, but the returned flag comes from the base class.
			MenuHelper.handleMenuItem(item, BaseSlidingActivity.this);
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Includes removing the temp file
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		final int resultCodeMapped = resultCode;
		// request code of the service install intent
		if (requestCode == 100) {
			// The temp apk written by copyApkFromAssets is deleted whatever the install outcome
			// was.
			final File f = this.getFileStreamPath("tmp.apk");
			if (f.exists()) {
				f.delete();
			}
			switch (resultCodeMapped) {
			case RESULT_OK:
				Toast.makeText(this,
						getString(R.string.msg_service_installed),
						Toast.LENGTH_SHORT).show();
				break;
			case RESULT_CANCELED:
				showErrorDialog(getString(R.string.err_ensure_service_installed));
				break;
			default:
				showErrorDialog(getString(R.string.err_service_install_failed));
				// Calls the base class directly and skips this class's override, so a failed
				// install opens the store rather than retrying the bundled apk.
				super.openAppStore();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Installs the bundled service apk on API 14 and above
	 */
	@Override
	protected void openAppStore() {
		final int android_version = Build.VERSION.SDK_INT;
		// ACTION_INSTALL_PACKAGE and its extras need API 14, so older devices go straight to the
		// store.
		if (android_version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				final File apkfile = copyApkFromAssets("PeltenorService.apk");
				final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(Uri.fromFile(apkfile));
				intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
				// Return result
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME,
						getApplicationInfo().packageName);
				// Request code 100 is the one onActivityResult checks before cleaning up and
				// reporting the install.
				startActivityForResult(intent, 100);
			} catch (final Exception e) {
				// Any failure while copying the apk or starting the installer falls back to the
				// store.
				super.openAppStore();
			}
		} else {
			super.openAppStore();
		}
	}

	/**
	 * Streams an asset into the private file tmp.apk in 8 KB chunks and returns that file's path.
	 * The file is opened world-readable so the installer can read it through the file URI built in
	 * openAppStore. A read or write IOException is logged and rethrown, and both streams are
	 * closed in every case, with close errors ignored.
	 */
	protected File copyApkFromAssets(final String apkName) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		try {
			byte[] buf = new byte[8192];
			try {
				is = getAssets().open(apkName);
				os = this.openFileOutput("tmp.apk", MODE_WORLD_READABLE);

				int i;
				// read returns -1 at end of stream. Each write copies only the i bytes actually
				// read, so a short final chunk adds no stale bytes from earlier in the buffer.
				while ((i = is.read(buf)) >= 0) {
					os.write(buf, 0, i);
				}
			} catch (IOException e) {
				Log.i("InstallApk", "Failed transferring", e);
				throw e;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		return this.getFileStreamPath("tmp.apk");
	}

	static class StartSessionCallback implements Kiip.Callback {

		final BaseSlidingActivity activity;

		@Override
		public void onFailed(Kiip kiip, Exception exception)
		{
		}

		@Override
		public void onFinished(Kiip kiip, Poptart poptart)
		{
			activity.onPoptart(poptart);
		}

		StartSessionCallback(BaseSlidingActivity baseslidingactivity)
		{
			activity = baseslidingactivity;
		}
	}

	static class EndSessionCallback implements Kiip.Callback {

		final BaseSlidingActivity activity;

		@Override
		public void onFailed(Kiip kiip, Exception exception)
		{
			Log.e(BaseSlidingActivity.TAG, "KIIP Failed to end session", exception);
		}

		@Override
		public void onFinished(Kiip kiip, Poptart poptart)
		{
		}

		EndSessionCallback(BaseSlidingActivity baseslidingactivity)
		{
			activity = baseslidingactivity;
		}
	}
}
