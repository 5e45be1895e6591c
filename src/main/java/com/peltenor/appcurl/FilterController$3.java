package com.peltenor.appcurl;

import android.widget.RatingBar;

class FilterController$3
    implements android.widget.RatingBar.OnRatingBarChangeListener
{
    final FilterController controller;

    FilterController$3(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onRatingChanged(RatingBar ratingbar, float f, boolean flag)
    {
        // The flag is true only for user changes. Programmatic updates keep the stored rating but
        // still refresh the buttons.
        if(flag)
        {
            controller.filters.putDouble("rating", f);
        }
        controller.updateRatingButtons();
    }
}
