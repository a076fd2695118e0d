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
}
