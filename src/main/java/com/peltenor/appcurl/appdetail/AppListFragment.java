/*
 * Shows a paged list of app search results that a background service returns, with filters from a
 * FilterController, two sort tabs in Category mode, and a header of clickable tag chips.
 * createArguments and newInstance build the fragment; onCreateView reads the arguments and initUi
 * builds the controller and tabs. onBoundToService sends the first request through
 * onFiltersChanged. onServerReponse then fills the shared apps list, and onDataSetChanged pushes
 * the total to the adapter. The listener classes change sortOrder, sortValue and the filters, then
 * call back into onFiltersChanged, which resets to page 1 and sends a fresh request.
 */
package com.peltenor.appcurl.appdetail;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.FilterListener;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.Refreshable;
import com.peltenor.appcurl.adapter.SearchResultsAdapter;
import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.SearchAppsParcel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.prefs.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search apps fragment
 * 
 */
public class AppListFragment extends LoadingScreenFragment implements AdapterView.OnItemLongClickListener, Refreshable, FilterListener {

	private static final String TAG = AppListFragment.class.getSimpleName();
	/**
	 * Map linking tab Ids to the sort fields for server queries
	 */
	static final Map<String, String> TAB_ORDERS = new HashMap<String, String>();
	static {
		// The keys are the tab spec ids created in initUi, which TabChangeListener looks up. The
		// values are sent as the server sort only when a request is not a simple search.
		TAB_ORDERS.put("tabOrderTitle", "alpha+asc");
		TAB_ORDERS.put("tabOrderRating", "rating+desc");
	}
	/**
	 * Argument keys. Each is written by createArguments and read back through
	 * getPendingArguments().
	 */
	private static final String PARAM_LIST_MODE = "com.peltenor.appcurl.fragment.app.AppListFragment.LIST_MODE";
	/**
	 * Package-visible so that TagClickListener can read the argument filters when the controller
	 * has none.
	 */
	static final String PARAM_FILTER = "com.peltenor.appcurl.fragment.app.AppListFragment.FILTER";
	private static final String PARAM_SEARCH_QUERY = "com.peltenor.appcurl.fragment.app.AppListFragment.SEARCH_QUERY";
	private static final String PARAM_SORT_ORDER = "com.peltenor.appcurl.fragment.app.AppListFragment.SORT_ORDER";

	/**
	 * Constructs the arguments to supply the constructor by newInstance()
	 * 
	 * @param listMode
	 * @param query
	 * @param sort
	 * @param filters
	 * @return
	 */
	public static Bundle createArguments(ListMode listMode, String query, String sort, Bundle filters) {
		Bundle args = new Bundle();
		// Stored as an ordinal and read back with ListMode.values()[...], so reordering the enum
		// changes the meaning of saved arguments.
		args.putInt(PARAM_LIST_MODE, listMode.ordinal());
		// Null values are left out, so readers see null or their own default; for example, a
		// missing list mode reads back as Search.
		if (null != query) {
			args.putString(PARAM_SEARCH_QUERY, query);
		}
		if (null != sort) {
			args.putString(PARAM_SORT_ORDER, sort);
		}
		if (null != filters) {
			args.putBundle(PARAM_FILTER, filters);
		}
		return args;
	}

	/**
	 * Constructs a new instance from the list of arguments
	 * 
	 * @param args
	 * @return
	 */
	public static AppListFragment newInstance(Bundle args) {
		AppListFragment f = new AppListFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Size for the application icons
	 */
	public int iconSize;

	/**
	 * Search query issued by the user
	 */
	private String query;

	/**
	 * Comma-separated tag names shown as chips. They start from the argument filters and are
	 * replaced by the response's tagsFacet when a search text is present.
	 */
	private String tags;

	/**
	 * One-based number of the last page received. Later-page requests use page + 1, and
	 * onFiltersChanged resets it to 1.
	 */
	private int page = 1;

	/**
	 * Holds the JSONObject results and is shared with every SearchResultsAdapter built here. It is
	 * cleared whenever page 1 is requested or received.
	 */
	private ArrayList apps = new ArrayList();

	private ListMode listMode = ListMode.Default;

	/**
	 * Package-visible for TagClickListener. It stays null if its constructor throws in initUi.
	 */
	FilterController listController;

	/**
	 * Holds a tab id such as "tabOrderTitle", not a server sort value; it is null until
	 * onBoundToService.
	 */
	String sortOrder = null;

	/**
	 * The server sort string sent with non-simple searches, kept in step with the tab by
	 * TabChangeListener.
	 */
	String sortValue = TAB_ORDERS.get("tabOrderTitle");

	/**
	 * One listener instance serves every tag chip; it reads the chip's own view tags to know which
	 * tag was clicked.
	 */
	private View.OnClickListener tagClickListener = new TagClickListener(this);
	protected AppBaseActivity getAppActivity() {
		return (AppBaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		iconSize = (int) getResources().getDimension(R.dimen.app_list_icon_size);

		View layout = inflater.inflate(R.layout.app_list_fragment, container, false);
		// Arguments must be bound before any getPendingArguments() call below.
		bindArguments(getArguments(), false);
		Bundle filters = getPendingArguments().getBundle(PARAM_FILTER);
		tags = filters == null ? null : filters.getString("tags");

		initUi(layout);
		return layout;
	}

	private void initUi(View layout) {
		// A missing mode falls back to Search, not to the field's initial Default.
		listMode = ListMode.values()[getPendingArguments().getInt(PARAM_LIST_MODE, ListMode.Search.ordinal())];
		Bundle filters = new Bundle();
		Bundle args = getPendingArguments().getBundle(PARAM_FILTER);
		if (null != args) {
			filters.putAll(args);
		}

		try {
			// The last argument is false only in Category mode. On failure the exception is only
			// logged.
			listController = new FilterController(getMainActivity(), layout, filters, !ListMode.Category.equals(listMode));
		} catch (Exception ex) {
			Log.e(TAG, "InitUI", ex);
		}
		TabHost tabs = (TabHost) layout.findViewById(android.R.id.tabhost);
		// TabHost.setup() must run before addTab when the host is found with findViewById.
		tabs.setup();

		// The tab ids must match the TAB_ORDERS keys. Each tab's content is an empty placeholder,
		// because the results live in the fragment's list.
		tabs.addTab(tabs.newTabSpec("tabOrderTitle").setIndicator(getString(R.string.tab_alphabetical)).setContent(new TabViewFactory(this)));
		tabs.addTab(tabs.newTabSpec("tabOrderRating").setIndicator(getString(R.string.tab_rating)).setContent(new TabViewFactory(this)));
		TabWidget tw = (TabWidget) layout.findViewById(android.R.id.tabs);
		for (int i = 0; i < tw.getChildCount(); i++) {
			tw.getChildAt(i).setBackgroundResource(R.drawable.tab_widget_bg);
			tw.getChildAt(i).getLayoutParams().height = (int) getResources().getDimension(R.dimen.tab_widget_height);
		}

		// The sort tabs are shown only in Category mode.
		switch (listMode) {
		case Category:
			tabs.setVisibility(View.VISIBLE);
			break;
		default:
			tabs.setVisibility(View.GONE);
			break;
		}

		showContentDelayed();
	}

	@Override
	public void onDestroy() {
		try {
			if (null != listController) {
				// The listener is cleared before refresh, so nothing the refresh triggers can
				// reach this fragment through it.
				listController.setListener(null);
				listController.refresh();
			}
			setListAdapter((ListAdapter) null);
		} catch (Exception ex) {
			// Failures are only logged, so super.onDestroy() still runs.
			Log.d(TAG, "onStop", ex);
		}
		super.onDestroy();
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
		try {
			showLoading();
			// query must be set before onFiltersChanged, which uses it to decide whether "q" is
			// sent.
			query = getPendingArguments().getString(PARAM_SEARCH_QUERY);
			listController.setListener(this);
			// On the first bind sortOrder is still null, so a non-empty query makes this a simple
			// search: "q" is sent and no sort value.
			onFiltersChanged(false, null);

			getListView().setOnItemLongClickListener(this);
			View layout = getView();
			final TabHost tabs = (TabHost) layout.findViewById(android.R.id.tabhost);

			// The argument's tab id, defaulting to "tabOrderTitle", is only stored here; sortValue
			// keeps its current value.
			sortOrder = getPendingArguments().getString(PARAM_SORT_ORDER);
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "tabOrderTitle";
			}
			tabs.setOnTabChangedListener(new TabChangeListener(this));

			// restores the title bar
			updateTitle();
			updateHeader(layout);
		} catch (Exception ex) {
			// Any failure during setup is logged and the rest of this method is skipped.
			Log.d(TAG, "onBoundToService", ex);
		}
	}

	@Override
	public void onDataSetChanged(String table, String rowId) {
		super.onDataSetChanged(table, rowId);
		// "APP_LIST_TABLE" is the name onServerReponse uses, and rowId carries the total result
		// count as a decimal string.
		if ("APP_LIST_TABLE".equals(table)){
			if (null == getListView()){
				return;
			}
			SearchResultsAdapter appAdapter = (SearchResultsAdapter) getListAdapter();
			if (null == appAdapter) {
				return;
			}

			try {
				// A rowId that is not a number ends in the catch below and shows an error dialog.
				int total = Integer.parseInt(rowId);
				appAdapter.setLoading(false);
				appAdapter.setPage(page);
				appAdapter.setTotalCount(total);
				appAdapter.notifyDataSetChanged();
			} catch (Exception ex) {
				getServiceActivity().showErrorDialog(ex.getLocalizedMessage());
			}
			
		}
	}

	/**
	 * Builds the header from three parts: the filtered category names, tag chips, and the search
	 * text. It is rerun when facet tags arrive.
	 */
	private void updateHeader(View layout) {
		ViewGroup topLayout = (ViewGroup) layout.findViewById(R.id.layoutParams);
		TextView params = (TextView) layout.findViewById(R.id.params1);
		HorizontalScrollView scrollTags = (HorizontalScrollView) layout.findViewById(R.id.scrollerTags);
		ViewGroup layoutTags1 = (ViewGroup) layout.findViewById(R.id.layoutTags1);
		ViewGroup layoutTags2 = (ViewGroup) layout.findViewById(R.id.layoutTags2);
		StringBuilder title = new StringBuilder();

		// The controller's current filters are preferred; the argument filters are used only when
		// it has none.
		Bundle args = listController.getFilters() == null ? getPendingArguments().getBundle(PARAM_FILTER) : listController.getFilters();
		String query = getPendingArguments().getString(PARAM_SEARCH_QUERY);
		String categories = args == null ? null : args.getString("categories");
		String filterTags = args == null ? null : args.getString("tags");

		String categoryId;
		if (!TextUtils.isEmpty(categories)) {
			// Only the map's keys, the category ids, are used.
			Map filterValues = AppUtils.splitToMap(categories, ",");
			if (filterValues.keySet().size() > 0) {
				title.append(getString(R.string.title_categories)).append(": ");
				CategoryDao dao = new CategoryDao(getMainActivity());
				int i = 0;

				for (Iterator ci = filterValues.keySet().iterator(); ci.hasNext();) {
					categoryId = (String) ci.next();
					Cursor cursor = null;
					try {
						cursor = dao.queryById(null, Integer.parseInt(categoryId));
						// Ids with no row are skipped without advancing i. For "3,7" with no row
						// for 3, the title reads "<label>: <name of 7>" with no stray comma.
						if (cursor == null || !cursor.moveToFirst()) {
							continue;
						}
						if (i++ > 0) {
							title.append(", ");
						}
						// The third cursor column supplies the text for this category.
						title.append(cursor.getString(2));
					} catch (Exception ex) {
						Log.d(TAG, "setTopTitle", ex);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						if (dao != null) {
							dao.close();
						}
					}
				}
			}
		}

		// Chips come from tags; filterTags only decides which chips start out selected.
		if (!TextUtils.isEmpty(tags)) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			layoutTags1.removeAllViews();
			layoutTags2.removeAllViews();
			String[] tgs = tags.split(",");
			String[] ftgs = TextUtils.isEmpty(filterTags) ? new String[0] : filterTags.split(",");
			int index = 0;
			for (String t : tgs) {
				TextView tv = (TextView) inflater.inflate(R.layout.tag_text_view, null);
				tv.setText(t);
				tv.setId(R.id.tag_link);
				// TagClickListener reads tag_id and tag_selected back from these view tags.
				tv.setTag(R.id.tag_id, t);
				tv.setTag(R.id.tag_selected, false);
				tv.setOnClickListener(tagClickListener);
				// Chips already in the active filter get the selected background and state.
				if(AppUtils.arrayContains(ftgs, t)){
					tv.setBackgroundResource(R.drawable.btn_tag_sel_bg);
					tv.setTag(R.id.tag_selected, true);
				}
				// Fewer than 6 tags fill one row. From 6 on they alternate rows; for 7 tags,
				// indices 0, 2, 4 and 6 go to row 1 and 1, 3 and 5 go to row 2.
				if (tgs.length < 6) {
					layoutTags1.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				} else {
					if (index++ % 2 == 1) {
						layoutTags2.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					} else {
						layoutTags1.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
			}
		}
		
		if (!TextUtils.isEmpty(query)) {
			// The search text goes on its own line below any category names.
			if (title.length() > 0)
				title.append('\n');
			title.append(getString(R.string.title_app_search)).append(": \"").append(query).append("\"");
		}

		if (null != params) {
			params.setText(title.toString());
			params.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// The tag scroller is hidden only when both the filter tags and the chip tags are empty.
		scrollTags.setVisibility(TextUtils.isEmpty(filterTags) && TextUtils.isEmpty(tags) ? View.GONE : View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the title
	 */
	private void updateTitle() {
		// Sets the activity title, starting from the activity's label and replacing it with the
		// tag or category filter and the search text.
		listMode = ListMode.values()[getPendingArguments().getInt(PARAM_LIST_MODE, ListMode.Search.ordinal())];
		Bundle filters = getPendingArguments().getBundle(PARAM_FILTER);
		String query = getPendingArguments().getString(PARAM_SEARCH_QUERY);

		String categories = filters == null ? null : filters.getString("categories");
		String filterTags = filters == null ? null : filters.getString("tags");

		StringBuilder title = new StringBuilder();
		try {
			ActivityInfo info = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), 0);
			// A labelRes of 0 means the activity has no label resource, so the title starts empty.
			if (info.labelRes != 0x0000000)
				title.append(getString(info.labelRes));
		} catch (PackageManager.NameNotFoundException nnfe) {
		}

		// A tag filter takes precedence over categories and is also announced in a toast.
		if (!TextUtils.isEmpty(filterTags)) {
			title.setLength(0);
			title.append(getString(R.string.title_tags)).append('>').append(filterTags);
			Toast.makeText(getActivity(), new StringBuilder(getString(R.string.search_explicitly)).append(title.toString()).toString(), Toast.LENGTH_LONG)
					.show();
		}else if (!TextUtils.isEmpty(categories)) {
			Map args = AppUtils.splitToMap(categories, ",");
			// The category name is looked up only when exactly one id is given; the whole string
			// is then parsed as that id.
			if (args.keySet().size() == 1) {
				CategoryDao dao = new CategoryDao(getMainActivity());
				Cursor cursor = null;
				try {
					try {
					cursor = dao.queryById(null, Integer.parseInt(categories));
					if (cursor != null && cursor.moveToFirst()) {
						title.setLength(0);
						title.append(getString(R.string.title_categories)).append('>').append(cursor.getString(2));
					}
					} catch (Exception ex) {
						Log.d(TAG, "setTopTitle", ex);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (dao != null) {
						dao.close();
					}
				}
			}
			// The toast is shown for any category filter, even when no name was found and the
			// title is still the label.
			Toast.makeText(getActivity(), new StringBuilder(getString(R.string.search_explicitly)).append(title.toString()).toString(), Toast.LENGTH_LONG)
					.show();
		}

		if (!TextUtils.isEmpty(query)) {
			// The query alone replaces the label; with a tag or category title it is appended
			// directly, for example "<tags>>a,b<search>:\"x\"".
			if (TextUtils.isEmpty(categories) && TextUtils.isEmpty(filterTags)) {
				title.setLength(0);
			}
			title.append(getString(R.string.title_app_search)).append(":\"").append(query).append("\"");
		}
		getMainActivity().setTitle(title.toString());
	}

	@Override
	public boolean onServerReponse(final RequestParcel message) {
		// Only SearchAppsParcel itself, matched by exact class, and only when super did not handle
		// it.
		boolean handled = super.onServerReponse(message);
		if (!handled && SearchAppsParcel.class.equals(message.getClass())) {
			try {
				// The page number comes from the message's user tag; if it does not parse, the
				// exception is logged and these results are dropped.
				page = Integer.parseInt(message.getUserTag());
				// A first page replaces the list, and later pages append to it.
				if (page <= 1) {
					apps.clear();
				}
				SearchAppsParcel parcel = (SearchAppsParcel) message;
				// addResults fills apps and returns the server's total count, which
				// onDataSetChanged gives to the adapter.
				int total = parcel.addResults(apps);
				String searchText = getPendingArguments().getString(PARAM_SEARCH_QUERY);
				// Facet tags replace the chip list only for text searches, and the header is
				// rebuilt to show them.
				if (!TextUtils.isEmpty(searchText)) {
					JSONObject json = message.getReponseJSON();
					if (json.has("tagsFacet")) {
						List<String> jtags = new ArrayList<String>();
						AppUtils.addAllJsonStrings(json.getJSONArray("tagsFacet"), jtags);
						tags = AppUtils.joinCollection(jtags, ',');
						updateHeader(getView());
					}
				}
				onDataSetChanged("APP_LIST_TABLE", Integer.toString(total));
			} catch (Exception ex) {
				Log.d(TAG, "onServerReponse:SearchAppsParcel", ex);
			}
			// The message counts as handled even when processing threw.
			handled = true;
		}
		return handled;
	}

	/* (non-Javadoc)
	 * @see com.peltenor.appcurl.Refreshable#onDataChanged()
	 */
	@Override
	public void onDataChanged() {
		onFiltersChanged(false, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.peltenor.appcurl.FilterListener#onFiltersChanged(boolean, android.os.Bundle)
	 */
	@Override
	public void onFiltersChanged(boolean refresh, Bundle extras) {
		// The chosen bundle is edited in place: "q" is added or removed below.
		Bundle filters = listController.getFilters() == null ? getPendingArguments().getBundle(PARAM_FILTER) : listController.getFilters();
		boolean simpleSearch = true;
		// A simple search is a query with no tab or the title tab, for example "chess": it sends
		// "q" and a null sort. Any other case removes "q" and sends sortValue; for example, the
		// rating tab sends "rating+desc".
		if (!TextUtils.isEmpty(query) && (TextUtils.isEmpty(sortOrder) || "tabOrderTitle".equals(sortOrder))) {
			filters.putString("q", query);
		} else {
			// Not a simple search
			filters.remove("q");
			simpleSearch = false;
		}
		// Paging restarts at 1. The old adapter is detached and the list emptied before a new
		// adapter is installed in its loading state.
		page = 1;
		getListView().setAdapter(null);
		apps.clear();
		SearchResultsAdapter adapter = new SearchResultsAdapter(getMainActivity(),apps, getMainActivity().getDataProvider(),page);
		adapter.setLoading(true);
		setListAdapter(adapter);
		// Requests page 1 with 20 results per page.
		sendRequest(new SearchAppsParcel(getApplicationName(), filters, simpleSearch ? null : sortValue, page, 20),null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions at or past apps.size() are rows beyond the loaded results. Clicking one
		// requests page + 1 with the current filters.
		if (position < this.apps.size()) {
			try {
				((AppListActivity) getActivity()).selectApplication(((JSONObject) this.apps.get(position)).getString("id"));
			} catch (JSONException e) {
				Log.d(TAG, "onItemClick", e);
			}
		} else {
			Bundle filters = listController.getFilters() == null ? getPendingArguments().getBundle(PARAM_FILTER) : listController.getFilters();
			boolean simpleSearch = true;
			// Here a simple search needs sortOrder to equal "tabOrderTitle" exactly; a null
			// sortOrder is not enough.
			if (!TextUtils.isEmpty(query) && "tabOrderTitle".equals(sortOrder)) {
				filters.putString("q", query);
			} else {
				// Not a simple search
				filters.remove("q");
				simpleSearch = false;
			}
			// page is not advanced here; it updates when the response's user tag is parsed.
			sendRequest(new SearchAppsParcel(getApplicationName(), filters, simpleSearch ? null : sortValue, page + 1, 20),null);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on a loaded item hands its JSON and id to the activity and opens the app
		// action dialog. A long press past the results loads the next page.
		if (position < this.apps.size()) {
			try {
				getAppActivity().appDetails = (JSONObject) this.apps.get(position);
				getAppActivity().appId = ((JSONObject) this.apps.get(position)).getString("id");
				getAppActivity().createApplicationsContextMenu(true, true, null).show(getAppActivity().getSupportFragmentManager(), "DIALOG_APP_ACTION");
			} catch (JSONException e) {
				Log.d(TAG, "onItemClick", e);
			}
		} else {
			Bundle filters = listController.getFilters() == null ? getPendingArguments().getBundle(PARAM_FILTER) : listController.getFilters();
			boolean simpleSearch = true;
			if (!TextUtils.isEmpty(query) && "tabOrderTitle".equals(sortOrder)) {
				filters.putString("q", query);
			} else {
				// Not a simple search
				filters.remove("q");
				simpleSearch = false;
			}
			sendRequest(new SearchAppsParcel(getApplicationName(), filters, simpleSearch ? null : sortValue, page + 1, 20),null);
		}
		// Always consumes the long click.
		return true;
	}

	@Override
	public void onLowMemory() {
		getListView().setAdapter(null);
		// Rebuilds the adapter over the same apps list and page.
		SearchResultsAdapter adapter = new SearchResultsAdapter(getMainActivity(),apps, getMainActivity().getDataProvider(),page);
		getListView().setAdapter(adapter);
		super.onLowMemory();
	}

	@Override
	public void onStop() {
		getListView().setAdapter(null);
		super.onStop();
	}
}
