package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.peltenor.appcurl.appdetail.AppDetailFragment;
import com.peltenor.appcurl.appdetail.AppDetailsFragment;
import com.peltenor.appcurl.appdetail.AppFeedFragment;
import com.peltenor.appcurl.appdetail.AppRelatedFragment;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.appcurl.parcel.app.GetAppMainFeedsParcel;
import com.peltenor.service.fragment.ServiceBindable;
import com.peltenor.service.parcel.RequestParcel;
import com.astuetz.viewpager.extensions.SwipeyTabsView;

import java.util.Stack;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppDetailsActivity extends AppBaseActivity {
	public static final String LOG_TAG = AppDetailsActivity.class.getSimpleName();
	public static final String ACTION_SELECT_APP = Intent.ACTION_VIEW;

	/**
	 * Holds previously viewed app ids for back navigation. Push only Strings: saving copies into a
	 * String[], which throws ArrayStoreException on anything else.
	 */
	protected Stack appStack = new Stack();
	protected SwipeyTabsView tabsView;
	protected ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the layout fails to inflate, the activity finishes before any view lookup.
		try {
			setContentView(R.layout.app_details);
		} catch (Exception e) {
			Log.d(LOG_TAG, "onCreate", e);
			finish();
			return;
		}

		// toArray lists the stack bottom to top, so pushing in array order restores the same
		// order.
		if (savedInstanceState != null) {
			appId = savedInstanceState.getString("com.peltenor.appcurl.AppListActivity.APP_ID");
			String[] appIds = savedInstanceState.getStringArray("APP_STACK");
			if (appIds != null) {
				for (String id : appIds) {
					appStack.push(id);
				}
			}
		}
		// Views must exist before handling the intent, because selectApplication picks its path by
		// whether viewPager is null.
		loadScreenDimensions();
		setupViews(savedInstanceState);
		handleIntent(getIntent(), savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("APP_STACK", (String[]) appStack.toArray(new String[appStack.size()]));

		outState.putString("com.peltenor.appcurl.AppListActivity.APP_ID", appId);

	}

	private void setupViews(Bundle savedInstanceState) {
		setMenuEnabled(false);
		tabsView = (SwipeyTabsView) findViewById(R.id.swipey_tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);

		// When the layout lacks either view, viewPager stays null and selectApplication falls back
		// to tagged pane fragments.
		if (tabsView != null && viewPager != null) {
			// A limit of 2 keeps all three pages (0 to 2) alive from any position.
			viewPager.setOffscreenPageLimit(2);

			AppDetailsPagerAdapter adapter = new AppDetailsPagerAdapter(this, tabsView);
			viewPager.setAdapter(adapter);
			tabsView.setAdapter(adapter);
			tabsView.setViewPager(viewPager);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The current id goes onto the back stack. appId is cleared so handleIntent reads the new
		// intent instead of reusing the old id.
		setIntent(intent);
		if (appId != null) {
			appStack.push(appId);
		}
		appId = null;
		handleIntent(intent, null);
	}

	private boolean handleIntent(Intent intent, Bundle bundle) {
		if (ACTION_SELECT_APP.equals(intent.getAction())) {
			String dataId = null;
			// A restored appId wins over intent data. An empty value falls back to the extra,
			// which may be null and then clears the fragments.
			if (appId == null) {
				dataId = intent.getDataString();
			} else {
				dataId = appId;
			}
			selectApplication(TextUtils.isEmpty(dataId) ? intent.getStringExtra("com.peltenor.appcurl.AppListActivity.APP_ID") : dataId, bundle);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout must contain screenShotFull, because the result is used without a null check.
		ImageView imageView = (ImageView) findViewById(R.id.screenShotFull);
		imageView.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		onLowMemory();
		super.onPause();
	}

	@Override
	protected boolean shouldInterceptBack() {
		// Back walks to the previous app, and the activity finishes only when the stack is empty.
		// Both branches return true.
		if (!appStack.isEmpty()) {
			String appName = (String) appStack.pop();
			selectApplication(appName, null);
		} else {
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 456 refreshes whatever the result code is. Other codes go to the base
		// class.
		if (requestCode == 456) {
			refreshApplicationsAfterAction();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void refreshApplicationsAfterAction() {
		super.refreshApplicationsAfterAction();

		sendRequestToServer(new GetAppFullDetailsParcel(getPeltenorApplicationName(), appId), null);
		AppFeedFragment cachedFragment = null;
		if (viewPager != null) {
			AppDetailsPagerAdapter adapter = (AppDetailsPagerAdapter) viewPager.getAdapter();
			if (adapter != null && adapter.hasFragment(1)) {
				cachedFragment = (AppFeedFragment) adapter.getItem(1);
			}
		} else {
			// Without a pager, the feed fragment is found by the tag it gets in the pane path.
			cachedFragment = (AppFeedFragment) getSupportFragmentManager().findFragmentByTag("APP_FEED_FRAG");
		}
		if (cachedFragment != null) {
			cachedFragment.clearFeed();
		}
		sendRequestToServer(new GetAppMainFeedsParcel(getPeltenorApplicationName(), appId, 20, 0L, null, null), null);
	}

	public void selectApplication(String appId, Bundle savedState) {
		this.appId = appId;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// An existing fragment is rebound with new arguments rather than replaced, so the same
		// instance is kept.
		if (appId != null) {
			Fragment appInfoFragment = getSupportFragmentManager().findFragmentByTag("APP_INFO_FRAG");
			if (appInfoFragment == null) {
				fragmentTransaction.replace(R.id.layoutAppInfo, AppDetailFragment.newInstance(appId), "APP_INFO_FRAG");
			} else {
				if (appInfoFragment instanceof ServiceBindable) {
					((ServiceBindable) appInfoFragment).bindArguments(AppDetailFragment.buildArguments(appId), true);
				}
			}
		} else {
			Fragment appInfoFragment = getSupportFragmentManager().findFragmentByTag("APP_INFO_FRAG");
			if (appInfoFragment != null) {
				fragmentTransaction.remove(appInfoFragment);
			}
		}

		if (viewPager != null) {
			AppDetailsPagerAdapter adapter = (AppDetailsPagerAdapter) viewPager.getAdapter();
			if (adapter != null) {
				if (this.appId != null) {
					if (adapter.hasFragment(0)) {
						Fragment fragment = adapter.getItem(0);
						if (fragment instanceof ServiceBindable) {
							((ServiceBindable) fragment).bindArguments(AppDetailsFragment.buildArguments(appId), true);
						}
					} else {
						adapter.getOrCreateFragment(0);
					}

					if (adapter.hasFragment(1)) {
						Fragment fragment = adapter.getItem(1);
						if (fragment instanceof ServiceBindable) {
							((ServiceBindable) fragment).bindArguments(AppFeedFragment.buildArguments(appId), true);
						}
					} else {
						adapter.getOrCreateFragment(1);
					}

					if (adapter.hasFragment(2)) {
						Fragment fragment = adapter.getItem(2);
						if (fragment instanceof ServiceBindable) {
							((ServiceBindable) fragment).bindArguments(AppRelatedFragment.createArguments(appId), true);
						}
					} else {
						adapter.getOrCreateFragment(2);
					}
				} else {

					// A null id removes all three pages.
					adapter.removeFragment(1);
					adapter.removeFragment(0);
					adapter.removeFragment(2);
				}
			}

		} else if (!TextUtils.isEmpty(appId)) {
			// Panes are added only without saved state. Otherwise the tagged fragments restored by
			// the fragment manager are kept.
			if (savedState == null) {
				fragmentTransaction.replace(R.id.layoutFirstPaneHolder, AppDetailsFragment.newInstance(appId),
						"APP_DETAILS_FRAG");

				fragmentTransaction.replace(R.id.layoutSecondPaneHolder, AppFeedFragment.newInstance(appId), "APP_FEED_FRAG");

				fragmentTransaction.replace(R.id.layoutThirdPaneHolder, AppRelatedFragment.newInstance(appId), "APP_RELATED_FRAG");
			}
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("APP_DETAILS_FRAG");
			if (fragment != null) {
				fragmentTransaction.remove(fragment);
			}
			fragment = getSupportFragmentManager().findFragmentByTag("APP_FEED_FRAG");
			if (fragment != null) {
				fragmentTransaction.remove(fragment);
			}
			fragment = getSupportFragmentManager().findFragmentByTag("APP_RELATED_FRAG");
			if (fragment != null) {
				fragmentTransaction.remove(fragment);
			}
		}
		fragmentTransaction.commit();
	}

	@Override
	public void setSelectedFeedMessage(JSONObject message) {
		super.setSelectedFeedMessage(message);
		// Passing null clears the selection without opening the details screen.
		if (selectedFeedMessage != null) {
			Intent intent = new Intent(this, MessageDetailsActivity.class);
			intent.putExtra("com.peltenor.appcurl.MessageDetailsActivity.MESSAGE", selectedFeedMessage.toString());
			startActivity(intent);
		}
	}

	@Override
	public void onServerResponseError(RequestParcel parcel) {
		// On error the selection and app fragments are cleared before the base class handles the
		// error.
		setSelectedFeedMessage(null);
		selectApplication(null, null);
		super.onServerResponseError(parcel);
	}

}
