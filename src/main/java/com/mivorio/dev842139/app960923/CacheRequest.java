package com.mivorio.dev842139.app960923;

import android.app.PendingIntent;

/**
 * What a client of the offline audio cache asks of it: item state, file locations, the selected
 * cache, downloads and deletions.
 */
public interface CacheRequest {
    CacheItem getCacheItem(String key);

    void setItemStatus(String uri, CacheItem.CacheState state);

    void setItemDownloaded(String uri, boolean val);

    void setItemProgress(String uri, int progress);

    void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state);

    boolean hasItem(String remoteFile);

    boolean isFileCached(String remoteFile);

    String getCacheDirectory();

    String getFilePath(String remoteFile);

    String getFileName(String remoteFile);

    void selectCache(String newCacheKey);

    boolean downloadFile(String remoteFile);

    boolean download(String remoteFile, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String remoteFile);

    boolean deleteCachedFile(String uri);
}
