/*
 * Provides a device id that stays fixed per install, plus simple device facts. getDeviceId returns
 * the id saved under DEVICE_UID in Preferences and only generates one when none is saved, so the
 * value does not change later even if its inputs do. generateUuid first derives a UUID from the
 * ro.serialno system property, read by reflection on android.os.SystemProperties. It falls back to
 * ANDROID_ID and the telephony device id when the serial is missing, shorter than four chars or
 * unreadable.
 */
package com.peltenor.service.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.peltenor.appcurl.util.Preferences;

import java.lang.reflect.Method;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class DeviceInfo {
    public static String getDeviceId(Context context) {
        String uuid = Preferences.getString(context, "DEVICE_UID");
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateUuid(context);
            Preferences.putString(context, "DEVICE_UID", uuid);
        }
        return uuid;
    }

    public static String generateUuid(Context context) {

        UUID result = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);

            String serialStr = (String) get.invoke(systemProperties, "ro.serialno");
            if (!TextUtils.isEmpty(serialStr)) {
                // The serial is cut into four parts, with the last part taking the remainder: a
                // 10-char serial gives count 2 and parts of 2, 2, 2 and 4 chars.
                int count = serialStr.length() / 4;
                if (count > 0) {
                    String[] seri = new String[4];
                    seri[0] = serialStr.substring(0, count);
                    seri[1] = serialStr.substring(count, count * 2);
                    seri[2] = serialStr.substring(count * 2, count * 3);
                    seri[3] = serialStr.substring(count * 3);

                    long part1 = seri[0].hashCode();
                    long part2 = seri[1].hashCode();
                    long part3 = seri[2].hashCode();
                    long part4 = seri[3].hashCode();
                    result = new UUID(part1 << 32 | part2, part3 << 32 | part4);
                }
            }
        } catch (Exception e) {

        }
        if (result == null) {
            String id = "";
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // String concatenation turns a null device id into the text "null", so id stays
                // empty only when this lookup throws.
                id = "" + tm.getDeviceId();
            } catch (Exception ex) {
            }

            String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            long msb = androidId.hashCode();
            // Without a telephony id, both halves of the UUID derive from ANDROID_ID alone.
            long lsb = TextUtils.isEmpty(id) ? androidId.hashCode() : id.hashCode();
            result = new UUID(msb << 32 | ~lsb, ~(lsb << 32) | msb);
        }

        return result.toString();
    }

    public static String getDeviceModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static boolean isTablet(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // compute screen size
        double screenInches = Math.sqrt((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels)) / dm.densityDpi;
        boolean isTablet = (screenInches >= 6.0);
        return isTablet;
    }
}
