/*
 * Adapter that lists selected tags first, then available tags, as TextView rows, with an optional
 * trailing "MORE" row. Positions below selectedTags.size() address selected tags, and later
 * positions are shifted down by that count into tags. Selected and available rows get different
 * backgrounds and text colors, and the MORE row gets its own color.
 */
package com.peltenor.appcurl.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;

import java.util.ArrayList;

public class TagListAdapter extends BaseAdapter {
    private static final String logTag = TagListAdapter.class.getSimpleName();

    private BaseSlidingActivity activity;
    private ArrayList tags;
    private ArrayList selectedTags;

    public TagListAdapter(BaseSlidingActivity activity, ArrayList tags, ArrayList selectedTags) {
        this.activity = activity;
        this.tags = tags;
        this.selectedTags = selectedTags;
    }

    @Override
    public int getCount() {
        // Selected tags are counted even when tags is null.
        int count = selectedTags == null ? 0 : selectedTags.size();
        if (tags != null) {
            // One extra "MORE" row is added when the tag count is a multiple of 100, including 0,
            // and nothing is selected, a null list included. For example, 200 tags give 201 rows.
            count += tags.size() + (tags.size() % 100 == 0 && (selectedTags == null || selectedTags.size() <= 0) ? 1 : 0);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        try {
            // With 2 selected tags, position 1 returns selectedTags.get(1) and position 3 returns
            // tags.get(1). The MORE row position yields null, and any exception also leaves null.
            int count = selectedTags != null ? selectedTags.size() : 0;
            item = selectedTags != null && position < selectedTags.size() ? selectedTags.get(position) :
                    (tags != null && position - count < tags.size() ? tags.get(position - count) : null);
        } catch (Exception e) {}
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The tag_list_item root is cast to TextView throughout, so the layout's root must be
            // a TextView; a failed cast is caught and logged below.
            view = LayoutInflater.from(activity).inflate(R.layout.tag_list_item, null);
        }
        try {
            // Rows past the selected and available tags are the extra "MORE" row.
            if (position < (selectedTags == null ? 0 : selectedTags.size()) + (tags == null ? 0 : tags.size())) {
                // Tags are cast to String, so both lists must hold strings.
                String item = (String) getItem(position);
                ((TextView) view).setText(item);
                if (selectedTags != null && position < selectedTags.size()) {
                    ((TextView) view).setBackgroundResource(R.drawable.btn_tag_sel_bg);
                    ((TextView) view).setTextColor(activity.getResources().getColor(R.color.list_item_text));
                } else {
                    ((TextView) view).setBackgroundResource(R.drawable.btn_tag_norm_bg);
                    ((TextView) view).setTextColor(activity.getResources().getColor(R.color.button_text));
                }
            } else {
                ((TextView) view).setText("MORE");
                ((TextView) view).setBackgroundResource(R.drawable.btn_tag_norm_bg);
                ((TextView) view).setTextColor(activity.getResources().getColor(R.color.basic_blue));
            }
        } catch (Exception e) {
            // Errors are only logged, and the row is returned with whatever text and style it had
            // reached.
            Log.d(logTag, "getView", e);
        }
        return view;
    }
}
