/*
 * Base list adapter showing JSON records fetched in batches of up to 20 from a full list of ids,
 * with a status row after them. setIdList stores the ids, sets totalCount, clears the loaded items
 * and hands the first batch to requestUsers. Tapping the status row hands over the next batch,
 * starting at the number of items already loaded. getCount, getView and onItemClick all read the
 * shared items list, idList and totalCount, while subclasses supply row views, data binding and
 * the request.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.service.PeltenorBaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public abstract class PagedJsonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    protected static final String logTag = PagedJsonAdapter.class.getSimpleName();

    protected PeltenorBaseActivity activity;
    /**
     * This is the constructor's list itself, not a copy, so setIdList clears the caller's list;
     * entries are cast to JSONObject when bound or clicked.
     */
    protected ArrayList items;
    protected JSONArray idList;
    /**
     * Set only by setIdList, to the id count, or 0 for a null list.
     */
    protected int totalCount = 0;

    public PagedJsonAdapter(PeltenorBaseActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // one extra row for the "more items" / status entry
        if (items != null) {
            // One status row is added while ids remain, or when totalCount is 0. For example, 20 of
            // 45 loaded gives 21 rows, 44 of 45 gives 45 rows, and 0 of 0 gives 1 row.
            return items.size() < totalCount || totalCount == 0 ? items.size() + 1 : items.size();
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            itemView = createItemView();
        }
        // An exception while finding or binding views is logged, and the row is returned as far as
        // it got.
        try {
            ViewGroup layout2 = (ViewGroup) itemView.findViewById(R.id.layout2);
            TextView moreItemsView = (TextView) itemView.findViewById(R.id.textMoreItems);
            if (items != null && position < items.size()) {
                layout2.setVisibility(View.VISIBLE);
                moreItemsView.setVisibility(View.GONE);
                fillViewByData(position, itemView, (JSONObject) items.get(position));
            } else {
                layout2.setVisibility(View.GONE);
                moreItemsView.setVisibility(View.VISIBLE);
                // A null or empty idList gives the no-records text rather than paging text.
                if (idList != null && idList.length() > 0) {
                    if (items != null && !items.isEmpty()) {
                        // With 45 ids and 20 loaded, 25 remain, so the row offers 20 of 25; with
                        // 40 loaded, 5 remain and the tail text shows 5.
                        if (totalCount - items.size() > 20) {
                            // more than 1 page
                            moreItemsView.setText(String.format(activity.getString(R.string.text_get_more_items), 20, totalCount - items.size()));
                        } else {
                            // last page
                            moreItemsView.setText(String.format(activity.getString(R.string.text_get_more_items_tail), totalCount - items.size()));
                        }
                    } else {
                        // current page loading
                        moreItemsView.setText(activity.getString(R.string.loading_please_wait));
                    }
                } else {
                    moreItemsView.setText(activity.getString(R.string.no_records_found));
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "getView", e);
        }
        return itemView;
    }

    /**
     * Must return a view holding R.id.layout2 and R.id.textMoreItems, because getView looks both
     * up on every row.
     */
    protected abstract View createItemView();

    protected abstract View fillViewByData(int position, View convertView, JSONObject data);

    /**
     * A record without an "id" throws JSONException, which is logged, and nothing opens.
     */
    protected void openUserProfile(JSONObject data) {
        try {
            Intent intent = new Intent(activity, UserInfoActivity.class);
            intent.putExtra(UserInfoActivity.USER_ID, data.getString("id"));
            activity.startActivity(intent);
        } catch (JSONException e) {
            Log.d(logTag, "onItemClick", e);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (items != null) {
            if (position < items.size()) {
                openUserProfile((JSONObject) items.get(position));
            } else {
                if (idList != null && items.size() < idList.length()) {
                    // get more from next page
                    JSONArray nextPageItems = new JSONArray();
                    // Takes up to 20 ids starting at items.size(): with 20 of 45 loaded it sends
                    // ids 20 to 39, and with 40 loaded only 40 to 44.
                    for (int i = items.size(), count = 20; i < idList.length() && count > 0; i++, count--) {
                        try {
                            nextPageItems.put(idList.get(i));
                        } catch (JSONException e) {
                            Log.d(logTag, "onItemClick", e);
                        }
                    }
                    requestUsers(nextPageItems);
                } else {
                    // With no ids left to request, the tap only redraws the list, which refreshes
                    // the status row.
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gets one batch of ids to fetch; nothing in this class adds the results to items.
     */
    protected abstract void requestUsers(JSONArray users);

    public void setIdList(JSONArray ids) {
        this.idList = ids;
        this.totalCount = idList == null ? 0 : idList.length();
        this.items.clear();
        // Because items was just cleared, the first batch always starts at index 0 and holds at
        // most 20 ids.
        if (ids != null && items.size() < idList.length()) {
            // get next page
            JSONArray nextPageItems = new JSONArray();
            for (int i = items.size(), count = 20; i < idList.length() && count > 0; i++, count--) {
                try {
                    nextPageItems.put(idList.get(i));
                } catch (JSONException e) {
                    Log.d(logTag, "setIdList", e);
                }
            }
            requestUsers(nextPageItems);
        }
    }
}
