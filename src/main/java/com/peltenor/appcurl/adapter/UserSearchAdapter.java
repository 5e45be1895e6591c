/*
 * Adapter for paged user search results. Each JSONObject in users becomes a row with avatar, name,
 * app count, device platform icons and description, and a status row follows while fewer than
 * totalCount users are loaded. totalCount, pageNumber and the loading flag are set from outside
 * through setters. Until totalCount is above zero, getCount reports only the status row. Tapping a
 * user row opens UserInfoActivity for its "id", and tapping the status row increments pageNumber
 * and sends a SearchUsersParcel for a page of 20.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.appcurl.parcel.user.SearchUsersParcel;
import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.FadeInImageListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class UserSearchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private static final String logTag = UserSearchAdapter.class.getSimpleName();

    final FadeInImageListener imageLoadingListener = new FadeInImageListener();
    final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
            .showStubImage(R.drawable.avatar_default)
            .showImageForEmptyUri(R.drawable.avatar_default)
            .showImageOnFail(R.drawable.avatar_default)
            .build();

    private PeltenorBaseActivity activity;
    private ArrayList users;
    /**
     * Last page requested; onItemClick increments it before each next-page request.
     */
    private int pageNumber;
    /**
     * Starts at 0 and changes only through setTotalCount; while it is 0, getCount reports just the
     * status row.
     */
    private int totalCount;
    /**
     * Read only by getView, to choose the status text when totalCount is 0.
     */
    private boolean loading;

    public UserSearchAdapter(PeltenorBaseActivity activity, ArrayList users, int pageNumber) {
        this.activity = activity;
        this.users = users;
        this.pageNumber = pageNumber;
    }

    @Override
    public int getCount() {
        // users must not be null. A totalCount of 0 gives 1 row even if users has entries; 20 of
        // 45 loaded gives 21 rows, and 45 of 45 gives 45.
        return totalCount > 0 ? (users.size() < totalCount ? users.size() + 1 : users.size()) : 1;
    }

    @Override
    public Object getItem(int position) {
        return position < users.size() ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        UserSearchViewHolder holder = null;
        // A holder is built only when a row is inflated and saved as its tag; recycled rows reuse
        // it.
        if (itemView == null) {
            itemView = LayoutInflater.from(activity).inflate(R.layout.user_search_list_item, null);
            holder = new UserSearchViewHolder(this);
            holder.avatarView = (ImageView) itemView.findViewById(R.id.image1);
            holder.nameView = (TextView) itemView.findViewById(R.id.textFullname);
            holder.appCountView = (TextView) itemView.findViewById(R.id.textAppCount);
            holder.devicesLayout = (ViewGroup) itemView.findViewById(R.id.layoutDevices);
            holder.descriptionView = (TextView) itemView.findViewById(R.id.textDescription);
            itemView.setTag(holder);
        } else {
            holder = (UserSearchViewHolder) itemView.getTag();
        }
        try {
            ViewGroup layout2 = (ViewGroup) itemView.findViewById(R.id.layout2);
            TextView moreItemsView = (TextView) itemView.findViewById(R.id.textMoreItems);
            if (position < users.size()) {
                layout2.setVisibility(View.VISIBLE);
                moreItemsView.setVisibility(View.GONE);
                JSONObject user = (JSONObject) users.get(position);

                holder.avatarView.setVisibility(View.VISIBLE);
                // Here avatar is preferred over avatar_large, the reverse of UserListAdapter's
                // order.
                if (user.has("avatar")) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getString("avatar"), holder.avatarView, displayOptions, imageLoadingListener);
                } else if (user.has("avatar_large")) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getString("avatar_large"), holder.avatarView, displayOptions, imageLoadingListener);
                }
                // fullname is parsed as HTML, while the username fallback is shown as plain text.
                holder.nameView.setText(user.has("fullname") && !TextUtils.isEmpty(user.getString("fullname")) ? Html.fromHtml(user.getString("fullname")) :
                        (user.has("username") ? user.getString("username") : null));
                holder.appCountView.setText(user.has("totalApps") ? Integer.toString(user.getInt("totalApps")) : "0");
                // Icons are rebuilt on each binding. Clearing first keeps a recycled row from
                // accumulating icons or showing the previous user's.
                holder.devicesLayout.removeAllViews();
                if (user.has("hasDevicesWithTypes")) {
                    JSONArray devices = user.getJSONArray("hasDevicesWithTypes");
                    for (int i = 0; i < devices.length(); i++) {
                        // Each entry is an int converted through DevicePlatform.fromOrdinal to a
                        // platform whose icon resource is shown.
                        DevicePlatform platform = DevicePlatform.fromOrdinal(devices.getInt(i));
                        // add image view to parent layout
                        ImageView imageView = new ImageView(activity);
                        imageView.setId(R.id.platform_image);
                        imageView.setImageResource(platform.getIconRes());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // These margins are in pixels, 3 on each side.
                        lp.setMargins(3, 0, 3, 0);
                        imageView.setLayoutParams(lp);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Inserting at index 0 puts each new icon first, so icons appear in
                        // reverse of array order: [0, 2] shows platform 2's icon before platform
                        // 0's.
                        holder.devicesLayout.addView(imageView, 0);
                    }
                }
                // about_me is rendered as HTML; when it is missing or empty, the description is
                // cleared.
                holder.descriptionView.setText(user.has("about_me") && !TextUtils.isEmpty(user.getString("about_me")) ?
                        Html.fromHtml(user.getString("about_me")) : null);
            } else {
                layout2.setVisibility(View.GONE);
                moreItemsView.setVisibility(View.VISIBLE);
                if (totalCount > 0) {
                    // With totalCount 45 and 20 users loaded, 25 remain, so the row offers 20 of
                    // 25; at 30 loaded, 15 remain and the tail text shows 15.
                    if (totalCount - users.size() > 20) {
                        // more than 1 page
                        moreItemsView.setText(String.format(activity.getString(R.string.text_get_more_items), 20, totalCount - users.size()));
                    } else {
                        // last page
                        moreItemsView.setText(String.format(activity.getString(R.string.text_get_more_items_tail), totalCount - users.size()));
                    }
                } else {
                    // With no total yet, the row shows the loading text while isLoading is true
                    // and the not-found text otherwise.
                    moreItemsView.setText(isLoading() ? R.string.loading_please_wait : R.string.now_apps_found);
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the partly bound row is still returned.
            Log.d(logTag, "getView", e);
        }
        return itemView;
    }

    /**
     * getCount and the status row text depend on this value; setting it does not refresh the list.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position < users.size()) {
            try {
                Intent intent = new Intent(activity, UserInfoActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // A user without an "id" throws JSONException, which is logged, and nothing opens.
                intent.putExtra(UserInfoActivity.USER_ID, ((JSONObject) users.get(position)).getString("id"));
                // ActivityOptions and startActivity with an options Bundle exist only from Jelly
                // Bean, so older versions start the activity without the scale-up animation from
                // the tapped row's bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Bundle b = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                    activity.startActivity(intent, b);
                } else {
                    activity.startActivity(intent);
                }
            } catch (JSONException e) {
                Log.d(logTag, "onItemClick", e);
            }
        } else if (totalCount > 0) {
            Bundle qryArgs = new Bundle();
            SearchUsersParcel parcel = new SearchUsersParcel(activity.getPeltenorApplicationName(), qryArgs, null, ++pageNumber, 20);
            activity.sendRequestToServer(parcel, null);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
