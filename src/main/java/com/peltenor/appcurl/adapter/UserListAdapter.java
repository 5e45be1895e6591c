/*
 * Concrete paged adapter for user records. It inflates user_list_item rows and binds name,
 * location, motto and avatar from each JSONObject. It fetches a batch of ids by sending a
 * GetUserProfilesParcel through the activity's sendRequestToServer.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.parcel.user.GetUserProfilesParcel;
import com.peltenor.service.prefs.FadeInImageListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class UserListAdapter extends PagedJsonAdapter {
    private static final String tag = UserListAdapter.class.getSimpleName();

    protected final FadeInImageListener imageLoadingListener = new FadeInImageListener();
    /**
     * Avatars are stretched to fill the view, and the default avatar shows while loading, for an
     * empty URI and on failure.
     */
    protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
            .showStubImage(R.drawable.avatar_default)
            .showImageForEmptyUri(R.drawable.avatar_default)
            .showImageOnFail(R.drawable.avatar_default)
            .build();

    public UserListAdapter(BaseSlidingActivity activity, ArrayList items) {
        super(activity, items);
    }

    @Override
    protected View createItemView() {
        return LayoutInflater.from(activity).inflate(R.layout.user_list_item, null);
    }

    @Override
    protected View fillViewByData(int position, View view, JSONObject data) {
        UserListViewHolder holder = null;
        // A holder is stored in the row's tag on first binding and reused when the row is
        // recycled, so the four child views are looked up once per row.
        if (view.getTag() == null) {
            holder = new UserListViewHolder(this);
            holder.nameView = (TextView) view.findViewById(R.id.text1);
            holder.locationView = (TextView) view.findViewById(R.id.textLocation);
            holder.mottoView = (TextView) view.findViewById(R.id.textSubheader);
            holder.avatarView = (ImageView) view.findViewById(R.id.image1);
            view.setTag(holder);
        } else {
            holder = (UserListViewHolder) view.getTag();
        }
        try {
            // The name falls back from a non-empty fullname to username, then to null, which
            // leaves the text empty.
            holder.nameView.setText(data.has("fullname") && !TextUtils.isEmpty(data.getString("fullname")) ? data.getString("fullname") :
                    (data.has("username") ? data.getString("username") : null));
            holder.locationView.setText(data.has("location") ? data.getString("location") : null);
            holder.mottoView.setText(data.has("motto") ? data.getString("motto") : null);
            holder.avatarView.setVisibility(View.VISIBLE);
            // avatar_large is preferred over avatar. With neither, the default image is set
            // explicitly so a recycled row does not keep the previous user's picture.
            if (data.has("avatar_large")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(data.getString("avatar_large"), holder.avatarView, displayOptions, imageLoadingListener);
            } else if (data.has("avatar")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(data.getString("avatar"), holder.avatarView, displayOptions, imageLoadingListener);
            } else {
                holder.avatarView.setImageResource(R.drawable.avatar_default);
            }
        } catch (Exception e) {
            // A JSON read error is logged; fields bound before it keep their new values and later
            // ones keep their old values.
            Log.d(tag, "fillViewByData", e);
        }
        return view;
    }

    @Override
    protected void requestUsers(JSONArray users) {
        // Sends the batch of ids chosen by setIdList or onItemClick, together with the application
        // name.
        GetUserProfilesParcel parcel = new GetUserProfilesParcel(activity.getPeltenorApplicationName(), users);
        activity.sendRequestToServer(parcel, null);
    }
}
