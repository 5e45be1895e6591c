package com.peltenor.appcurl;

import android.widget.ScrollView;
import android.widget.SlidingDrawer;

class FilterController$7
    implements SlidingDrawer.OnDrawerOpenListener
{
    final FilterController controller;

    FilterController$7(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onDrawerOpened()
    {
        // Every opening scrolls the drawer contents back to the top. A missing scrollMain is
        // ignored.
        ScrollView scrollview = (ScrollView)controller.root.findViewById(R.id.scrollMain);
        if(scrollview != null)
        {
            scrollview.scrollTo(0, 0);
        }
    }
}
