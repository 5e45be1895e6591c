package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.DevicePlatform;

class FilterController$9
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterController$9(FilterController filtercontroller)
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
