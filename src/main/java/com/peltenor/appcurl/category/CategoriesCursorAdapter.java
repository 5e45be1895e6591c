/*
 * Binds each category row from the cursor to a list item. Column 0 is the category id, 2 the name,
 * 3 the total app count and 4 the count under the current filters. The adapter reads the owning
 * fragment's filter controller to choose which count to show, and it routes icon clicks back to
 * that fragment, which owns the cursor.
 */
package com.peltenor.appcurl.category;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment.data.AppData;

final class CategoriesCursorAdapter extends CursorAdapter  {
    final CategoriesFragment fragment;

    /**
     * autoRequery is false, so the list changes only when the fragment swaps in a new cursor.
     */
    public CategoriesCursorAdapter(CategoriesFragment fragment, Context context, Cursor c) {
        super(context, c, false);
        this.fragment=fragment;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        try {
            // The id keys the icon table and is stored on the icon, so the fragment's click
            // handler can tell which category was tapped.
            Integer id = cursor.getInt(0);
            ImageView imageView1 = (ImageView) convertView.findViewById(R.id.image1);
            // A value of zero or less means the category has no icon; INVISIBLE keeps the row's
            // layout space so names stay aligned.
            if (AppData.categoryIcons.get(id)>0) {
                imageView1.setImageResource(AppData.categoryIcons.get(id));
                imageView1.setVisibility(View.VISIBLE);
            }
            else {
                imageView1.setVisibility(View.INVISIBLE);
            }
            imageView1.setTag(R.id.category_id, id);
            imageView1.setOnClickListener(fragment);

            TextView textName = (TextView) convertView.findViewById(R.id.text1);
            textName.setText(cursor.getString(2));
            TextView textAppCount = (TextView) convertView.findViewById(R.id.textAppCount);
            int appCount = cursor.getInt(3);
            // with non-default filters the filtered count is shown instead of the total
            if (fragment.filterController!=null && !fragment.filterController.isDefault()) {
                textAppCount.setText(Integer.toString(cursor.getInt(4)));
                textAppCount.setTextColor(fragment.getResources().getColor(R.color.basic_blue));
            }
            else {
                textAppCount.setText(Integer.toString(appCount));
                textAppCount.setTextColor(fragment.getResources().getColor(R.color.light_text));
            }
        } catch (Exception e) {
            // Any failure while binding is only logged, and the recycled row keeps whatever it
            // showed before.
            Log.d(CategoriesFragment.TAG, "CategoriesListAdapter:bindView", e);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without a parent; the ListView attaches it itself.
        return LayoutInflater.from(context).inflate(R.layout.category_list_item, null);
    }



}
