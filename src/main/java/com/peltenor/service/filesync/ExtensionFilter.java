/*
 * Accepts a file name only when its extension, trimmed and lower-cased with the US locale, equals
 * one of the given extensions; names without an extension, a null extension array and empty
 * entries never match.
 */
package com.peltenor.service.filesync;

import android.text.TextUtils;

import com.peltenor.service.prefs.FilePath;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

class ExtensionFilter implements FilenameFilter {
    final FileSyncManager owner;

    private final String[] extensions;

    public ExtensionFilter(FileSyncManager owner,String[] extensions) {
        this.owner = owner;
        this.extensions = extensions;
    }

    public boolean accept(File dir, String name) {
        boolean result = false;
        FilePath fpath = new FilePath(name);
        String ext = fpath.getExtension().trim().toLowerCase(Locale.US);

        if(TextUtils.isEmpty(ext) || extensions == null) {
            return result;
        }

        for(String str : extensions) {
            if(TextUtils.isEmpty(str)) {
                continue;
            }

            // Entries are compared exactly as given, so an entry containing upper-case letters can
            // never equal the lower-cased extension.
            if(str.equals(ext)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
