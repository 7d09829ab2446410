/*
 * A plain mutable record of one cached track, plus one shared instance handed out for tracks the
 * cache has no record of.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * The cache's record of one track: its download state, where its file is and the saved resume
 * position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Built once at class load; every empty() call returns this same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path;
    public int progress;
    public String name;

    /**
     * The shared record of a track the cache does not know: not downloaded, state NONE.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
