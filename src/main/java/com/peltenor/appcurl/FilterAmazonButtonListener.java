package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.Market;

class FilterAmazonButtonListener implements View.OnClickListener {
    final FilterController controller;

    FilterAmazonButtonListener(FilterController filtercontroller) {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Same call as the Google Play and Nook buttons; only the market differs.
        controller.toggleMarket(Market.Amazon, false);
    }
}
