/*
 * Shows either the users one user follows or that user's followers, chosen by LIST_TYPE_ARG.
 * requestList asks for the matching id list. Its response stores the ids in followIds, empties
 * users and gives both to a UserListAdapter. Profile responses are then filtered against followIds
 * and appended to users, and each one refreshes the adapter through ITEMS_TABLE. The user id comes
 * from the host UserInfoActivity's profile at bind time or, failing that, from a later tagged
 * profile response.
 */
package com.peltenor.appcurl.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.appcurl.adapter.UserListAdapter;
import com.peltenor.appcurl.fragment2.LoadingScreenFragment;
import com.peltenor.appcurl.parcel.user.GetUserFollowersListParcel;
import com.peltenor.appcurl.parcel.user.GetUserFollowingListParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfilesParcel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.prefs.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to show user's relation
 */
public class UserRelationFragment extends LoadingScreenFragment{
    private static final String TAG = UserRelationFragment.class.getSimpleName();
    /**
     * Ids in the current relation list. Each matching list response replaces it, incoming profiles
     * are filtered against it, and it is null until the first list arrives.
     */
    public  JSONArray followIds = null;
    /**
     * Profiles shown by the adapter, shared by reference; cleared when a new id list arrives and
     * kept free of duplicate ids.
     */
    private ArrayList users = new ArrayList();

    /**
     * The type is later read from the original arguments, while the user id is read from the
     * pending ones, which onBoundToService and profile responses may overwrite.
     */
    public static Bundle createArguments(String userId, int type) {
        Bundle args = new Bundle();
        args.putString("USER_ID_ARG", userId);
        args.putInt("LIST_TYPE_ARG", type);
        return args;
    }

    public static UserRelationFragment newInstance(String userId, int type) {
        UserRelationFragment fragment = new UserRelationFragment();
        fragment.setArguments(createArguments(userId, type));
        return fragment;
    }

    /**
     * Unchecked cast; the host activity must be a UserInfoActivity.
     */
    private UserInfoActivity getUserActivity(){
        return (UserInfoActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void bindArguments(Bundle args, boolean force) {
        super.bindArguments(args, force);
    }

    /**
     * Shows loading and sends one of two list requests; a type other than 0 or 1 sends nothing,
     * and an empty or null id skips everything.
     */
    private void requestList(){
        String userId = getPendingArguments().getString("USER_ID_ARG");
        if (!TextUtils.isEmpty(userId)) {
            showLoading();
            // 0 - following, 1 - followers
            switch (getArguments().getInt("LIST_TYPE_ARG")) {
                case 0: {
                    getServiceActivity().sendRequestToServer(new GetUserFollowingListParcel(getApplicationName(), userId), null);
                    break;
                }
                case 1: {
                    getServiceActivity().sendRequestToServer(new GetUserFollowersListParcel(getApplicationName(), userId), null);
                    break;
                }
            }
        }
    }

    @Override
    public void onBoundToService() {
        super.onBoundToService();
        try {
            // Any failure reading the profile keeps the pending id, and requestList runs
            // regardless.
            JSONObject userProfile = ((UserInfoActivity)getServiceActivity()).userProfile;
            if (userProfile != null)
                getPendingArguments().putString("USER_ID_ARG", userProfile.getString("id"));
        } catch (Exception e) {
            //Nothing wrong
        }
        requestList();
    }

    @Override
    public void onStop() {
        // While the adapter is detached, ITEMS_TABLE changes do nothing; the next id-list response
        // builds a new adapter.
        setListAdapter(null);
        super.onStop();
    }

    @Override
    public void onDataSetChanged(String tableName, String scope) {
        super.onDataSetChanged(tableName, scope);
        UserListAdapter adapter = (UserListAdapter)getListAdapter();
        // Only an ITEMS_TABLE change with an adapter present redraws, and this is the only place
        // this class shows the content.
        if ("ITEMS_TABLE".equals(tableName) && this.users != null && adapter != null) {
            try {
                adapter.notifyDataSetChanged();
                showContentDelayed();
            } catch (Exception ex) {
                getServiceActivity().showErrorDialog(ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        UserListAdapter adapter = (UserListAdapter)getListAdapter();
        if (adapter != null) {
            adapter.onItemClick(l, v, position, id);
        } else super.onListItemClick(l, v, position, id);
    }

    /**
     * Process responses from the server.
     *
     * @param req the response parcel
     * @return <code>true</code> if the data was handled <code>false</code> otherwise
     */
    @Override
    public boolean onServerReponse(RequestParcel req) {
        boolean ret = super.onServerReponse(req);

        if (!ret) {
            // A list response is taken only when its class matches LIST_TYPE_ARG, so a followers
            // list reaching a following fragment falls through unhandled.
            if ((GetUserFollowersListParcel.class.equals(req.getClass()) && 1 == getArguments().getInt("LIST_TYPE_ARG"))
                    || (GetUserFollowingListParcel.class.equals(req.getClass()) && getArguments().getInt("LIST_TYPE_ARG") == 0)) {
                try {
                    if (req.getReponseJSON().has("result")) {
                        this.followIds = req.getReponseJSON().getJSONArray("result");
                        UserListAdapter adapter = (UserListAdapter) getListAdapter();
                        // users is emptied before the new ids are attached, so profiles from a
                        // previous list don't remain.
                        this.users.clear();
                        // The first list response creates the adapter; later ones only swap its id
                        // list.
                        if (adapter == null) {
                            adapter = new UserListAdapter(getUserActivity(), this.users);
                            adapter.setIdList(this.followIds);
                            setListAdapter(adapter);
                        } else {
                            adapter.setIdList(this.followIds);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetUserFollowersListParcel", e);
                }
                ret = true;

            } else if (GetUserProfilesParcel.class.equals(req.getClass())) {
                try {
                    if (req.getReponseJSON().has("result")) {
                        JSONArray infos = req.getReponseJSON().getJSONArray("result");
                        // This holds the number of profiles in the response, not the number added;
                        // the scope it becomes is only forwarded to super.
                        int prevCount = infos.length();
                        ArrayList<String> requests = new ArrayList<String>();

                        for (int i = 0; i < infos.length(); i++) {
                            JSONObject userInfo = infos.getJSONObject(i);

                            // A profile is kept only if it has an id, that id is in followIds, and
                            // no entry in users has it yet. For example, followIds [a, b] with
                            // result [a, c, a] adds a once and drops c.
                            if (userInfo.has("id")
                                    && AppUtils.jsonArrayContains(this.followIds, userInfo.getString("id"))
                                    && !AppUtils.containsJsonValue(this.users, "id"
                                            , userInfo.getString("id"))) {

                                this.users.add(userInfo);

                                if(userInfo.has("avatar_large"))
                                    requests.add(userInfo.getString("avatar_large"));
                            }
                        }

                        // Redraws after each profile response, even one that added nothing.
                        onDataSetChanged("ITEMS_TABLE", Integer.toString(prevCount));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetCategoriesCountParcel", e);
                }
                ret = true;
            } else if (GetUserProfileParcel.class.equals(req.getClass())) {
                try {
                    // Acts only when a tagged profile response arrives while no user id is
                    // pending: it stores the id and requests the list, and ret keeps whatever
                    // super returned.
                    if (!TextUtils.isEmpty(req.getUserTag()) && TextUtils.isEmpty(getPendingArguments().getString("USER_ID_ARG"))) {
                        String id = req.getReponseJSON().getString("id");
                        getPendingArguments().putString("USER_ID_ARG", id);
                        requestList();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetUserProfileParcel", e);
                }
            }
        }

        return ret;
    }
}
