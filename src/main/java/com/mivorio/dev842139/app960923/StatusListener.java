package com.mivorio.dev842139.app960923;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
