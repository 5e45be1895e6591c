/*
 * Shows the list of apps that belong to one user. After binding, the user id comes from the host
 * UserInfoActivity's profile, or later from a tagged profile response, and requestApps asks for
 * that user's app ids. Those ids are then fetched as app details in portions, and each portion is
 * appended to apps. Every change goes through onDataSetChanged with APP_LIST_TABLE: the first call
 * creates the SearchResultsAdapter in its loading state, and later calls update its count and end
 * the loading state. The apps list is shared with the adapter by reference and locked on itself
 * while it is cleared or filled.
 */
package com.peltenor.appcurl.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.appcurl.adapter.SearchResultsAdapter;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.app.GetAppListByIdParcel;
import com.peltenor.appcurl.parcel.user.GetUserAppListParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to show user's apps
 */
public class UserAppListFragment extends LoadingScreenFragment{
    private static final String TAG = UserAppListFragment.class.getSimpleName();
    /**
     * Icon size in pixels from the app_list_icon_size dimension, truncated to an int once the view
     * is created.
     */
    public int iconSize;
    /**
     * App info entries shared with the adapter; emptied when a non-empty id list arrives, then
     * filled portion by portion.
     */
    public ArrayList apps= new  ArrayList();

    public static Bundle createArguments(String userId) {
        Bundle args = new Bundle();
        args.putString("USER_ID_ARG", userId);
        return args;
    }

    public static UserAppListFragment newInstance(String userId) {
        UserAppListFragment fragment = new UserAppListFragment();
        fragment.setArguments(createArguments(userId));
        return fragment;
    }

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iconSize =  (int)getResources().getDimension(R.dimen.app_list_icon_size);
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void bindArguments(Bundle args, boolean force) {
        super.bindArguments(args, force);
    }

    /**
     * Sends the app-id request for the pending user id. It does nothing when the id is null or
     * empty.
     */
    private void requestApps(){
        String userId = getPendingArguments().getString("USER_ID_ARG");
        if (!TextUtils.isEmpty(userId)) {
            showLoading();
            getServiceActivity().sendRequestToServer(new GetUserAppListParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
            // Ensures the adapter exists, in its loading state, before the answer arrives; the
            // size scope is only forwarded to super.
            onDataSetChanged("APP_LIST_TABLE", Integer.toString(apps.size()));
        }
    }

    @Override
    public void onBoundToService() {
        super.onBoundToService();
        try {
            // Prefers the id from the activity's loaded profile; any failure keeps the pending id
            // unchanged, and requestApps runs either way.
            JSONObject userProfile = ((UserInfoActivity)getServiceActivity()).userProfile;
            if (userProfile != null)
                getPendingArguments().putString("USER_ID_ARG", userProfile.getString("id"));
        } catch (Exception e) {
            //Nothing wrong
        }
        requestApps();
    }

    @Override
    public void onStop() {
        // Detaching the adapter means the next APP_LIST_TABLE change builds a new one, which
        // starts in the loading state again.
        setListAdapter(null);
        super.onStop();
    }

    @Override
    public void onDataSetChanged(String tableName, String scope) {
        super.onDataSetChanged(tableName, scope);
        if ("APP_LIST_TABLE".equals(tableName)) {
            SearchResultsAdapter adapter;
            if (this.apps != null && (adapter = (SearchResultsAdapter) getListAdapter()) != null) {
                try {
                    // The total follows the current list size (12 entries after two portions gives
                    // 12), the page is held at 1, and loading is switched off.
                    adapter.setTotalCount(this.apps.size());
                    adapter.setPage(1);
                    adapter.setLoading(false);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    getServiceActivity().showErrorDialog(ex.getLocalizedMessage());
                }
            } else if (this.apps != null) {
                //if adapter is not ready set it
                adapter = new SearchResultsAdapter(getServiceActivity(), this.apps, getMainActivity().getDataProvider(), 1);
                // A fresh adapter starts in the loading state; the next APP_LIST_TABLE change
                // turns it off.
                adapter.setLoading(true);
                setListAdapter(adapter);
            }

            showContentDelayed();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SearchResultsAdapter adapter = (SearchResultsAdapter)getListAdapter();
        if (adapter != null) {
            adapter.onItemClick(l, v, position, id);
        } else super.onListItemClick(l, v, position, id);
    }

    /**
     * Process responses from the server.
     *
     * @param requestParcel the response parcel
     * @return <code>true</code> if the data was handled <code>false</code> otherwise
     */
    @Override
    public boolean onServerReponse(RequestParcel requestParcel) {
        boolean ret = super.onServerReponse(requestParcel);

        // The branches run only when super did not handle the parcel, and they match the exact
        // parcel class.
        if (!ret) {
            if (GetUserAppListParcel.class.equals(requestParcel.getClass())) {
                try {
                    // When the appIDs key is absent, nothing is changed or refreshed.
                    if (requestParcel.getReponseJSON().has("appIDs")) {
                        JSONArray ids = requestParcel.getReponseJSON().getJSONArray("appIDs");
                        // An empty appIDs array leaves the current list as it is and ends the
                        // loading; otherwise the list is emptied before the lookup is sent.
                        if (ids != null && ids.length() > 0) {
                            // Clearing here and adding in the next branch both lock the list
                            // object itself, so the two never interleave on it.
                            synchronized (this.apps){
                                this.apps.clear();
                            }
                            // The APP_LIST_REQUEST tag lets this fragment pick out its own lookup
                            // responses below.
                            GetAppListByIdParcel.sendRequestInPortions(getServiceActivity(), ids, "APP_LIST_REQUEST");
                        } else {
                            onDataSetChanged("APP_LIST_TABLE", null);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetUserAppListParcel", e);
                }
                ret = true;
            } else if (GetAppListByIdParcel.class.equals(requestParcel.getClass())) {
                try {
                    // Each tagged portion is appended and redrawn at once, so the list grows as
                    // portions arrive; untagged lookups are still marked handled.
                    if ("APP_LIST_REQUEST".equals(requestParcel.getUserTag())) {
                        synchronized (this.apps){
                            ((GetAppListByIdParcel)requestParcel).addNewItems(this.apps);
                        }
                        onDataSetChanged("APP_LIST_TABLE", null);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetAppListByIdParcel", e);
                }
                ret = true;
            } else if (GetUserProfileParcel.class.equals(requestParcel.getClass())) {
                try {
                    // Acts only when a tagged profile response arrives while no user id is
                    // pending; it stores that id and requests the apps, and ret keeps whatever
                    // super returned.
                    if (!TextUtils.isEmpty(requestParcel.getUserTag()) && TextUtils.isEmpty(getPendingArguments().getString("USER_ID_ARG"))) {
                        String id = requestParcel.getReponseJSON().getString("id");
                        getPendingArguments().putString("USER_ID_ARG", id);
                        requestApps();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetUserProfileParcel", e);
                }
            }
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            // Request code 456 only redraws from the current apps and ignores resultCode and data;
            // every other code goes to super.
            case 456:
                onDataSetChanged("APP_LIST_TABLE", null);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
