package com.peltenor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets com.peltenor.service.ACTION_LOGOUT_FORCED, sent when the login screen is left without a
 * login, and closes the screen if it cannot be used without one.
 */
final class LogoutReceiver extends BroadcastReceiver
{
    final PeltenorBaseActivity activity;

    LogoutReceiver(PeltenorBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(activity.getRequiredAuth().ordinal() > AuthLevel.None.ordinal()) {
            activity.finish();
        }
    }
}
