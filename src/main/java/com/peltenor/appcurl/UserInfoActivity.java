/*
 * Shows a user profile as a detail fragment above a swipeable tab pager. The user comes from the
 * USER_ID extra; without one, the screen shows the logged-in user with the sliding-menu theme and
 * the menu enabled. When the service is bound, showUserFragment places the detail fragment and
 * asks for the profile. The reply fills userId and currentUserId, adds any missing feed, apps,
 * followers and following tabs, and is then dispatched to the fragments. Later follow or app
 * actions rebind the matching tab fragments with fresh arguments.
 */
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

import com.peltenor.appcurl.profile.GeneralFeedFragment;
import com.peltenor.appcurl.profile.UserDetailsFragment;
import com.peltenor.appcurl.profile.UserRelationFragment;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.service.account.ErrorListener;
import com.peltenor.service.fragment.ServiceBindable;
import com.peltenor.service.parcel.RequestParcel;
import com.astuetz.viewpager.extensions.SwipeyTabsView;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class UserInfoActivity extends AppBaseActivity {

	public static final String USER_ID = UserInfoActivity.class.getName() + ".USER_ID";
	public static final String TAG = UserInfoActivity.class.getSimpleName();

	public static final int TAB_FEED = 0;
	public static final int TAB_APPS = 1;
	public static final int TAB_FOLLOWING = 2;
	public static final int TAB_FOLLOWERS = 3;
	public static final int FLAG_FOLLOWING_LIST = 4;

	public static final String USER_INFO_FRAG = "USER_INFO_FRAG";
	public static final String FOLLOWERS_TABLE = "FOLLOWERS_TABLE";
	public static final String FOLLOWING_TABLE = "FOLLOWING_TABLE";

	private ViewPager pager;
	SwipeyTabsView tabs;
	public String userId = null;
	public String currentUserId = null;
	public JSONObject userProfile = null;

	public String getProfileUserId() {
		return userId;
	}

	public boolean isLoggedInUser() {
		// True only when both ids are known and equal; before any profile reply currentUserId is
		// null, so this is false.
		return !TextUtils.isEmpty(currentUserId) && currentUserId.equals(userId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme must be chosen before super.onCreate inflates anything, and it depends only on
		// whether a user id was passed.
		int styleId = TextUtils.isEmpty(getIntent().getStringExtra(UserInfoActivity.USER_ID)) ? R.style.AppCurl_Theme_SlidingMenu
				: R.style.AppCurl_Theme;

		setTheme(styleId);
		super.onCreate(savedInstanceState);
		// An intent handed back from a previous instance across a configuration change replaces
		// the one this instance was started with.
		Intent oldIntent = (Intent) getLastCustomNonConfigurationInstance();
		if (null != oldIntent) {
			setIntent(oldIntent);
		}
		try {
			setContentView(R.layout.user_details);
		} catch (Exception e) {
			Log.d(TAG, "onCreate", e);
			finish();
			return;
		}

		// Data-provider errors are shown to the user as "where: message".
		dataProvider.addErrorListener(new ErrorListener() {

			@Override
			public void onError(String where, Exception e) {
				showErrorDialog(where + ": " + e.getLocalizedMessage());
			}
		});

		// setupTabs needs the layout set above, and handleIntent runs last because it may add the
		// detail fragment.
		loadScreenDimensions();
		setupTabs();
		handleIntent(getIntent());
	}

	/**
	 * Reads the user id from the intent and shows the user fragment once the
	 * service is bound
	 */
	private void handleIntent(Intent intent) {
		if (getIntent().hasExtra(USER_ID)) {
			userId = getIntent().getStringExtra(USER_ID);
		}
		// An empty extra is treated as no user, so later checks only need to test for null.
		if (TextUtils.isEmpty(userId)) {
			userId = null;
		}

		// The menu is enabled only when viewing one's own profile.
		setMenuEnabled(null == userId);

		slidingMenu.setSlidingEnabled(false);

		// If the service is not bound yet, onBoundToService shows the fragment later.
		if (isServiceBound()) {
			showUserFragment();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult: " + requestCode);
		// For this request code both cached profiles are cleared instead of being passed to the
		// base class.
		if (requestCode == 457) {
			currentUserProfile = null;
			userProfile = null;
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean shouldInterceptBack() {
		boolean result = false;
		// Back on one's own profile uses the base behaviour; on anyone else's profile it closes
		// the screen and reports the key as consumed.
		if (isLoggedInUser()) {
			result = super.shouldInterceptBack();
		} else {
			this.finish();
			result = true;
		}
		return result;
	}

	private void setupTabs() {
		tabs = (SwipeyTabsView) findViewById(R.id.swipey_tabs);

		pager = (ViewPager) findViewById(R.id.pager);
		UserInfoPagerAdapter adapter = new UserInfoPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Five offscreen pages cover every page index from 0 to 4, so switching tabs does not
		// recreate them.
		pager.setOffscreenPageLimit(5);
		tabs.setAdapter(adapter);
		tabs.setViewPager(pager);
	}

	private void showUserFragment() {
		try {

			// An empty extra counts as no user given, as in handleIntent.
			String userIdToShow = TextUtils.isEmpty(getIntent().getStringExtra(USER_ID)) ? null : getIntent().getStringExtra(USER_ID);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment newFragment = UserDetailsFragment.newInstance(UserDetailsFragment.createArguments(userIdToShow));
			ft.replace(R.id.fragmentUserInfo, newFragment, USER_INFO_FRAG);
			ft.commit();

			if (null != userIdToShow)
				sendRequestToServer(new GetUserProfileParcel(getPeltenorApplicationName(), userIdToShow),null);

		} catch (Exception e) {
			Log.d(TAG, "initDataAndView", e);
		}
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
		showUserFragment();
	}

	/**
	 * Rebinds the followers tab with relation value 1 and the following tab with 0, both for the
	 * profile's userId. Tabs that are missing or not ServiceBindable are skipped.
	 */
	public void refreshFollowLists() {

		UserInfoPagerAdapter adapter = (UserInfoPagerAdapter) pager.getAdapter();
		if (null != adapter) {
			Fragment fragment = adapter.getItem(TAB_FOLLOWERS);
			if (null != fragment && fragment instanceof ServiceBindable) {
				((ServiceBindable) fragment).bindArguments(
						UserRelationFragment.createArguments(userId, 1), true);
			}

			fragment = adapter.getItem(TAB_FOLLOWING);
			if (null != fragment && fragment instanceof ServiceBindable) {
				((ServiceBindable) fragment).bindArguments(
						UserRelationFragment.createArguments(userId, 0), true);
			}
		}
	}

	@Override
	public void refreshApplicationsAfterAction() {
		// Runs the base listener notification first, then rebinds the apps tab with feed arguments
		// for userId.
		super.refreshApplicationsAfterAction();
		UserInfoPagerAdapter adapter = (UserInfoPagerAdapter) pager.getAdapter();
		if (null != adapter) {
			Fragment fragment = adapter.getItem(TAB_APPS);
			if (null != fragment && fragment instanceof ServiceBindable) {
				((ServiceBindable) fragment).bindArguments(
						GeneralFeedFragment.createArguments(userId), true);
			}
		}

	}

	@Override
	public boolean onServerReponse(RequestParcel parcel) {

		boolean result = false;

		if (checkParcelError(parcel)) {

			result = true;

		} else {

			if (GetUserProfileParcel.class.equals(parcel.getClass())) {

				try {

					// A reply with an empty user tag is taken as the logged-in user's profile. For
					// example, opening the screen without an extra and receiving id "u1" sets both
					// currentUserId and userId to "u1", so isLoggedInUser becomes true.
					if (TextUtils.isEmpty(parcel.getUserTag())
							&& parcel.getReponseJSON().has("id")) {
						currentUserId = parcel.getReponseJSON().getString("id");
						currentUserProfile = parcel.getReponseJSON();
					}

					if (TextUtils.isEmpty(userId)
							&& parcel.getReponseJSON().has("id")) {
						userId = parcel.getReponseJSON().getString("id");
						userProfile = parcel.getReponseJSON();
					}

					// add the missing pages once the user id is known
					UserInfoPagerAdapter adapter = (UserInfoPagerAdapter) pager.getAdapter();
					// Tabs are only added once a user id is known. refreshTabs runs once, and only
					// if at least one tab was actually added.
					if (null != adapter && !TextUtils.isEmpty(userId)) {
						boolean refresh = false;
						if (adapter.getItem(TAB_FEED) == null) {
							adapter.ensureTab(TAB_FEED, false);
							refresh = true;
						}
						if (adapter.getItem(TAB_APPS) == null) {
							adapter.ensureTab(TAB_APPS, false);
							refresh = true;
						}
						if (adapter.getItem(TAB_FOLLOWERS) == null) {
							adapter.ensureTab(TAB_FOLLOWERS, false);
							refresh = true;
						}
						if (adapter.getItem(TAB_FOLLOWING) == null) {
							adapter.ensureTab(TAB_FOLLOWING, false);
							refresh = true;
						}

						if (refresh) {
							adapter.refreshTabs();
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetUserProfileParcel", e);
				}
			}

			// Every reply that is not an error goes to the fragments, including profile replies
			// that failed to parse.
			dispatchToFragments(parcel);
		}

		// This override does not call AppBaseActivity's handler, and it returns true only for
		// error parcels.
		return result;
	}

	@Override
	protected int getMenuResource() {
		return R.menu.menu_user;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
