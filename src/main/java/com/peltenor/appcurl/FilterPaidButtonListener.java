package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.AppUtils;

import java.util.Map;

class FilterPaidButtonListener implements View.OnClickListener {
    final FilterController controller;

    FilterPaidButtonListener(FilterController filtercontroller) {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Toggles "paid" in the comma-separated price filter. Emptying it puts "free" back, so
        // "paid" alone becomes "free" and the filter is never empty.
        Map map = AppUtils.splitToMap(controller.filters.getString("price"), ",");
        if(map.containsKey("paid"))
        {
            map.remove("paid");
        } else
        {
            map.put("paid", "paid");
        }
        if(map.isEmpty())
        {
            map.put("free", "free");
        }
        controller.filters.putString("price", AppUtils.joinMapKeys(map, ','));
        controller.updateCostButtons();
    }
}
