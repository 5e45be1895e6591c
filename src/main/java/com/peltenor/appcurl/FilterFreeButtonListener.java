package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.AppUtils;

import java.util.Map;

class FilterFreeButtonListener implements View.OnClickListener {
    final FilterController controller;

    FilterFreeButtonListener(FilterController filtercontroller) {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Toggles "free" in the comma-separated price filter. Emptying it puts "paid" back, so
        // "free" alone becomes "paid" and the filter is never empty.
        Map map = AppUtils.splitToMap(controller.filters.getString("price"), ",");
        if(map.containsKey("free"))
        {
            map.remove("free");
        } else
        {
            map.put("free", "free");
        }
        if(map.isEmpty())
        {
            map.put("paid", "paid");
        }
        controller.filters.putString("price", AppUtils.joinMapKeys(map, ','));
        controller.updateCostButtons();
    }
}
