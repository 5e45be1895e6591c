package com.peltenor.appcurl;

import android.view.View;

class FilterController$4
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterController$4(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Acts only while the rating bar exists and is disabled. Enabling it starts the filter at
        // 5.
        if(controller.ratingBar != null && !controller.ratingBar.isEnabled())
        {
            controller.ratingBar.setEnabled(true);
            controller.filters.putDouble("rating", 5D);
            controller.updateRatingButtons();
        }
    }
}
