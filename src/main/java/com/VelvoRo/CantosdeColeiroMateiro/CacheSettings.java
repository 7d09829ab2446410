/*
 * Answers fixed switches for caching and automatic downloading, and checks at call time whether
 * external storage can be written.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.Environment;

/**
 * The app's cache settings.
 */
public final class CacheSettings {

    /** This app keeps downloaded tracks in its cache. */
    private static final boolean CACHING_ENABLED = true;
    /** This app resumes queued downloads on its own. */
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }

    /**
     * Downloads and deletes need the external storage mounted read-write.
     */
    public static boolean isCacheWritable() {
        // Only the read-write MEDIA_MOUNTED state passes; read-only, removed or unmounted storage
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
