package com.mivorio.dev842139.app960923;

/**
 * When the offline audio cache may change its files.
 */
public class CachePolicy {
    /**
     * Queueing downloads and deleting cached files are always allowed: the cache lives in the
     * app's own storage.
     */
    static boolean isAllowed() {
        return true;
    }

    /**
     * Cached files are kept and played from: the cache is always on.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued downloads are started: the queue is always on.
     */
    static boolean isQueueEnabled() {
        return true;
    }
}
