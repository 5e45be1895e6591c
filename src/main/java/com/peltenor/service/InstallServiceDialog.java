package com.peltenor.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Non-cancelable prompt shown when the hosting app is missing. Yes opens the store, and No
 * finishes the host activity. The host must be an PeltenorBaseActivity, or the Yes cast fails.
 */
public class InstallServiceDialog extends DialogFragment
{
    public static InstallServiceDialog newInstance() {
        return new InstallServiceDialog();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(this.getString(StringIds.msg_install_service))
        .setCancelable(false)
        .setPositiveButton(this.getString(StringIds.btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
                ((PeltenorBaseActivity)getActivity()).openAppStore();
            }
        })
        .setNegativeButton(this.getString(StringIds.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                getActivity().finish();
            }
        });
        return builder.create();
    }

}
