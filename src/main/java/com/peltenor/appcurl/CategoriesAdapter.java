/*
 * Binds category rows to a checkable list and, on a tap, flips that row's category id in the
 * controller's shared selectedCategories map, then asks the controller to repaint its select-all
 * and select-none buttons. A row shows its check image only while its id, read from cursor column
 * 0, is a key in that map.
 */
package com.peltenor.appcurl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class CategoriesAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

    final FilterController controller;

    public CategoriesAdapter(FilterController controller, Context context, Cursor c) {
        // Passing false turns off automatic requery. FilterController swaps cursors itself through
        // changeCursor.
        super(context, c, false);
        this.controller = controller;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            // Column 2 holds the label text.
            text1.setText(cursor.getString(2));

            ImageView image1 = (ImageView) view.findViewById(R.id.image1);
            // indexOfKey returns a negative number for an id that is not selected, and that hides
            // the check mark.
            int index = controller.selectedCategories.indexOfKey(cursor.getInt(0));
            image1.setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            Log.d(FilterController.TAG, "CategoriesListAdapter:bindView", e);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.checked_list_item, null);
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long id) {
        Cursor cur = (Cursor) adapter.getItemAtPosition(position);
        if (cur != null) {
            // The adapter is built on controller.cursor and later switched to it.
            // getItemAtPosition has moved that same cursor to the clicked row, so this reads the
            // row's id.
            int cat_id = controller.cursor.getInt(0);
            int index = controller.selectedCategories.indexOfKey(cat_id);
            if (index >= 0) {
                controller.selectedCategories.delete(cat_id);
            } else {
                controller.selectedCategories.put(cat_id, true);
            }
            // Rebinding makes every row read the map again, so its check image follows the toggle.
            notifyDataSetChanged();
            controller.updateSelectButtons();
        }
    }
}
