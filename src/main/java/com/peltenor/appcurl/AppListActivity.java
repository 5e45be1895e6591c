/*
 * Shows a list of applications and opens the selected one's details, choosing the list mode from
 * the active intent. onCreate and onNewIntent both go through handleIntent. A search or any other
 * action puts a fresh AppListFragment in the list holder and drops the four detail fragments. A
 * view intent with data forwards the app id to AppDetailsActivity and finishes. selectApplication
 * fills the detail panes when the layout has them, and otherwise starts AppDetailsActivity. The
 * active intent is carried across configuration changes through the retained non-configuration
 * instance, and server errors clear both the selected message and the selected application.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import com.peltenor.appcurl.appdetail.AppDetailsFragment;
import com.peltenor.appcurl.appdetail.AppFeedFragment;
import com.peltenor.appcurl.appdetail.AppDetailFragment;
import com.peltenor.appcurl.appdetail.AppListFragment;
import com.peltenor.appcurl.appdetail.ListMode;
import com.peltenor.appcurl.appdetail.AppRelatedFragment;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.appcurl.parcel.app.GetAppMainFeedsParcel;
import com.peltenor.service.parcel.RequestParcel;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppListActivity extends AppBaseActivity {
	public static final String LOG_TAG = AppListActivity.class.getSimpleName();

	/**
	 * Same string as Intent.ACTION_VIEW; it marks both incoming view intents and the intents this
	 * class sends to AppDetailsActivity.
	 */
	public static final String ACTION_SELECT_APP = "android.intent.action.VIEW";
	/**
	 * Extra key for a Bundle of list filters; a non-empty "categories" entry in it switches the
	 * list to category mode.
	 */
	public static final String FILTER = "com.peltenor.appcurl.AppListActivity.FILTER";
	/**
	 * Extra key under which the app id is passed to AppDetailsActivity.
	 */
	public static final String APP_ID = "com.peltenor.appcurl.AppListActivity.APP_ID";
	public static final String FEED_MESSAGE = "com.peltenor.appcurl.AppListActivity.FEED_MESSAGE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// restore the intent kept over a configuration change
		Object nci = getLastCustomNonConfigurationInstance();
		if (nci != null) {
			Log.d(LOG_TAG, "setIntent(onRetainCustomNonConfigurationInstance)");
			// The cast holds because onRetainCustomNonConfigurationInstance only ever returns the
			// intent.
			setIntent((Intent) nci);
		}
		// If layout inflation fails, the error is logged and the activity finishes and returns
		// before any intent handling, so the fragment code below never runs without the layout.
		try {
			setContentView(R.layout.app_list);
		} catch (Exception e) {
			Log.d(LOG_TAG, "onCreate", e);
			finish();
			return;
		}

		// View intents skip the default view; when they carry data, handleIntent forwards them and
		// finishes this activity.
		if (!ACTION_SELECT_APP.equals(getIntent().getAction())) {
			showDefaultView();
		}

		handleIntent(getIntent());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Log.d(LOG_TAG, "onRetainCustomNonConfigurationInstance");
		// Returning the active intent lets onCreate restore it after recreation, so the intent
		// last set by onNewIntent, such as a new search, is handled again.
		return getIntent();
	}

	private void showDefaultView() {
		loadScreenDimensions();
		// no options in this screen
		setMenuEnabled(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, "onNewIntent");
		// Save this intent as the active one
		setIntent(intent);
		// Now handle it
		handleIntent(intent);
	}

	/**
	 * Builds the AppListFragment arguments from the active intent. The query is read only for
	 * search actions. The mode starts as Search and becomes Category when the filter carries a
	 * non-empty "categories" value. For example, a filter with categories "games" and no search
	 * action gives mode Category with a null query. A search action plus a categories filter still
	 * gives Category, with the query passed along.
	 */
	private Bundle makeAppListParams() {
		ListMode mode = ListMode.Search;
		String search = null;
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			search = getIntent().getStringExtra(SearchManager.QUERY);
		}
		Log.d(LOG_TAG, "makeAppListParams: " + search);

		Bundle filter = getIntent().getBundleExtra(AppListActivity.FILTER);
		if (filter != null) {
			// If filtering on clicked category
			if (filter.containsKey("categories")
					&& !TextUtils.isEmpty(filter
							.getString("categories"))) {
				mode = ListMode.Category;
			}
		}
		return AppListFragment.createArguments(mode, search,
				"tabOrderTitle", filter);
	}

	/**
	 * Always returns true. The search branch and the fallback branch run the same steps; only a
	 * view intent takes a different path, and a view intent with empty data commits nothing.
	 */
	private boolean handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Log.d(LOG_TAG, "handleIntent");
			// The info, details, feed and related fragments are removed in the same transaction as
			// the list replacement, so detail panes from an earlier selection do not stay next to
			// the new list.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment fragmentInfo = getSupportFragmentManager()
					.findFragmentByTag("APP_INFO_FRAG");
			if (fragmentInfo != null) {
				fragmentTransaction.remove(fragmentInfo);
			}
			Fragment fragmentDetails = getSupportFragmentManager()
					.findFragmentByTag("APP_DETAILS_FRAG");
			if (fragmentDetails != null) {
				fragmentTransaction.remove(fragmentDetails);
			}
			Fragment fragmentFeed = getSupportFragmentManager()
					.findFragmentByTag("APP_FEED_FRAG");
			if (fragmentFeed != null) {
				fragmentTransaction.remove(fragmentFeed);
			}
			Fragment fragmentRelated = getSupportFragmentManager()
					.findFragmentByTag("APP_RELATED_FRAG");
			if (fragmentRelated != null) {
				fragmentTransaction.remove(fragmentRelated);
			}

			fragmentTransaction.replace(R.id.layoutAppListHolder,
					AppListFragment.newInstance(makeAppListParams()),
					"APP_LIST_FRAG");
			fragmentTransaction.commit();
		} else if ((AppListActivity.ACTION_SELECT_APP).equals(intent
				.getAction())) {
			// open the details of the application given in the data
			if (!TextUtils.isEmpty(intent.getDataString())) {
				// Here the app id comes from the intent's data string, not from an extra;
				// finishing afterwards leaves AppDetailsActivity in place of this one.
				Intent newIntent = new Intent(this, AppDetailsActivity.class);
				newIntent.setAction(AppListActivity.ACTION_SELECT_APP);
				newIntent.putExtra(AppListActivity.APP_ID,
						intent.getDataString());
				startActivity(newIntent);
				finish();
			}

		} else {
			// list is shown by default
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment fragmentInfo = getSupportFragmentManager()
					.findFragmentByTag("APP_INFO_FRAG");
			if (fragmentInfo != null) {
				fragmentTransaction.remove(fragmentInfo);
			}
			Fragment fragmentDetails = getSupportFragmentManager()
					.findFragmentByTag("APP_DETAILS_FRAG");
			if (fragmentDetails != null) {
				fragmentTransaction.remove(fragmentDetails);
			}
			Fragment fragmentFeed = getSupportFragmentManager()
					.findFragmentByTag("APP_FEED_FRAG");
			if (fragmentFeed != null) {
				fragmentTransaction.remove(fragmentFeed);
			}
			Fragment fragmentRelated = getSupportFragmentManager()
					.findFragmentByTag("APP_RELATED_FRAG");
			if (fragmentRelated != null) {
				fragmentTransaction.remove(fragmentRelated);
			}

			fragmentTransaction.replace(R.id.layoutAppListHolder,
					AppListFragment.newInstance(makeAppListParams()),
					"APP_LIST_FRAG");
			fragmentTransaction.commit();
		}
		return true;
	}

	@Override
	protected boolean shouldInterceptBack() {
		boolean intercepted = false;
		// An open filter drawer takes the back press and closes; only a closed or absent drawer
		// defers to the base class.
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slidingDrawerFilter);
		if (drawer != null && drawer.isOpened()) {
			drawer.animateClose();
			intercepted = true;
		} else {
			intercepted = super.shouldInterceptBack();
		}
		return intercepted;
	}

	/**
	 * Stores the id in appId, which refreshApplicationsAfterAction reads later. The multi-pane
	 * path needs both the second and third pane holders; the fourth is optional. With a non-empty
	 * id it replaces the info, details, feed and, if present, related fragments in one
	 * transaction. With a null or empty id it removes whichever of those four tags exist, which is
	 * how onServerResponseError clears the panes.
	 */
	public void selectApplication(String mAppId) {
		appId = mAppId;
		// open second panel with application details summary
		ViewGroup fragmentSecondPanelHolder = (ViewGroup) findViewById(R.id.layoutSecondPaneHolder);
		ViewGroup fragmentThirdPanelHolder = (ViewGroup) findViewById(R.id.layoutThirdPaneHolder);
		ViewGroup fragmentFourthPanelHolder = (ViewGroup) findViewById(R.id.layoutFourthPaneHolder);

		// if panel is present use it
		if (fragmentSecondPanelHolder != null
				&& fragmentThirdPanelHolder != null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();

			if (!TextUtils.isEmpty(appId)) {
				fragmentTransaction.replace(R.id.layoutAppInfoHolder,
						AppDetailFragment.newInstance(appId),
						"APP_INFO_FRAG");
				fragmentTransaction.replace(R.id.layoutSecondPaneHolder,
						AppDetailsFragment.newInstance(appId),
						"APP_DETAILS_FRAG");
				fragmentTransaction.replace(R.id.layoutThirdPaneHolder,
						AppFeedFragment.newInstance(appId),
						"APP_FEED_FRAG");
				// only if there is a fourth pane too
				if (fragmentFourthPanelHolder != null) {
					fragmentTransaction.replace(R.id.layoutFourthPaneHolder,
							AppRelatedFragment.newInstance(appId),
							"APP_RELATED_FRAG");
				}
			} else {
				Fragment fragmentInfo = getSupportFragmentManager()
						.findFragmentByTag("APP_INFO_FRAG");
				if (fragmentInfo != null) {
					fragmentTransaction.remove(fragmentInfo);
				}
				Fragment fragmentDetails = getSupportFragmentManager()
						.findFragmentByTag("APP_DETAILS_FRAG");
				if (fragmentDetails != null) {
					fragmentTransaction.remove(fragmentDetails);
				}
				Fragment fragmentFeed = getSupportFragmentManager()
						.findFragmentByTag("APP_FEED_FRAG");
				if (fragmentFeed != null) {
					fragmentTransaction.remove(fragmentFeed);
				}
				Fragment fragmentRelated = getSupportFragmentManager()
						.findFragmentByTag("APP_RELATED_FRAG");
				if (fragmentRelated != null) {
					fragmentTransaction.remove(fragmentRelated);
				}
			}
			fragmentTransaction.commit();
		} else if (!TextUtils.isEmpty(appId)) { // open new activity
			// Single-pane layouts open AppDetailsActivity for a non-empty appId; a null or empty
			// one, as an error response gives, has no details to show and opens nothing.
			Intent intent = new Intent(this, AppDetailsActivity.class);
			intent.setAction(AppListActivity.ACTION_SELECT_APP);
			intent.putExtra(AppListActivity.APP_ID, appId);
			startActivity(intent);
		}
	}

	/**
	 * Handle activity results
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 456 triggers the application refresh and ignores resultCode and data; every
		// other code goes to the base class.
		if (requestCode == 456) {
			refreshApplicationsAfterAction();

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void refreshApplicationsAfterAction() {
		// Asks the server again for the full details and the main feed of appId; the feed
		// fragment, if shown, is emptied before the new feed request goes out.
		super.refreshApplicationsAfterAction();
		// request remote refresh of application
		sendRequestToServer(
				new GetAppFullDetailsParcel(getPeltenorApplicationName(), appId),
				null);
		// clear and request remote refresh of feed
		AppFeedFragment feed = (AppFeedFragment) getSupportFragmentManager()
				.findFragmentByTag("APP_FEED_FRAG");
		if (feed != null) {
			feed.clearFeed();
		}
		sendRequestToServer(
				new GetAppMainFeedsParcel(getPeltenorApplicationName(), appId,
						20, 0l, null, null), null);
	}

	@Override
	public void setSelectedFeedMessage(JSONObject message) {
		// When selectedFeedMessage is non-null after the base call, its JSON text goes to
		// MessageDetailsActivity under the same string as that class's MESSAGE constant, so the
		// two strings must stay equal.
		super.setSelectedFeedMessage(message);
		if (selectedFeedMessage != null) {
			Intent intent = new Intent(this, MessageDetailsActivity.class);
			intent.putExtra("com.peltenor.appcurl.MessageDetailsActivity.MESSAGE",
					selectedFeedMessage.toString());
			startActivity(intent);
		}
	}

	@Override
	public void onServerResponseError(RequestParcel parcel) {
		// Both selections are cleared before the base handling. selectApplication(null) empties
		// the detail panes on multi-pane layouts and starts nothing on single-pane ones.
		setSelectedFeedMessage(null);
		selectApplication(null);

		super.onServerResponseError(parcel);
	}
}
