package com.lantemex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The disk-cache folder for images.
 */
public final class DiskCacheFolder {
    /**
     * The app's cache folder on external storage, or null when that storage is not mounted or the
     * folder can't be made.
     */
    public static File get(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = context.getExternalCacheDir();
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                return dir;
            }
        }
        return null;
    }
}
