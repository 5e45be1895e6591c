/*
 * Shows the installed apps recorded in the content provider as a list with two sort tabs, and adds
 * server data to each row. Once the service is bound, reloadApplications queries the provider in
 * the current order, attaches or updates MyAppsAdapter, then sends two requests: details for the
 * listed apps and the device's private app ids. onServerReponse stores each reply in appList or
 * privateApps and calls onDataSetChanged, which gathers category names, hands the private list to
 * the adapter and refreshes the list. Long presses and the adapter's buttons put the chosen app on
 * the host activity and open an action dialog; an empty query shows a retry dialog.
 */
package com.peltenor.appcurl.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.AppDetailsActivity;
import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.app.GetAppListByIdParcel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.app.GetPrivateAppListParcel;
import com.peltenor.service.prefs.DeviceInfo;
import com.peltenor.service.provider.PeltenorProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppsFragment extends LoadingScreenFragment implements
		View.OnClickListener, AdapterView.OnItemLongClickListener {

	final static String logTag = MyAppsFragment.class.getSimpleName();

	final AppBaseActivity getHostActivity() {
		return (AppBaseActivity) getActivity();
	}

	/**
	 * Maps tab spec tags to ORDER BY clauses for the provider query; TabChangeListener looks tabs
	 * up here, so a new tab needs an entry whose key equals its tag.
	 */
	final static Map tabOrders = new HashMap();

	/**
	 * Shared with DeviceInfoFragment and read by name in MyAppsAdapter; a removed column makes
	 * getColumnIndex return -1 and the read there fails.
	 */
	public static final String[] projection = new String[] { BaseColumns._ID, "app_id", "system_app_id", "name", "package", "version", "install_date", "uninstall_date", "launch_count", "active_time" };

	static {
		tabOrders.put("tabOrderTitle", "name ASC");
		tabOrders.put("tabOrderUsage", "active_time DESC");
	}

	/**
	 * Builds the arguments bundle for this fragment.
	 */
	static public Bundle createArguments(boolean showAppControls) {
		// onCreateView reads this flag back, so the fragment must be given these arguments;
		// without setArguments, getArguments() returns null.
		Bundle args = new Bundle();
		args.putBoolean("SHOW_APP_CONTROLS", showAppControls);

		return args;
	}

	static public MyAppsFragment newInstance(boolean showAppControls) {
		MyAppsFragment f = new MyAppsFragment();
		f.setArguments(createArguments(showAppControls));

		return f;
	}


	/**
	 * The current query result, also held by the adapter; it is closed before each new query and
	 * in onDestroy.
	 */
	private Cursor cursor = null;
	/**
	 * Refilled in place on each details reply; the adapter holds this same list, so assigning a
	 * new instance would leave the adapter reading the old one.
	 */
	private ArrayList appList = new ArrayList();
	/**
	 * Stays null until a private-list reply carrying a result arrives.
	 */
	private JSONArray privateApps = null;
	/**
	 * Category id to name, filled from each detail's categories array; entries build up across
	 * replies and are only overwritten, never removed.
	 */
	private SparseArray categoryNames = new SparseArray();

	/**
	 * Starts alphabetical, matching the first tab added in onCreateView.
	 */
	String orderBy = (String) tabOrders.get("tabOrderTitle");
	boolean showAppControls = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		showAppControls = getArguments().getBoolean("SHOW_APP_CONTROLS");
		
		View rv = inflater.inflate(R.layout.my_apps_list_fragment, container,
				false);

		TabHost tabs = (TabHost) rv.findViewById(android.R.id.tabhost);

		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabs.setup();

		tabs.addTab(tabs.newTabSpec("tabOrderTitle")
				.setIndicator(getString(R.string.tab_alphabetical))
				.setContent(new EmptyTabContentFactory(this)));

		tabs.addTab(tabs.newTabSpec("tabOrderUsage")
				.setIndicator(getString(R.string.tab_by_usage))
				.setContent(new EmptyTabContentFactory(this)));

		// style tab indicators
		TabWidget tabWidget = (TabWidget) rv.findViewById(android.R.id.tabs);
		// Each indicator gets the custom background and a fixed height from dimens; the loop
		// covers the two tabs added above.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).setBackgroundResource(
					R.drawable.tab_widget_bg);
			tabWidget.getChildAt(i).getLayoutParams().height = (int) getResources()
					.getDimension(R.dimen.tab_widget_height);
		}

		// Registered after addTab, so the initial selection of the first tab does not call it; the
		// first load comes from onBoundToService.
		tabs.setOnTabChangedListener(new TabChangeListener(this));

		return rv;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.d(logTag, "onPause", e);
		}

		super.onDestroy();
	}

	public void reloadApplications() {
		try {
			// The old cursor is closed before the new query; the adapter receives the replacement
			// through changeCursor below.
			if (cursor != null) {
				cursor.close();
			}

			cursor = getActivity().getContentResolver().query(
					PeltenorProviderContract.CONTENT_URI,
					projection,
					"not (app_id is null) and (uninstall_date is null)", null, this.orderBy);

			// moveToFirst returns false on zero rows, so an empty app record is handled like a
			// failed sync: the adapter is removed and the retry dialog shown.
			if (cursor != null && cursor.moveToFirst()) {
				// The adapter is created once; later reloads from a tab switch or retry keep it
				// and only swap the cursor and private list.
				if (getListView().getAdapter() == null) {
					MyAppsAdapter adapter = new MyAppsAdapter(this,
							getActivity(), cursor, appList, privateApps);
					getListView().setAdapter(adapter);
				} else {
					((MyAppsAdapter) getListView().getAdapter())
							.setPrivateAppIds(privateApps);
					((MyAppsAdapter) getListView().getAdapter()).changeCursor(cursor);
				}

				// Both requests are sent on every reload that has at least one row, the first
				// reading app ids from the cursor; each reply is handled on its own in
				// onServerReponse.
				sendRequest(
						new GetAppListByIdParcel(getApplicationName(), cursor, true,
								true), null);

				sendRequest(
						new GetPrivateAppListParcel(getApplicationName(), DeviceInfo.getDeviceId(getActivity())), null);
			} else {
				getListView().setAdapter(null);

				showSyncErrorDialog();
			}
		} catch (Exception e) {
			// Any failure is logged and its message shown through the service activity's error
			// dialog.
			Log.d(logTag, "refreshApplicationsAfterAction", e);
			getServiceActivity().showErrorDialog(e.getLocalizedMessage());
		}
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();

		try {
			// The first load waits for the service binding, since reloadApplications sends server
			// requests right after the query.
			if (getListView() != null) {
				reloadApplications();

				getListView().setOnItemLongClickListener(this);
			}
		} catch (Exception e) {
			Log.d(logTag, "onBoundToService", e);
		}
	}

	@Override
	public void onDataSetChanged(String contentUri, String data) {
		super.onDataSetChanged(contentUri, data);

		// Only APP_LIST changes are handled, and only once an adapter is attached; before a
		// successful reload the adapter is null and nothing is refreshed.
		if ("APP_LIST".equals(contentUri)
				&& getListView() != null
				&& ((MyAppsAdapter) getListView().getAdapter()) != null) {
			try {
				// Example: a detail with categories [{id 3, name Games}] stores 3 to Games; a
				// later detail with id 3 overwrites the name.
				for (JSONObject app : (ArrayList<JSONObject>) appList) {
					// "categories": [{id, name}]
					if (app.has("categories")) {
						JSONArray cats = app.getJSONArray("categories");

						for (int i = 0; i < cats.length(); i++) {
							JSONObject cat = cats.getJSONObject(i);

							categoryNames.put(cat.getInt("id"),
									cat.getString("name"));
						}
					}
				}

				((MyAppsAdapter) getListView().getAdapter())
						.setPrivateAppIds(privateApps);
				((MyAppsAdapter) getListView().getAdapter()).notifyDataSetChanged();

				showContentDelayed();
			} catch (Exception e) {
				getServiceActivity().showErrorDialog(e.getLocalizedMessage());
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_link:
			try {
				Bundle peltenorArgs = new Bundle();
				FilterController.loadDefaults(getActivity(), peltenorArgs, false);
				// The tapped view must carry an Integer under R.id.category_id; a missing or wrong
				// tag throws into the catch, otherwise the id becomes the categories filter for
				// AppListActivity.
				peltenorArgs.putString("categories", Integer.toString(((Integer) v.getTag(R.id.category_id))));

				Intent i = new Intent(getActivity(), AppListActivity.class);
				i.putExtra("com.peltenor.appcurl.AppListActivity.FILTER", peltenorArgs);
				getActivity().startActivity(i);
			} catch (Exception e) {
				Log.d(logTag, "onClick", e);
			}
			break;
		}
	}

	public boolean onServerReponse(RequestParcel response) {
		// The superclass gets the response first; only responses it leaves unhandled are checked
		// here, by exact class, so subclasses of these parcels do not match.
		boolean handled = super.onServerReponse(response);

		if (!handled) {
			if (GetAppListByIdParcel.class.equals(response.getClass())) {
				try {
					// Cleared and refilled rather than replaced, because the adapter reads this
					// same list.
					appList.clear();

					((GetAppListByIdParcel) response).addNewItems(appList);

					onDataSetChanged("APP_LIST", null);
				} catch (Exception e) {
					Log.d(logTag, "onServerReponse:GetAppListByIdParcel", e);
				}

				// Reported as handled even when reading the reply threw.
				handled = true;
			}
			else if (GetPrivateAppListParcel.class.equals(response.getClass())) {
				try {
					if (response.getReponseJSON() != null && response.getReponseJSON().has("result")) {
						// A response without "result" keeps the previous private list.
						privateApps = response.getReponseJSON().getJSONArray("result");
						onDataSetChanged("APP_LIST", null);
					}
				} catch (Exception e) {
					Log.d(logTag, "onServerReponse:GetAppListByIdParcel", e);
				}

				handled = true;
			}
		}

		return handled;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A CursorAdapter returns its cursor moved to this row, so the columns read below belong
		// to the clicked app.
		Cursor item = (Cursor) l.getItemAtPosition(position);

		if (item != null) {
			try {
				Intent i = new Intent(getActivity(), AppDetailsActivity.class);
				i.setAction(android.content.Intent.ACTION_VIEW);

				i.putExtra(
						"com.peltenor.appcurl.AppListActivity.APP_ID",
						item.getString(item
								.getColumnIndex("app_id")));

				startActivity(i);
			} catch (Exception e) {
				Log.d(logTag, "onItemClick", e);
			}
		}

	}

	/**
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		// Without app controls nothing happens, but the press is still consumed below.
		if (showAppControls) {
			// get application details from fetched data
			Cursor item = (Cursor) parent.getItemAtPosition(position);

			if (item != null) {
				try {
					getHostActivity().appId = item
							.getString(item
									.getColumnIndex("app_id"));
	
					// Details are found by app id, as after a reorder the fetched list may still be in
					// the previous order. Rows without details get an empty object, so the put of
					// "title" below still works.
					getHostActivity().appDetails = new JSONObject();
					for (JSONObject app : (ArrayList<JSONObject>) appList) {
						if (app.has("id") && getHostActivity().appId.equals(app.getString("id"))) {
							getHostActivity().appDetails = app;
							break;
						}
					}
	
					String packageName = item
							.getString(item
									.getColumnIndex("package"));
	
					ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(packageName, 16384);
	
					String title = (ai != null) ? (String) getActivity().getPackageManager().getApplicationLabel(ai) : null;
	
					// put changes the matched object inside appList, so the label stays on that
					// entry until the next details reply clears the list.
					getHostActivity().appDetails.put("title", title);
	
					getHostActivity().createApplicationsContextMenu(true, true, null).show(
							getActivity().getSupportFragmentManager(),
							"DIALOG_APP_ACTION");
				} catch (Exception e) {
					Log.d(logTag, "onItemClick", e);
				}
			}
		}

		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

	private void showSyncErrorDialog() {

		// Try again reloads through RetryClickListener; later just cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.msg_my_apps_didnt_synced))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.btn_try_again),
						new RetryClickListener(this))
				.setNegativeButton(getString(R.string.btn_later),
						new CancelClickListener(this));

		builder.create().show();
	}
}
