/*
 * Answers the device-admin broadcasts the system sends this receiver; enabling, disabling and a
 * password change each pop a short toast.
 */
package com.peltenor.service.recievers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.peltenor.service.StringIds;

/**
 * The service's device administrator; its policy (res/xml/device_admin.xml) asks for nothing. Each
 * change of its state is shown as a toast.
 */
public class ARAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, StringIds.ar_admin_enabled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The returned text is shown to the user before they confirm turning the administrator
        // off.
        return context.getString(StringIds.ar_admin_warn_disable);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, StringIds.ar_admin_disabled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        Toast.makeText(context, StringIds.ar_admin_password_changed, Toast.LENGTH_SHORT).show();
    }
}
