package com.peltenor.appcurl;

import android.view.View;

import com.peltenor.service.prefs.Market;

class FilterGooglePlayButtonListener implements View.OnClickListener {
    final FilterController controller;

    FilterGooglePlayButtonListener(FilterController filtercontroller) {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Same call as the Amazon and Nook buttons; only the market differs.
        controller.toggleMarket(Market.GooglePlay, false);
    }
}
