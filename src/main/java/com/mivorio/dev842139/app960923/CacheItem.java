package com.mivorio.dev842139.app960923;

/**
 * One entry of the offline audio cache: its state, and the file it is kept in.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * The file's name in the cache directory, and its absolute path; both empty until named.
     */
    public String fileName = "";
    public String filePath = "";
    public boolean downloaded;
    public int progress;

    /**
     * A fresh item, for a key the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
