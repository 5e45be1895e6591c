/*
 * Shows a searchable user list in a UserListFragment. It builds the list arguments from a search
 * query and an optional FILTER bundle. A VIEW intent with data is forwarded to AppDetailsActivity,
 * and this screen then closes. The intent is kept across configuration changes, so the rebuilt
 * screen handles the same request. selectUser opens a user's profile screen.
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
import android.widget.SlidingDrawer;

import com.peltenor.appcurl.profile.ListMode;
import com.peltenor.appcurl.profile.UserListFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserListActivity extends BaseSlidingActivity {
	public static final String TAG = UserListActivity.class.getSimpleName();

	/**
	 * Since this equals ACTION_VIEW, any VIEW intent takes the forwarding branch in handleIntent.
	 */
	public static final String ACTION_SELECT_USER = Intent.ACTION_VIEW;

	public static final String FILTER = UserListActivity.class.getSimpleName() + ".FILTER";
	public static final String APP_ID = UserListActivity.class.getSimpleName() + ".APP_ID";

	private String selectedUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Restores the intent returned by onRetainCustomNonConfigurationInstance in the previous
		// instance.
		Intent oldIntent = (Intent) getLastCustomNonConfigurationInstance();
		if (null != oldIntent) {
			Log.d(TAG, "setIntent(onRetainCustomNonConfigurationInstance)");
			setIntent(oldIntent);
		}
		try {
			setContentView(R.layout.app_list);
		} catch (Exception e) {
			Log.d(TAG, "onCreate", e);
			this.finish();
			return;
		}

		// Skipped for VIEW intents, which normally forward elsewhere and finish.
		if (!ACTION_SELECT_USER.equals(getIntent().getAction()))
			showDefaultList();
		handleIntent(getIntent());

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Log.d(TAG, "onRetainCustomNonConfigurationInstance");
		return getIntent();
	}

	private void showDefaultList() {
		loadScreenDimensions();
		setMenuEnabled(false);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		// The new intent must be set first because buildFilterBundle reads getIntent(), not the
		// parameter.
		setIntent(intent);
		handleIntent(intent);

	}

	/**
	 * Always builds Search-mode arguments sorted by "tabOrderTitle". The query is null unless the
	 * action is ACTION_SEARCH, and the FILTER extra may also be null.
	 */
	private Bundle buildFilterBundle() {
		String query = null;
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			query = getIntent().getStringExtra(SearchManager.QUERY);

		}

		Bundle source = getIntent().getBundleExtra(FILTER);

		return UserListFragment.createArguments(ListMode.Search, query, "tabOrderTitle", source);

	}

	private boolean handleIntent(Intent intent) {
		boolean result = true;

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Log.d(TAG, "handleIntent");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment newFragment = UserListFragment.newInstance(buildFilterBundle());
			ft.replace(R.id.layoutAppListHolder, newFragment, "USER_LIST_FRAG");
			ft.commit();
		} else if (ACTION_SELECT_USER.equals(intent.getAction())) {
			// A VIEW intent with empty data neither forwards nor adds a list fragment, so the
			// screen stays empty.
			if (!TextUtils.isEmpty(intent.getDataString())) {
				Intent activityIntent = new Intent(this, AppDetailsActivity.class);
				activityIntent.setAction(ACTION_SELECT_USER);
				activityIntent.putExtra(APP_ID, intent.getDataString());
				startActivity(activityIntent);
				finish();
			}
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment newFragment = UserListFragment.newInstance(buildFilterBundle());
			ft.replace(R.id.layoutAppListHolder, newFragment, "USER_LIST_FRAG");
			ft.commit();
		}

		return result;

	}

	@Override
	protected boolean shouldInterceptBack() {
		SlidingDrawer filterDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawerFilter);
		boolean result = false;
		// An open filter drawer is closed first, and that back press is consumed.
		if (null != filterDrawer && filterDrawer.isOpened()) {
			filterDrawer.animateClose();
			result = true;
		} else {
			result = super.shouldInterceptBack();
		}
		return result;
	}

	/**
	 * Opens the profile screen for the given user as a VIEW intent carrying USER_ID.
	 */
	public void selectUser(String userId) {
		this.selectedUserId = userId;
		Intent intent = new Intent(this, UserInfoActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(UserInfoActivity.USER_ID, userId);
		startActivity(intent);
	}

}
