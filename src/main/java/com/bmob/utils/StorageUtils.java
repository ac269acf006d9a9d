/*
 * Picks the folder that holds the device's cached files.
 */
package com.bmob.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** The external cache dir when preferred and mounted, else the internal one. */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is the fallback.
        File dir = preferExternal ? context.getExternalCacheDir() : null;
        return dir != null ? dir : context.getCacheDir();
    }

    public static File getExternalCacheDirectory(Context context) {
        return getCacheDirectory(context, true);
    }
}
