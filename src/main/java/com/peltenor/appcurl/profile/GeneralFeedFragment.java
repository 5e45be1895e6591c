/*
 * Shows one user's general feed as a list and fills in app details for the feed entries. The user
 * id comes from the host UserInfoActivity's loaded profile when the service is bound, or else from
 * a later tagged profile response. requestFeed then asks for the feed from its start. Each feed
 * response is appended to items, and any app ids those entries reference that are not yet in
 * appCache are looked up in portions; each lookup response fills appCache. Both items and appCache
 * are handed to the FeedListAdapter by reference, so onDataSetChanged only has to pass on the
 * cursor and hasMore and notify the adapter.
 */
package com.peltenor.appcurl.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.appcurl.adapter.ClickTarget;
import com.peltenor.appcurl.adapter.FeedListAdapter;
import com.peltenor.appcurl.adapter.FeedScope;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.app.GetAppGeneralFeedsParcel;
import com.peltenor.appcurl.parcel.app.GetAppListByIdParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to show user's general feed
 */
public class GeneralFeedFragment extends LoadingScreenFragment {
    private static final String TAG = GeneralFeedFragment.class.getSimpleName();
    /**
     * Icon size in pixels from the app_list_icon_size dimension, truncated to an int; it is set
     * only once the view has been created.
     */
    public int iconSize;
    /**
     * Feed entries as JSONObjects, shared with the adapter; requestFeed empties it and each feed
     * response appends to it.
     */
    public ArrayList items= new  ArrayList();
    /**
     * Maps an app id to its app info JSON and is shared with the adapter; this class only adds
     * entries and never removes them.
     */
    public Map appCache = new HashMap();

    /**
     * Stores the user id under USER_ID_ARG; a null or empty id makes requestFeed send nothing
     * until an id arrives from the activity or a profile response.
     */
    public static Bundle createArguments(String userId) {
        Bundle args = new Bundle();
        args.putString("USER_ID_ARG", userId);
        return args;
    }

    public static GeneralFeedFragment newInstance(String userId) {
        GeneralFeedFragment fragment = new GeneralFeedFragment();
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
     * Restarts the feed from the beginning for the pending user id; with a null or empty id
     * nothing is shown or sent.
     */
    private void requestFeed(){
        try {
            String userId = getPendingArguments().getString("USER_ID_ARG");
            if (!TextUtils.isEmpty(userId)) {
                showLoading();
                items.clear();//clean list to load from the beginning
                // The 20 passed here matches the full-page threshold that onServerReponse uses to
                // set hasMore.
                GetAppGeneralFeedsParcel req = new GetAppGeneralFeedsParcel(getServiceActivity().getPeltenorApplicationName(), null, 20, 0L, userId);
                getServiceActivity().sendRequestToServer(req, null);
                // Fired before the response so the adapter exists when data arrives; the scope is
                // "0" because items was just cleared, which resets an existing adapter's cursor to
                // 0.
                onDataSetChanged("FEED_LIST_TABLE", Integer.toString(items.size()));
            }
        } catch (Exception e) {
            Log.d(TAG, "onBoundToService", e);
        }
    }

    @Override
    public void onBoundToService() {
        super.onBoundToService();
        try {
            // Prefers the id from the activity's already loaded profile; if the cast or the id
            // lookup fails, the pending id is left as it was.
            JSONObject userProfile = ((UserInfoActivity)getServiceActivity()).userProfile;
            if (userProfile != null)
                getPendingArguments().putString("USER_ID_ARG", userProfile.getString("id"));
        } catch (Exception e) {
            //Nothing wrong
        }
        // Runs even when the profile lookup failed, so an id passed in the arguments is still
        // used.
        requestFeed();
    }

    @Override
    public void onStop() {
        // With the adapter detached on stop, the next FEED_LIST_TABLE change builds a fresh one
        // over the same items and appCache.
        setListAdapter(null);
        super.onStop();
    }

    @Override
    public void onDataSetChanged(String tableName, String scope) {
        super.onDataSetChanged(tableName, scope);
        // Other table names are only forwarded to super.
        if ("FEED_LIST_TABLE".equals(tableName)) {
            FeedListAdapter adapter;
            if (this.items != null && (adapter = (FeedListAdapter) getListAdapter()) != null) {
                Log.d(TAG, "onDataSetChanged: "+tableName +" - "+scope);
                try {
                    if(scope != null){
                        // The scope has the form "cursor;hasMore": "153;true" sets cursor 153 and
                        // hasMore true, "0" sets only the cursor, and null just redraws. A
                        // non-numeric first part throws, and an error dialog is shown instead of a
                        // redraw.
                        String[] params = scope.split(";");
                        if(params.length > 0){
                            adapter.setCursor(Long.parseLong(params[0]));
                        }
                        if(params.length > 1){
                            adapter.setHasMore(Boolean.parseBoolean(params[1]));
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    getServiceActivity().showErrorDialog(ex.getLocalizedMessage());
                }
            } else if (this.items != null) {
                //if adapter is not ready set it
                adapter = new FeedListAdapter((AppBaseActivity)getActivity(), this.items, this.appCache, null, ((UserInfoActivity)getActivity()).getProfileUserId(), ClickTarget.UserDetails, FeedScope.General);
                setListAdapter(adapter);
            }

            // Runs in both branches, so content is shown as soon as the adapter exists.
            showContentDelayed();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FeedListAdapter adapter = (FeedListAdapter)getListAdapter();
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

        // The branches below run only when the base class did not already handle the parcel; the
        // class checks are exact, so subclasses of these parcels fall through.
        if (!ret) {
            if (GetAppGeneralFeedsParcel.class.equals(requestParcel.getClass())) {
                try {
                    // prevCount and newCount together count only the entries this response
                    // appended. If 20 or more were appended, hasMore becomes true: 20 gives
                    // "cursor;true", 7 gives "cursor;false".
                    int prevCount = this.items.size();
                    ((GetAppGeneralFeedsParcel) requestParcel).setSortField("id");
                    long cursor = ((GetAppGeneralFeedsParcel) requestParcel).addItemsGetLastValue(this.items);
                    int newCount = this.items.size() - prevCount;
                    JSONArray appIds = new JSONArray();
                    // Scans every entry, not just the new ones, and collects app ids that are
                    // non-empty, not cached and not yet collected; for example, ids A, B, A with A
                    // cached yield [B].
                    for (JSONObject feedItem: (ArrayList<JSONObject>) this.items){
                        if(feedItem.has("appId")){
                            String appId = feedItem.getString("appId");
                            if(!TextUtils.isEmpty(appId) && !appCache.containsKey(appId)){
                                boolean found = false;
                                for(int i = 0; i < appIds.length(); i++){
                                    if(appId.equals(appIds.getString(i))){
                                        found = true;
                                        break;
                                    }
                                }
                                if(!found){
                                    appIds.put(appId);
                                }
                            }
                        }
                    }
                    if(appIds.length() > 0){
                        // The APP_CACHE_REQUEST tag is what lets the lookup responses be
                        // recognised in the branch below.
                        GetAppListByIdParcel.sendRequestInPortions(getServiceActivity(), appIds, "APP_CACHE_REQUEST");
                    }
                    onDataSetChanged("FEED_LIST_TABLE", Long.toString(cursor)+";"+Boolean.toString(newCount >= 20));
                } catch (Exception e) {
                    // After a failure, the response is still marked handled but the list is not
                    // refreshed.
                    Log.d(TAG, "onServerReponse:GetAppGeneralFeedsParcel", e);
                }
                ret = true;
            } else if (GetAppListByIdParcel.class.equals(requestParcel.getClass())) {
                try {
                    // Only lookups tagged by this fragment are used; other GetAppListByIdParcel
                    // responses are marked handled and ignored.
                    if ("APP_CACHE_REQUEST".equals(requestParcel.getUserTag())) {
                        if(requestParcel.getReponseJSON().has("result")){
                            JSONArray arrayInfo = requestParcel.getReponseJSON().getJSONArray("result");
                            boolean hasUpdate = false;
                            for(int i = 0; i < arrayInfo.length(); i++){
                                JSONObject appInfo = arrayInfo.getJSONObject(i);
                                // Entries without an id, or already cached, are skipped, so the
                                // first info received for an app is kept; a portion that adds
                                // nothing triggers no redraw.
                                if(appInfo.has("id") && !appCache.containsKey(appInfo.getString("id"))){
                                    this.appCache.put(appInfo.getString("id"), appInfo);
                                    hasUpdate = true;
                                }
                            }
                            if(hasUpdate) onDataSetChanged("FEED_LIST_TABLE", null);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetAppListByIdParcel", e);
                }
                ret = true;
            } else if (GetUserProfileParcel.class.equals(requestParcel.getClass())) {
                try {
                    // Acts only when a tagged profile response arrives while no user id is
                    // pending: it takes the id from the response and starts the feed. ret is not
                    // set here, so the result is whatever super returned.
                    if (!TextUtils.isEmpty(requestParcel.getUserTag()) && TextUtils.isEmpty(getPendingArguments().getString("USER_ID_ARG"))) {
                        String id = requestParcel.getReponseJSON().getString("id");
                        getPendingArguments().putString("USER_ID_ARG", id);
                        requestFeed();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetUserProfileParcel", e);
                }
            }
        }

        return ret;
    }
}
