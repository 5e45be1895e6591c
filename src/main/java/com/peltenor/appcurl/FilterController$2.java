package com.peltenor.appcurl;

import android.view.View;

class FilterController$2
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterController$2(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Toggles the rating filter: if present it is removed, and if absent it is set to 5.
        if(controller.filters.containsKey("rating"))
        {
            controller.filters.remove("rating");
        } else
        {
            controller.filters.putDouble("rating", 5D);
        }
        controller.updateRatingButtons();
    }
}
