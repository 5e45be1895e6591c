package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;

import java.util.ArrayList;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class UserGridAdapter extends UserListAdapter {
    private static final String tag = UserGridAdapter.class.getSimpleName();

    public UserGridAdapter(BaseSlidingActivity activity, ArrayList items) {
        super(activity, items);
    }

    @Override
    protected View createItemView() {
        return LayoutInflater.from(activity).inflate(R.layout.icon_grid_item, null);
    }

    @Override
    protected View fillViewByData(int position, View view, JSONObject data) {
        UserGridViewHolder holder = null;
        // The holder is created on a cell's first binding and stored in its tag, so later bindings
        // skip the findViewById calls.
        if (view.getTag() == null) {
            holder = new UserGridViewHolder(this);
            holder.nameView = (TextView) view.findViewById(R.id.text1);
            holder.avatarView = (ImageView) view.findViewById(R.id.image1);
            view.setTag(holder);
        } else {
            holder = (UserGridViewHolder) view.getTag();
        }
        try {
            // avatar_large is preferred over avatar. With neither key, the default drawable is
            // set.
            if (data.has("avatar_large")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(data.getString("avatar_large"), holder.avatarView, displayOptions, imageLoadingListener);
            } else if (data.has("avatar")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(data.getString("avatar"), holder.avatarView, displayOptions, imageLoadingListener);
            } else {
                holder.avatarView.setImageResource(R.drawable.avatar_default);
            }
            // fullname is used when it is non-empty, otherwise username. With neither, the name
            // text is cleared.
            holder.nameView.setText(data.has("fullname") && !TextUtils.isEmpty(data.getString("fullname")) ? data.getString("fullname") :
                    (data.has("username") ? data.getString("username") : null));
        } catch (Exception e) {
            Log.d(tag, "fillViewByData", e);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createItemView();
        }
        try {
            // Grid cells use layout1 as the placeholder past the loaded items, and no status text
            // is set.
            ViewGroup layout1 = (ViewGroup) view.findViewById(R.id.layout1);
            ViewGroup layout2 = (ViewGroup) view.findViewById(R.id.layout2);
            if (position < items.size()) {
                layout1.setVisibility(View.GONE);
                layout2.setVisibility(View.VISIBLE);
                fillViewByData(position, view, (JSONObject) items.get(position));
            } else {
                layout1.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(tag, "getView", e);
        }
        return view;
    }
}
