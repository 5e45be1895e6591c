package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.DevicePlatform;

class FilterIosButtonListener
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterIosButtonListener(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Same call as the Android button; only the platform passed differs.
        controller.togglePlatform(DevicePlatform.iOS);
    }
}
