package com.peltenor.appcurl;

import android.widget.SlidingDrawer;

class FilterController$1
    implements SlidingDrawer.OnDrawerCloseListener
{
    final FilterController controller;

    FilterController$1(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onDrawerClosed()
    {
        // Filter changes are reported only once the drawer has finished closing.
        controller.notifyListener();
    }
}
