package com.peltenor.service.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltenor.service.daemon.PeltenorServiceDaemon;

/**
 * Hands GCM (C2DM) broadcasts to the daemon: a registration result as ACTION_C2DM_REGISTERED, a
 * push as ACTION_PUSH_COMMAND, on which the daemon fetches the device's messages.
 */
public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent command = new Intent(context, PeltenorServiceDaemon.class);
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            command.setAction(PeltenorServiceDaemon.ACTION_C2DM_REGISTERED)
                    .putExtra(PeltenorServiceDaemon.C2DM_TOKEN, intent.getStringExtra("registration_id"))
                    .putExtra(PeltenorServiceDaemon.C2DM_ERROR, intent.hasExtra("error") ? 1 : 0);
        } else {
            command.setAction(PeltenorServiceDaemon.ACTION_PUSH_COMMAND)
                    .putExtra(PeltenorServiceDaemon.TRANSACTION_ID, intent.getStringExtra("transactionId"));
        }
        context.startService(command);
    }
}
