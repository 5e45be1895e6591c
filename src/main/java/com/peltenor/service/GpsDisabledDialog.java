/*
 * Builds a non-cancelable yes/no alert that asks the user to turn on GPS. Yes opens the system
 * location source settings and No cancels the dialog. PeltenorBaseActivity shows it from
 * ensureGpsEnabled under the DIALOG_NO_GPS tag.
 */
package com.peltenor.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class GpsDisabledDialog extends DialogFragment
{
    public static GpsDisabledDialog newInstance() {
        return new GpsDisabledDialog();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// setCancelable(false) means the back key and taps outside do not close the alert, so only
    	// the two buttons can.
    	Dialog dialog = new AlertDialog.Builder(this.getActivity())
        .setMessage(this.getString(StringIds.msg_enable_gps))
        .setCancelable(false)
        .setPositiveButton(this.getString(StringIds.btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        })
        .setNegativeButton(this.getString(StringIds.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        })
        .create();
    	return dialog;
    }

}
