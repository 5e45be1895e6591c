/*
 * Shows one app's feed in a list view. On binding to the service it clears feedItems, installs a
 * FeedListAdapter over feedItems and appCache, and requests the first 20 entries. Each feed reply
 * appends items, moves the adapter cursor and collects app ids missing from appCache. It requests
 * those in portions, and their records then fill appCache. onDataSetChanged refreshes the adapter
 * and the shout button label. A full-details reply is kept in appDetails for AppFeedClickListener.
 */
package com.peltenor.appcurl.appdetail;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.adapter.ClickTarget;
import com.peltenor.appcurl.adapter.FeedListAdapter;
import com.peltenor.appcurl.adapter.FeedScope;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.appcurl.parcel.app.GetAppListByIdParcel;
import com.peltenor.appcurl.parcel.app.GetAppMainFeedsParcel;
import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFeedFragment extends LoadingFragment {
	/**
	 * ********************************************************************************************************
	 *                                 VARIABLE INITIALIZATION START
	 * ********************************************************************************************************
	 */
	private final static String TAG = AppFeedFragment.class.getSimpleName();
	/**
	 * Feed entries as JSONObjects. The adapter holds this same list, so items appended here appear
	 * after notifyDataSetChanged and the list must never be replaced.
	 */
	private ArrayList feedItems = new ArrayList();
	/**
	 * App records keyed by app id string, filled from GetAppListByIdParcel replies and passed to
	 * the adapter; existing entries are never overwritten.
	 */
	private Map appCache = new HashMap();
	/**
	 * The list found in the last view passed to getFeedList; null until the first lookup.
	 */
	private ListView feedList = null;
	private int iconSize;
	private View.OnClickListener clickListener = new AppFeedClickListener(this);
	/**
	 * The app id and details are package-private so AppFeedClickListener can read them.
	 */
	String appId;
	JSONObject appDetails;

	public static Bundle buildArguments(String appId) {
		Bundle args = new Bundle();
		args.putString("com.peltenor.appcurl.AppListActivity.APP_ID", appId);
		return args;
	}

	public static AppFeedFragment newInstance(String appId) {
		AppFeedFragment f = new AppFeedFragment();
		f.setArguments(buildArguments(appId));
		return f;
	}

	/**
	 * ********************************************************************************************************
	 *                                  VARIABLE INITIALIZATION END
	 * ********************************************************************************************************
	 *                                  *
	 * *
	 * ********************************************************************************************************
	 *                                  LIFECYCLE
	 * OVERRIDES START
	 * ********************************************************************************************************
	 */
	private ListView getFeedList(View view) {
		// Looked up in each view passed in, as the fragment's view is made anew when it returns.
		if (view != null) {
			feedList = (ListView) view.findViewById(R.id.feedList);
		}
		// With a null view, returns the list found last time, or null if none was ever found.
		return feedList;
	}

	protected AppBaseActivity getBaseActivity() {
		return (AppBaseActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		iconSize = (int) getResources().getDimension(R.dimen.app_list_icon_size);
		View ret = inflater.inflate(R.layout.app_feed_fragment, container, false);
		bindArguments(getArguments(), false);
		bindButtons(ret);
		return ret;
	}

	public void clearFeed() {
		feedItems.clear();
	}

	private void bindButtons(View view) {
		// The id is read here as well, so the buttons work before the service binds.
		appId = getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.APP_ID");
		ImageButton btnShoutLeft = (ImageButton) view.findViewById(R.id.btnShoutLeft);
		Button btnShout = (Button) view.findViewById(R.id.btnShout);
		// Listeners are set only when both buttons exist in the inflated layout.
		if (btnShoutLeft != null && btnShout != null) {
			btnShoutLeft.setOnClickListener(clickListener);
			btnShout.setOnClickListener(clickListener);
		}
	}

	/**
	 * ********************************************************************************************************
	 *                                  LIFECYCLE OVERRIDES END
	 * ********************************************************************************************************
	 *                                  *
	 * *
	 * ********************************************************************************************************
	 *                                  LIFECYCLE
	 * ********************************************************************************************************
	 */
	@Override
	public void onBoundToService() {
		Log.d(TAG, "onBoundToService");
		super.onBoundToService();
		try {
			showLoading();
			appId = getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.APP_ID");
			View view = getView();
			// Without a view holding the list, nothing is set up or requested.
			if (getFeedList(view) != null) {
				try {
					// Each bind clears the items and builds a new adapter around the same list, so
					// the feed restarts from the beginning.
					feedItems.clear();
					FeedListAdapter adapter = new FeedListAdapter((AppBaseActivity) getActivity(), feedItems, appCache, appId, null, ClickTarget.AppDetails, FeedScope.Main);
					getFeedList(view).setAdapter(adapter);
					// The adapter also serves as the item-click listener.
					getFeedList(view).setOnItemClickListener(adapter);
					if (!TextUtils.isEmpty(appId)) {
						// Asks for 20 entries from cursor 0; the page-full test in onServerReponse
						// also uses 20.
						GetAppMainFeedsParcel parcel = new GetAppMainFeedsParcel(getApplicationName(), appId, 20, 0L, null, null);
						sendRequest(parcel, null);
					}
				} catch (Exception e) {
					getServiceActivity().showErrorDialog(e.toString());
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "onBoundToService", e);
		}
	}

	@Override
	public void onDataSetChanged(String table, String filter) {
		super.onDataSetChanged(table, filter);
		View view = getView();
		// Only FEED_LIST_TABLE is handled. filter is "true" or "false" for whether more items may
		// exist; null leaves hasMore unchanged.
		if ("FEED_LIST_TABLE".equals(table) && getFeedList(view) != null) {
			FeedListAdapter adapter = (FeedListAdapter) getFeedList(view).getAdapter();
			if (adapter != null) {
				try {
					if (filter != null) {
						adapter.setHasMore(Boolean.parseBoolean(filter));
					}
					adapter.notifyDataSetChanged();
					Button btnShout = (Button) view.findViewById(R.id.btnShout);
					if (btnShout != null) {
						// The label is btn_shout_start while the feed is empty and btn_shout_out
						// otherwise.
						btnShout.setText(!feedItems.isEmpty() ? R.string.btn_shout_out : R.string.btn_shout_start);
					}
				} catch (Exception e) {
					getServiceActivity().showErrorDialog(e.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public boolean onServerReponse(RequestParcel parcel) {
		boolean ret = super.onServerReponse(parcel);
		if (!ret) {
			if (GetAppFullDetailsParcel.class.equals(parcel.getClass())) {
				try {
					appDetails = parcel.getReponseJSON();
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetAppFullDetailsParcel", e);
				}
				ret = true;
			} else if (GetAppMainFeedsParcel.class.equals(parcel.getClass())) {
				try {
					int existingLength = feedItems.size();
					// The parcel appends its entries to feedItems and returns the last cursor
					// value, which the adapter keeps for the next page.
					long lastValue = ((GetAppMainFeedsParcel) parcel).addItemsGetLastValue(feedItems);
					if (getFeedList(getView()) != null) {
						FeedListAdapter adapter = (FeedListAdapter) getFeedList(getView()).getAdapter();
						if (adapter != null) {
							adapter.setCursor(lastValue);
						}
					}
					int numberOfNewElements = feedItems.size() - existingLength;
					JSONArray appsToGet = new JSONArray();
					// Every item is scanned, not only the new ones, and each non-empty uncached id
					// is collected once. The linear search keeps duplicates out: ids a, b, a with
					// b cached give [a].
					Iterator i = feedItems.iterator();
					while (i.hasNext()) {
						JSONObject jitem = (JSONObject) i.next();
						if (jitem.has("appId")) {
							// This local shadows the appId field.
							String appId = jitem.getString("appId");
							if (!TextUtils.isEmpty(appId) && !appCache.containsKey(appId)) {
								boolean found = false;
								for (int j = 0; j < appsToGet.length() && !found; j++) {
									found = appId.equals(appsToGet.getString(j));
								}
								if (!found) {
									appsToGet.put(appId);
								}
							}
						}
					}
					if (appsToGet.length() > 0) {
						GetAppListByIdParcel.sendRequestInPortions(getMainActivity(), appsToGet, null);
					}
					// hasMore is true only for a full page: 20 new entries give "true", 13 give
					// "false".
					String filter = Boolean.toString(numberOfNewElements >= 20);
					onDataSetChanged("FEED_LIST_TABLE", filter);
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetAppGeneralFeedsParcel", e);
				}
				ret = true;
			} else if (GetAppListByIdParcel.class.equals(parcel.getClass())) {
				try {
					JSONObject response = parcel.getReponseJSON();
					// A reply without "result" is ignored, and the list is not refreshed.
					if (response.has("result")) {
						JSONArray apps = parcel.getReponseJSON().getJSONArray("result");
						for (int i = 0; i < apps.length(); i++) {
							JSONObject item = apps.getJSONObject(i);
							// The first record for an id is kept and later ones are skipped.
							if (item.has("id") && !appCache.containsKey(item.getString("id"))) {
								appCache.put(item.getString("id"), item);
							}
						}
						// A null filter refreshes the list without changing hasMore.
						onDataSetChanged("FEED_LIST_TABLE", null);
					}
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetAppListByIdParcel", e);
				}
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void onLowMemory() {
		View view = getView();
		if (view != null) {
			// The adapter is detached on low memory and on stop; only onBoundToService installs a
			// new one.
			getFeedList(view).setAdapter(null);
		}
		super.onLowMemory();
	}

	@Override
	public void onStop() {
		View view = getView();
		if (view != null) {
			getFeedList(view).setAdapter(null);
		}
		super.onStop();
	}
}
