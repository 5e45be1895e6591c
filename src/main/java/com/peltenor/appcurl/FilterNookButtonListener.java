package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.Market;

class FilterNookButtonListener implements View.OnClickListener {
    final FilterController controller;

    FilterNookButtonListener(FilterController filtercontroller) {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Same call as the Google Play and Amazon buttons; only the market differs.
        controller.toggleMarket(Market.Nook, false);
    }
}
