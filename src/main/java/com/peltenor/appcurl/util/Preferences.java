/*
 * Thin static accessors over one private SharedPreferences file named
 * com.peltenor.appcurl_preferences. Every getter and setter opens the file by name on each call.
 * Every setter writes with commit, which saves synchronously and blocks the calling thread until
 * the write finishes. Doubles are stored as floats.
 */
package com.peltenor.appcurl.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
    /**
     * A missing key yields an empty string rather than null, so a missing key and a stored empty
     * value look the same.
     */
    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit returns whether the write succeeded; the result is dropped here and in the other
        // setters.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A key stored with a different type makes these getters throw ClassCastException rather than
     * return the default.
     */
    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        return preferences.getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * An absent key returns null, not defValue; defValue only feeds getFloat once the key is known
     * to exist. Values come back with float precision, so storing 0.1 reads back as
     * 0.10000000149011612.
     */
    public static Double getDouble(Context context, String key, double defValue) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        Double result = null;
        if (preferences.contains(key)) {
            result = Double.valueOf(preferences.getFloat(key, (float) defValue));
        }

        return result;
    }

    /**
     * SharedPreferences has no double type, so the value is narrowed to a float. Passing null
     * removes the key, so getDouble then returns null.
     */
    public static void putDouble(Context context, String key, Double value) {
        SharedPreferences preferences = context.getSharedPreferences("com.peltenor.appcurl_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (value != null) {
            editor.putFloat(key, value.floatValue());
        } else {
            editor.remove(key);
        }

        editor.commit();
    }
}
