/*
 * Contract for per-track download records keyed by uri: status, resume progress, file path,
 * downloaded flag and name, plus the cache folder and new file paths. Status changes go to the one
 * StatusListener given to setListener.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * The cache of downloaded tracks, keyed by the track's uri.
 */
public interface AudioCacheStore {

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** Creates the entry if absent and notifies the listener. */
    void setStatus(String uri, CacheItem.CacheState status);

    /** The saved resume position. */
    void setProgress(String uri, int progress);

    void setStatusAt(String uri, int progress, CacheItem.CacheState status);

    String getPath(String uri);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    String getName(String uri);

    CacheItem getItem(String uri);

    String getCachePath();

    boolean hasItem(String uri);

    String createPath(String uri);

    void setListener(StatusListener listener);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
