/*
 * Binds SideMenuItem entries to rows built from the sliding_menu_item layout. ArrayAdapter creates
 * or recycles each row, and then the row's text1 gets the item's title string and its icon view
 * gets the item's drawable.
 */
package com.peltenor.appcurl.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenor.appcurl.R;

import java.util.List;

/**
 * List adapter for the sliding menu; each row shows a SideMenuItem's title and icon.
 */
public class MenuAdapter extends ArrayAdapter<SideMenuItem> {

    public MenuAdapter(Context context, List<SideMenuItem> items) {
        super(context, R.layout.sliding_menu_item, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The base call reuses convertView or inflates the layout, and it fills text1 from the
        // item's toString. The next lines overwrite that text.
        View view = super.getView(position, convertView, parent);
        
        SideMenuItem menuItem = getItem(position);

        ((TextView) view.findViewById(android.R.id.text1)).setText(getContext().getString(menuItem.titleResId));
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(menuItem.iconResId);

        return view;
    }
}
