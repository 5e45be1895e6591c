/*
 * Shows a paged list of users, found by a query or listed in a sort order. createArguments bundles
 * the list mode, query, sort tab and filters. onCreateView builds the tabs and hides them with the
 * filter drawer. onBoundToService reads the query and calls onFiltersChanged, which resets to page
 * 1 and sends a search for 20 users. onServerReponse parses each reply into the shared users list
 * and pushes the total to the adapter through onDataSetChanged. Tapping a loaded user hands its id
 * to UserListActivity, and tapping the row past them requests the next page.
 */
package com.peltenor.appcurl.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.FilterListener;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserListActivity;
import com.peltenor.appcurl.adapter.UserSearchAdapter;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.user.SearchUsersParcel;
import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends LoadingScreenFragment implements FilterListener {
	private static final String TAG = UserListFragment.class.getSimpleName();

	/**
	 * Argument keys are prefixed with the class's simple name.
	 */
	public static final String LIST_MODE_KEY = UserListFragment.class.getSimpleName() + ".LIST_MODE";
	public static final String SEARCH_QUERY_KEY = UserListFragment.class.getSimpleName() + ".SEARCH_QUERY";
	public static final String FILTER_KEY = UserListFragment.class.getSimpleName() + ".FILTER";
	public static final String SORT_ORDER_KEY = UserListFragment.class.getSimpleName() + ".SORT_ORDER";

	// tab tag -> server sort order
	static final Map<String, String> tabOrders = new HashMap<String, String>();
	static {
		// Keys are TabHost tab tags; values are the server sort strings.
		tabOrders.put("tabOrderTitle", "alpha+asc");
		tabOrders.put("tabOrderScore", "score+desc");
		tabOrders.put("tabOrderPopularity", "pi+desc");
	}

	/**
	 * The list mode is stored as its ordinal. A null query, sort tag or filter bundle leaves its
	 * key absent, and readers fall back to defaults; sortOrder here is read back as a tab tag such
	 * as tabOrderScore.
	 */
	public static Bundle createArguments(final ListMode listMode, final String searchQuery, final String sortOrder, final Bundle filters) {
		final Bundle arguments = new Bundle();
		arguments.putInt(LIST_MODE_KEY, listMode.ordinal());
		if (searchQuery != null) {
			arguments.putString(SEARCH_QUERY_KEY, searchQuery);
		}
		if (sortOrder != null) {
			arguments.putString(SORT_ORDER_KEY, sortOrder);
		}
		if (filters != null) {
			arguments.putBundle(FILTER_KEY, filters == null ? new Bundle() : filters);
		}
		return arguments;
	}

	public static UserListFragment newInstance(final Bundle arguments) {
		final UserListFragment f = new UserListFragment();
		f.setArguments(arguments);
		return f;
	}

	/**
	 * Tag of the selected tab, set from SORT_ORDER_KEY on bind and by tab changes.
	 */
	String currentTab = null;
	public int iconSize;
	private FilterController filterController;
	private String searchQuery;
	/**
	 * Page number of the last reply, starting at 1; each page asks for up to 20 users.
	 */
	private int page = 1;
	/**
	 * Shared with every UserSearchAdapter made here: replies append into it and adapters read it,
	 * so it is cleared in place and never replaced.
	 */
	private ArrayList users = new ArrayList();
	/**
	 * Sent only when there is no query; starts as the alphabetical order.
	 */
	String sortOrder = tabOrders.get("tabOrderTitle");
	private ListMode listMode = ListMode.Default;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		iconSize = (int) getResources().getDimension(R.dimen.app_list_icon_size);
		View view = inflater.inflate(R.layout.user_list_fragment, container, false);
		// Bound before setupUi, which reads the arguments through getPendingArguments.
		bindArguments(getArguments(), false);
		setupUi(view);
		return view;
	}

	private void setupUi(View view) {
		// An absent key falls back to Search; a stored ordinal outside values() would throw here.
		listMode = ListMode.values()[getPendingArguments().getInt(LIST_MODE_KEY, ListMode.Search.ordinal())];
		final Bundle filters = new Bundle();
		final Bundle savedFilters = getPendingArguments().getBundle(FILTER_KEY);
		if (savedFilters != null) {
			filters.putAll(savedFilters);
		}

		try {
			// This is the only assignment, so filterController stays null and filter reads fall
			// back to the FILTER_KEY bundle.
			filterController = null;
			ImageButton filterHandle = (ImageButton) view.findViewById(R.id.handle);
			SlidingDrawer filterDrawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawerFilter);
			if (filterDrawer != null && filterHandle != null) {
				filterDrawer.setVisibility(View.GONE);
				filterHandle.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Log.e(TAG, "InitUI", ex);
		}

		TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before tabs can be added.
		tabHost.setup();

		TabHost.TabSpec tabTitle = tabHost.newTabSpec("tabOrderTitle");
		tabTitle.setIndicator(getString(R.string.tab_alphabetical));
		// Tabs only switch the sort order, so their content is an empty view.
		tabTitle.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(getActivity());
			}
		});
		tabHost.addTab(tabTitle);

		TabHost.TabSpec tabScore = tabHost.newTabSpec("tabOrderScore");
		tabScore.setIndicator(getString(R.string.tab_rating));
		tabScore.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(getActivity());
			}
		});
		tabHost.addTab(tabScore);

		TabWidget tabWidget = (TabWidget) view.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabWidget.getChildCount(); ++i) {
			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_widget_bg);
			tabWidget.getChildAt(i).getLayoutParams().height = (int) getResources().getDimension(R.dimen.tab_widget_height);
		}

		int currentTabId = 0;
		switch (listMode) {
			case Default:
				currentTabId = 1;
				break;
			case Search:
				currentTabId = 2;
				break;
		}

		tabHost.setVisibility(View.GONE);

		// Content shows at once; onBoundToService switches to the loading state when the service
		// is ready.
		showContentDelayed();
	}

	@Override
	public void onDestroy() {
		// Detaches this fragment from the filter controller and the list before destruction;
		// errors are only logged.
		try {
			if (filterController != null) {
				filterController.setListener(null);
				filterController.refresh();
			}
			setListAdapter(null);
		} catch (Exception ex) {
			Log.d(TAG, "onStop", ex);
		}
		super.onDestroy();
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();

		try {
			showLoading();

			// Read before onFiltersChanged, which chooses between query and sort order by it.
			searchQuery = getPendingArguments().getString(SEARCH_QUERY_KEY);

			if (filterController != null) {
				filterController.setListener(this);
			}
			// The first page request is sent here.
			onFiltersChanged(false, null);

			View view = getView();

			TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
			// An empty value means the alphabetical tab.
			currentTab = getPendingArguments().getString(SORT_ORDER_KEY);
			if (TextUtils.isEmpty(currentTab)) {
				currentTab = "tabOrderTitle";
			}
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					TabHost tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
					tabHost.clearFocus();
					currentTab = tabId;
					// An unknown tag only updates currentTab; a known tag changes sortOrder and
					// reloads from page 1.
					if (tabOrders.containsKey(tabId)) {
						sortOrder = tabOrders.get(tabId);
						onFiltersChanged(false, null);
					}
				}
			});

			showSearchQuery(view);
		} catch (Exception ex) {
			Log.d(TAG, "onBoundToService", ex);
		}
	}

	@Override
	public void onDataSetChanged(final String tableName, final String newInfo) {
		super.onDataSetChanged(tableName, newInfo);
		// newInfo carries the total count as a decimal string; a value that is not a number shows
		// an error dialog instead.
		if ("USER_LIST_TABLE".equals(tableName) && getListView() != null) {
			final UserSearchAdapter adapter = (UserSearchAdapter) getListAdapter();
			if (adapter != null) {
				try {
					int totalCount = Integer.parseInt(newInfo);
					adapter.setLoading(false);
					adapter.setPageNumber(page);
					adapter.setTotalCount(totalCount);
					adapter.notifyDataSetChanged();
				} catch (Exception ex) {
					getServiceActivity().showErrorDialog(ex.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Shows the search title followed by the query in quotes, or hides params1 when the query is
	 * empty.
	 */
	private void showSearchQuery(View view) {
		TextView params1 = (TextView) view.findViewById(R.id.params1);
		StringBuilder sb = new StringBuilder();
		String query1 = getPendingArguments().getString(SEARCH_QUERY_KEY);
		if (!TextUtils.isEmpty(query1)) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(getString(R.string.title_app_search)).append(": \"").append(query1).append("\"");
		}
		if (params1 != null) {
			params1.setText(sb.toString());
			params1.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onServerReponse(RequestParcel reqParcel) {
		boolean handled = super.onServerReponse(reqParcel);
		if (!handled) {
			if (SearchUsersParcel.class.equals(reqParcel.getClass())) {
				try {
					// The user tag carries the page number as text: page 1 or lower restarts
					// users, and later pages append. A bad tag is only logged and the list is left
					// unchanged.
					page = Integer.parseInt(reqParcel.getUserTag());
					if (page <= 1) {
						users.clear();
					}
					final SearchUsersParcel searchUsersParcel = (SearchUsersParcel) reqParcel;
					// The returned total goes to onDataSetChanged as text.
					int totalCount = searchUsersParcel.parseUsers(users);
					onDataSetChanged("USER_LIST_TABLE", Integer.toString(totalCount));
				} catch (Exception ex) {
					Log.d(TAG, "onServerReponse:SearchAppsParcel", ex);
				}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onFiltersChanged(boolean fromSearch, Bundle filters) {
		// Both arguments are ignored; filters come from the controller when present, else from the
		// FILTER_KEY bundle.
		Bundle params = null;
		if (filterController != null && filterController.getFilters() != null) {
			params = filterController.getFilters();
		} else {
			params = getPendingArguments().getBundle(FILTER_KEY);
		}
		if (params == null) {
			params = new Bundle();
		}
		boolean fromRecommended = false;

		// the sort order is only sent when there is no search query
		if (!TextUtils.isEmpty(searchQuery)) {
			// For example, the query "ann" sends q=ann with no sort order, while no query removes
			// q and sends sortOrder.
			params.putString("q", searchQuery);
			fromRecommended = false;
		} else {
			params.remove("q");
			fromRecommended = true;
		}

		// Resets to page 1 with a fresh loading adapter over the emptied list before the request,
		// so old rows vanish at once.
		page = 1;
		getListView().setAdapter(null);
		users.clear();
		UserSearchAdapter adapter = new UserSearchAdapter(getMainActivity(), users, page);
		adapter.setLoading(true);
		setListAdapter(adapter);

		// Page size is fixed at 20.
		final SearchUsersParcel rp = new SearchUsersParcel(getApplicationName(), params, fromRecommended ? sortOrder : null, page, 20);
		sendRequest(rp, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows within users open that user; a host other than UserListActivity makes the cast
		// throw, which is not caught here.
		if (position < users.size()) {
			try {
				UserListActivity activity = (UserListActivity) getActivity();
				activity.selectUser(((JSONObject) users.get(position)).getString("id"));
			} catch (JSONException e) {
				Log.d(TAG, "onItemClick", e);
			}
		} else {
			// the row past the loaded users requests the next page
			Bundle params = null;
			if (filterController != null && filterController.getFilters() != null) {
				params = filterController.getFilters();
			} else {
				params = getPendingArguments().getBundle(FILTER_KEY);
			}
			if (params == null) {
				params = new Bundle();
			}
			boolean fromRecommended = false;

			// As in onFiltersChanged, the next page keeps the query; without one it is fetched
			// with the sort order.
			if (!TextUtils.isEmpty(searchQuery)) {
				params.putString("q", searchQuery);
				fromRecommended = false;
			} else {
				params.remove("q");
				fromRecommended = true;
			}

			// Asks for page+1; for example, after page 2 has arrived a tap asks for page 3, and
			// page advances only when that reply's tag is parsed.
			final SearchUsersParcel rp = new SearchUsersParcel(getApplicationName(), params, fromRecommended ? sortOrder : null,
					page + 1, 20);
			sendRequest(rp, null);
		}
	}

	@Override
	public void onLowMemory() {
		// Rebuilds the adapter over the same users list and page, keeping loaded rows, the total
		// and the loading state; later responses update it through getListAdapter.
		UserSearchAdapter old = (UserSearchAdapter) getListAdapter();
		getListView().setAdapter(null);
		UserSearchAdapter adapter = new UserSearchAdapter(getMainActivity(), users, page);
		if (old != null) {
			adapter.setLoading(old.isLoading());
			adapter.setTotalCount(old.getTotalCount());
		}
		setListAdapter(adapter);
		super.onLowMemory();
	}
}
