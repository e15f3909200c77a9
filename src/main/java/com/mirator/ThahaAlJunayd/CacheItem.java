package com.mirator.ThahaAlJunayd;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    //Shared item handed out for keys that aren't in the cache. Callers only read it.
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int size;

    static CacheItem empty() {
        return EMPTY;
    }
}
