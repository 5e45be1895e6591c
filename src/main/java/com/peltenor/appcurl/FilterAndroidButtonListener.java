package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.DevicePlatform;

class FilterAndroidButtonListener
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterAndroidButtonListener(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Same call as the iOS button; only the platform passed differs.
        controller.togglePlatform(DevicePlatform.Android);
    }
}
