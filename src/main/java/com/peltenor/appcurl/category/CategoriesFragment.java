/*
 * Shows the category list from the local data provider and keeps its counts current through server
 * requests. On creation it builds a filter controller from the "FILTER" argument and an adapter
 * over a cursor. Once bound to the service, it requests the category list when that is stale, and
 * the per-category counts for the current filters. Count responses are written to the data
 * provider and then replayed as a "categories" data change, which queries again and swaps the new
 * cursor into the adapter. The cursor lasts through stop and start, where only the adapter is
 * dropped and re-created, and is closed in onDestroy.
 */
package com.peltenor.appcurl.category;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.CategoriesActivity;
import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.FilterListener;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment.data.AppData;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.category.GetCategoriesCountParcel;
import com.peltenor.appcurl.parcel.category.GetCategoriesParcel;
import com.peltenor.service.parcel.RequestParcel;

import java.util.Date;

public class CategoriesFragment extends LoadingScreenFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, FilterListener {
    /**
     * Also used as the log tag by the adapter.
     */
    final static String TAG = CategoriesFragment.class.getSimpleName();

    public int iconSize;
    /**
     * Package-private because the adapter reads it to pick the count column; it stays null if its
     * construction failed.
     */
    FilterController filterController;
    /**
     * Shared with the adapter and replaced on each reload; the position-based click handlers read
     * it directly.
     */
    private Cursor cursor=null;

    /**
     * Without filters no "FILTER" key is stored, and initViews then starts from an empty bundle.
     */
    public static Bundle buildArguments(Bundle searchFilters) {
        Bundle args = new Bundle();
        if (searchFilters!=null) args.putBundle("FILTER", searchFilters);
        return args;
    }

    public static CategoriesFragment newInstance(Bundle args) {
        CategoriesFragment f = new CategoriesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iconSize = (int) getResources().getDimension(R.dimen.app_list_icon_size);
        View view = inflater.inflate(R.layout.categories_fragment, container, false);
        // Must come before initViews, which reads the filters back through getPendingArguments.
        bindArguments(getArguments(), false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The filters are copied into a new bundle, so the controller does not work on the
        // argument bundle itself.
        Bundle f = new Bundle();
        Bundle f1 = getPendingArguments().getBundle("FILTER");
        if (f1!=null) f.putAll(f1);
        try {
            filterController = new FilterController(getMainActivity(), view, f, false);
            filterController.setListener(this);
        } catch (Exception e) {
            // On failure a log entry is the only trace, and filterController stays null.
            Log.e(TAG, "InitUI", e);
        }
        try {
            cursor = getMainActivity().getDataProvider().queryChildren(null, 0);
            setListAdapter(new CategoriesCursorAdapter(this, getActivity(), cursor));
        } catch (Exception e) {
            // A failed query shows an error and leaves the list without an adapter;
            // showContentDelayed still runs after it.
            getMainActivity().showErrorDialog(e.getLocalizedMessage());
        }
        showContentDelayed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A restart with the same view takes back what onStop dropped; initViews set them first.
        if (filterController!=null) filterController.setListener(this);
        if (getListAdapter()==null && cursor!=null) setListAdapter(new CategoriesCursorAdapter(this, getActivity(), cursor));
    }

    @Override
    public void onStop() {
        try {
            if ( filterController!=null) {
                filterController.setListener(null);
                filterController.refresh();
            }
            // The adapter is dropped on stop and is set again by onStart.
            setListAdapter(null);
        } catch (Exception ex) {
            Log.d(TAG, "onStop", ex);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closing here rather than in onStop lets onStart re-create the adapter over the same
        // cursor.
        if (cursor!=null) cursor.close();
        cursor = null;
        super.onDestroy();
    }

    @Override
    public void onBoundToService() {
        super.onBoundToService();
        // Long presses open the app list filtered to that category; the listener is registered
        // each time the service binds.
        getListView().setOnItemLongClickListener(this);
        try {
            // reload the category list when it is missing or older than 30 days
            Date d = getMainActivity().getDataProvider().getOldestUpdate(null);
            // The L suffix keeps the product a long: 86400000 * 30 is 2,592,000,000 ms, beyond the
            // int range. A null oldest-update date also triggers the request.
            if (d==null || (System.currentTimeMillis()-d.getTime())>(86400000L*30)) {
                sendRequest(new GetCategoriesParcel(getApplicationName()), null);
            }
        } catch (Exception e) {
            Log.d(TAG, "onBoundToService", e);
        }
        // Each request has its own try, so a failure reading the oldest update still lets the
        // count request go out.
        try {
            // A null filter set is sent as an empty bundle. Non-default filters fill the filtered
            // count, the column the list shows for them.
            Bundle f = filterController.getFilters() == null ? new Bundle() : filterController.getFilters();
            sendRequest(new GetCategoriesCountParcel(getApplicationName(), f, !filterController.isDefault()), null);
        } catch (Exception e) {
            Log.d(TAG, "onBoundToService", e);
        }

    }

    @Override
    public void onDataSetChanged(String tableName, String action) {
        super.onDataSetChanged(tableName, action);
        // Only a "categories" change reloads the list, and only while an adapter is set; after
        // onStop there is none, so the reload is skipped.
        if ("categories".equals(tableName) && getListView()!=null) {
            CategoriesCursorAdapter adapter = (CategoriesCursorAdapter) getListView().getAdapter();
            if (adapter!=null) {
                try {
                    // The old cursor is closed before the new query, so at most one stays open.
                    if (cursor!=null) cursor.close();
                    cursor = getMainActivity().getDataProvider().queryChildren(null, 0);
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    getMainActivity().showErrorDialog(e.getLocalizedMessage());
                }
            }
        }
        // Every change, whatever its table, is also forwarded to the filter controller.
        filterController.onDataSetChanged(tableName, action);
    }

    @Override
    public boolean onServerReponse(RequestParcel resp) {
        boolean retval = super.onServerReponse(resp);
        if (!retval) {
            // The classes are compared exactly, so a subclass of the parcel would not match.
            if (GetCategoriesCountParcel.class.equals(resp.getClass())) {
                try {
                    ((GetCategoriesCountParcel)resp).updateCategoryCounts(getMainActivity().getDataProvider());
                    onDataSetChanged("categories", null);
                } catch (Exception e) {
                    // When storing the counts fails, the list is fetched again together with
                    // unfiltered counts (null filters, total column).
                    sendRequest(new GetCategoriesParcel(getApplicationName()), null);
                    sendRequest(new GetCategoriesCountParcel(getApplicationName(), null, false), null);
                    Log.d(TAG, "onServerReponse:GetCategoriesCountParcel", e);
                }
                // Marks the count response as handled; the category-list branch leaves retval as
                // the superclass returned it.
                retval = true;
            } else if (GetCategoriesParcel.class.equals(resp.getClass())) {
                // Counts are stored only for categories already there, so new ones get theirs now.
                onFiltersChanged(filterController.isDefault(), filterController.getFilters());
            }
        }
        return retval;
    }


    @Override
    public void onFiltersChanged(boolean isDefault, Bundle filters) {
        // Counts for non-default filters go to the filtered column, which the list then shows.
        sendRequest(new GetCategoriesCountParcel(getApplicationName(), filters, !isDefault), null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions match cursor rows, because the adapter is built over this same cursor.
        if (cursor.moveToPosition(position)) {
            Integer id1 = cursor.getInt(0);
            ((CategoriesActivity)getActivity()).showCategoryDetails(id1, filterController.getFilters());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (cursor.moveToPosition(position)) {
            Bundle f = filterController.getFilters();
            if (f==null) f = new Bundle();
            // The category id, as a string, is added under "categories" to the current filters,
            // and the app list opens with that bundle.
            f.putString("categories", Integer.toString(cursor.getInt(0)));
            Intent i = new Intent(getMainActivity(), AppListActivity.class);
            i.putExtra("com.peltenor.appcurl.AppListActivity.FILTER", f);
            this.startActivity(i);
        }
        // Returning true consumes the long press, so no ordinary item click follows.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.image1) {
            // The tag was set on the icon view by the adapter's bindView.
            Integer id1 = (Integer) view.getTag(R.id.category_id);
            ((CategoriesActivity)getActivity()).showCategoryDetails(id1, filterController.getFilters());
        }
    }
}
