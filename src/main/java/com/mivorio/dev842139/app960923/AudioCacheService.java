/*
 * Keeps a map of remote audio URIs to local cached files for the selected cache key. It drives
 * separate downloader, loader, saver and updater services through intents and reacts to their
 * results through local broadcast receivers. Clients reach it by binding or by start actions. A
 * download raises a foreground count and marks the URI pending; the downloader's broadcasts update
 * item state, clear the pending entry and lower the count, and unsaved changes are saved once the
 * count reaches zero. Maps pass between components through a static registry keyed by cache key,
 * and onCreate must run first because it sets the broadcast manager and registers the receivers
 * every later step relies on.
 */
package com.mivorio.dev842139.app960923;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the CacheRequest methods directly, and onStartCommand routes its DOWNLOAD and
 * DELETE actions into the same download and deleteCachedFile methods, so both entry points share
 * one code path.
 */
public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Prefixed to a cache key to form the preference key that records a missing or already merged
     * cache file; for key "a" the stored boolean is "notfound_a".
     */
    private final static String NOTFOUND_PREFIX = "notfound_";

    /**
     * Key whose map is held in cacheMap. Empty means no cache has been selected, which makes
     * selectCache merge into the new map instead of saving first. Download and cancel intents
     * carry this key so the receivers can tell whether a result belongs to the current cache.
     */
    private String currentCacheKey = "";
    /**
     * Key of the load in flight. startLoading refuses a second request for the same key, and the
     * loader receiver clears it when that load ends. It is null until onCreate sets it to empty,
     * which equals() treats as no match.
     */
    private String loadingFileName;
    /**
     * Key of the save in flight. startSaving refuses a repeat for the same key, and saver
     * broadcasts for any other name are ignored.
     */
    private String pendingSaveName;
    /**
     * When non-empty, the saver receiver starts loading this key once the pending save ends,
     * whether it succeeded, was cancelled or failed.
     */
    private String queuedLoadName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private StatusListener statusListener;
    /**
     * Time of the last status change in the current map, or of the last merge or load; it counts
     * as unsaved while it is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, and set to the time that save started, not the time it ended.
     * Example: save starts at 1000, a change lands at 1005, SAVED arrives at 1010; lastSaveTime
     * becomes 1000, which is below 1005, so the change is still unsaved.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in flight, copied to lastSaveTime only when the matching SAVED
     * broadcast arrives.
     */
    private long pendingSaveTime;
    /**
     * Raised once per showForegroundNotification call and lowered by stopIfIdle; foreground mode
     * ends when it drops to zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download under way. The set is null rather than empty when nothing is pending,
     * and every reader goes through isPendingDownload or checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast in and out of this service goes through it, so the messages
     * stay within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handed to every map this class creates and reattached to maps taken from the registry. It
     * turns a map's delete result into a DELETED broadcast or an ERROR broadcast naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(key, fileName);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Declared after deleteListener so that listener already exists when this initializer runs.
     * onCreate replaces the map only if it is null or EMPTY, and attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The size passed to every AudioCacheMap this service creates, in the field initializer,
     * switchCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, so hasUnsavedChanges
     * turns true, then rebroadcasts the change and forwards it to statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Creates the set lazily on the first pending download; adding a URI that is already pending
     * leaves one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Drops the set once it is empty to keep null meaning no pending downloads.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Strips the directory part for the progress notification. Example: "dir/sub/a.mp3" gives
     * "a.mp3", and "C:\x\a.mp3" gives "a.mp3" because backslashes are tried only when no '/' is
     * present. A name without separators is returned as is, and null gives "".
     */
    private static String getFileNameOnly(String path) {
        String fileName;
        if (path == null) {
            fileName = "";
        }
        else {
            fileName = path;
            int slashIndex = fileName.lastIndexOf('/');
            if (slashIndex < 0) {
                slashIndex = fileName.lastIndexOf('\\');
            }
            if (slashIndex >= 0) {
                fileName = fileName.substring(slashIndex + 1);
            }
        }
        return fileName;
    }

    /**
     * Built once and reused, so later calls change only the content text and progress. The channel
     * id must match the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises the count even when foreground mode is already on; the same notification
     * id makes startForeground replace the shown notification rather than add one.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called once per finished, cancelled, failed or skipped download. The count is clamped at zero so
     * extra completion broadcasts cannot drive it negative. When idle, any unsaved changes are
     * saved and the notification is removed.
     */
    private void stopIfIdle() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving only when the count reaches zero means a run of downloads ends in one save
            // rather than one save per file.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Process-wide registry from cache key to map, created on first put and shared with other
     * components through the public static accessors. It outlives any one service instance, and
     * the concurrent map allows access from threads other than the main one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty key is ignored. A null map removes the entry, so callers use it both to
     * register and to unregister a key.
     */
    public static void putCacheMap(String cacheKey, AudioCacheMap map) {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheKey, map);
                }
                else {
                    cacheMaps.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before anything was registered, or when the key is absent.
     */
    public static AudioCacheMap getCacheMap(String cacheKey) {
        return cacheKey != null && cacheKey.length() > 0 && cacheMaps != null ?
                cacheMaps.get(cacheKey) : null;
    }

    /**
     * Reads the flag set by setNotFound from the private "AudioCacheService" preferences. An empty
     * or null name always reads as false.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean bRet = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                bRet = sp.getBoolean(NOTFOUND_PREFIX + fileName, false);
            }
        }
        return bRet;
    }

    /**
     * apply() writes in the background, so a read right after this call still sees the new value
     * in memory while the disk write may not have finished.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    private void switchCache(String fileName, boolean updateMap) {
        AudioCacheMap map = getCacheMap(fileName);
        // No map is registered for this key, so a new one is used at once and filled by the
        // loader. Until the loader reports LOADED, lookups see only entries added since the
        // switch, plus those merged in when updateMap is set.
        if (map == null) {
            // The old map is kept only to merge from; it stays in the registry under its own key
            // if it was put there.
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (updateMap && oldMap != null) {
                cacheMap.mergeFrom(oldMap);
            }
            cacheMap.statusListener = cacheStatusListener;
            // Registering before startLoading means getCacheMap returns this map for the key from
            // now on unless it is replaced or removed, so a later LOADED for this key takes the
            // else branch.
            putCacheMap(fileName, cacheMap);
            startLoading(fileName);
        }
        else {
            // A map from the registry may have had its listeners cleared by onDestroy, so both are
            // reattached before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // With updateMap set, entries gathered in the outgoing map are copied into the
            // registered one; the identity check avoids merging a map into itself.
            if (updateMap && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last so that code running inside the branches above still sees the previous key.
        currentCacheKey = fileName;
    }

    /**
     * Always saves the current map, under whatever key is passed; callers rely on that when they
     * save under currentCacheKey.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Saves under the current key only when a status change or merge happened after the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentCacheKey, cacheMap);
        }
    }

    /**
     * Skips an empty key, a null map, or a save already in flight for the same key. The intent
     * carries only the key, and the map is left in the static registry under that key.
     * pendingSaveTime is taken here so later changes stay newer than the saved state.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saveIntent.putExtra("com.mivorio.dev842139.app960923.extra.FILENAME", filename);
            pendingSaveName = filename;
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Skips an empty key or a repeat of the load in flight. Clearing a matching queuedLoadName
     * stops the saver receiver from starting the same load a second time.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Both times start at zero, so before any change this returns false; any status change, merge
     * or load makes it true until a save that started after that change succeeds.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sends the state as its enum name, so receivers parse it back by name; the state must not be
     * null because name() is called on it.
     */
    void broadcastStatusChanged(String uri, CacheItem.CacheState state) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.STATUS", state.name());
        i.putExtra("com.mivorio.dev842139.app960923.extra.FILE", uri);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String newCacheKey) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FILENAME", newCacheKey);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String cacheKey) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, used when a load or save
     * fails without a specific URI.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an ERROR broadcast carrying both the failing URI and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev842139.app960923.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already cached and present on
     * disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev842139.app960923.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev842139.app960923.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any receiver is registered or broadcast sent, since both go through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The service is being created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; the id must match the one used by
            // getNotificationBuilder or the foreground notification is not shown there.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally already made a map; this covers a null or EMPTY map, and
        // the status listener is attached in both cases.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null field, and onDestroy unregisters
        // it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app960923.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app960923.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app960923.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app960923.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the save guard so the first save after creation is not refused as a
                // duplicate.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the load guard for the same reason on the loading side.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app960923.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app960923.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev842139.app960923.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current key; if both are empty, startSaving
            // ignores the request.
            String cacheKey = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
            if ((cacheKey == null || cacheKey.length() == 0) &&
                    currentCacheKey != null && currentCacheKey.length() > 0) {
                cacheKey = currentCacheKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(cacheKey);
            }
        }
        else if (action.equals("com.mivorio.dev842139.app960923.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as the save action; a load for the key already loading is ignored by
            // startLoading.
            String cacheKey = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
            if ((cacheKey == null || cacheKey.length() == 0) &&
                    currentCacheKey != null && currentCacheKey.length() > 0) {
                cacheKey = currentCacheKey;
            }
            startLoading(cacheKey);
        }
        else if (action.equals("com.mivorio.dev842139.app960923.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);
            // The optional pending intent is sent by a receiver once the file is downloaded, when
            // AUTOPLAY is set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev842139.app960923.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast can reach this instance while its map
        // is being detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The service is no longer used and is being destroyed
        saveIfChanged();
        // Clearing both listeners stops a map that stays in the static registry from calling back
        // into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the platform call onRebind, rather than onBind, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() after onDestroy has nulled the map.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    @Override
    public void setItemDownloaded(String uri, boolean val) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, val);
        }
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, state);
        }
    }

    @Override
    public boolean hasItem(String remoteFile) {
        // These lookups return false or "" instead of failing once the map has been released in
        // onDestroy.
        return cacheMap != null ? cacheMap.contains(remoteFile) : false;
    }

    @Override
    public boolean isFileCached(String remoteFile) {
        return cacheMap != null ? cacheMap.isCached(remoteFile) : false;
    }

    @Override
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public String getFilePath(String remoteFile) {
        return cacheMap != null ? cacheMap.getFilePath(remoteFile) : "";
    }

    @Override
    public String getFileName(String remoteFile) {
        return cacheMap != null ? cacheMap.getFileName(remoteFile) : "";
    }

    @Override
    public void selectCache(String newCacheKey) {
        // The key must not be null. Same key: nothing happens. No current key: switch and merge,
        // so entries gathered before any selection carry over. Otherwise the current cache is
        // saved and the switch starts clean. Example: current "a", new "b" saves "a" and then
        // loads "b" without merging.
        if (newCacheKey.length() > 0) {
            if (cacheMap != null) {
                if (newCacheKey.equals(currentCacheKey)) {
                    // Nothing to do - already selected
                    return;
                }
                if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                    switchCache(newCacheKey, true);
                    return;
                }
                saveCurrentCache();
            }

            // Also reached when cacheMap is null, in which case nothing is saved first.
            switchCache(newCacheKey, false);
        }
    }

    public void mergeAndDelete(String newCacheKey) {
        // Asks the loader for another cache file with the merge flag. Keys already flagged not
        // found and the current key are skipped. The LOADED handler then merges the current map
        // into the loaded one and deletes the source file.
        if (newCacheKey.length() > 0 && !isNotFound(this, newCacheKey) && !newCacheKey.equals(currentCacheKey)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app960923.extra.FILENAME", newCacheKey);
            intent.putExtra("com.mivorio.dev842139.app960923.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void saveCurrentCache() {
        // Registering first keeps the current map reachable under its key while it is being saved
        // and after the switch.
        putCacheMap(currentCacheKey, cacheMap);
        saveCache(currentCacheKey);
    }

    @Override
    public boolean downloadFile(String remoteFile) {
        // Plain download: no overwrite, no autoplay, no pending intent.
        return download(remoteFile, false, false, null);
    }

    @Override
    public boolean download(String remoteFile, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns true at once without raising the foreground count a second
        // time.
        if (isPendingDownload(remoteFile)) {
            return true;
        }

        // Each call that gets past the pending check raises the foreground count; a call that
        // ends up not downloading lowers it again below.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        boolean bSkippedDownload = false;
        boolean bRet = false;
        // A null map or an empty URI skips both branches, and the method returns false after the
        // count is lowered again.
        if (cacheMap != null && remoteFile != null && remoteFile.length() > 0) {
            // Unless overwrite is set, a cached entry whose file still exists is reported as READY
            // and not downloaded again. A cached entry whose file is missing falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(remoteFile)) {
                String fileLocal = cacheMap.getFilePath(remoteFile);
                if (new File(fileLocal).exists()) {
                    cacheMap.setStatus(remoteFile, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(remoteFile, fileLocal);
                    bSkippedDownload = true;
                    bRet = true;
                }
            }

            // When CachePolicy disallows caching, nothing is started, the result stays false and
            // the count is lowered below.
            if (!bSkippedDownload && CachePolicy.isAllowed()) {
                cacheMap.setStatus(remoteFile, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; it only ensures the cache directory exists
                // before the downloader writes to it.
                new File(cacheMap.getDirectory()).mkdirs();
                // The name must be stored before getFilePath is called, because that path is built
                // from the stored name.
                String filename = cacheMap.generateFileName(remoteFile);
                cacheMap.setFileName(remoteFile, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", remoteFile);
                intent.putExtra("com.mivorio.dev842139.app960923.extra.TO_PATH", cacheMap.getFilePath(remoteFile));
                intent.putExtra("com.mivorio.dev842139.app960923.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", autoplay);
                // Tags the request with the current key and a timestamp, so the downloader's
                // broadcasts can be matched to this cache even after a switch.
                intent.putExtra("com.mivorio.dev842139.app960923.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                intent.putExtra("com.mivorio.dev842139.app960923.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The overwrite argument only bypasses the cached-file check above; the request
                // itself carries OVERWRITE false, with a path built from a newly generated name.
                intent.putExtra("com.mivorio.dev842139.app960923.extra.OVERWRITE", false);
                // Lists the MIME types the downloader is told to refuse; here that is only
                // text/html.
                ArrayList<String> alsMimeTypesIn = new ArrayList<String>();
                alsMimeTypesIn.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app960923.extra.UNACCEPTABLE_MIME_TYPES", alsMimeTypesIn);
                startService(intent);
                bRet = true;

                addPendingDownload(remoteFile);
            }
        }
        // Only a started download leaves the URI pending. Every other outcome, including an
        // already cached file, lowers the count raised above.
        if (!isPendingDownload(remoteFile)) {
            stopIfIdle();
        }

        return bRet;
    }

    @Override
    public void cancelDownload(String remoteFile) {
        // Only an item in QUEUED or DOWNLOADING state gets a cancel request. No state changes
        // here; the downloader's CANCELLED broadcast updates the item and the foreground count.
        if (cacheMap != null && remoteFile != null && remoteFile.length() > 0) {
            CacheItem.CacheState cacheState = cacheMap.getStatus(remoteFile);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app960923.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", remoteFile);
                intent.putExtra("com.mivorio.dev842139.app960923.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app960923.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String uri) {
        boolean bRet = false;
        // Returns true once these checks pass, even though the delete runs later. The outcome
        // arrives as a DELETED or ERROR broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0 && CachePolicy.isAllowed() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the entry stays in the map but is marked not downloaded and
                    // READY, so it can be downloaded again.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // A file already gone from disk is treated as deleted, but no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * Handles broadcasts for downloads tagged with the current key, or for URIs the current map
     * contains. cacheMap is used without a null check because it is only nulled in onDestroy,
     * after this receiver is unregistered.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sFileNameIntent = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.AUDIO_CACHE_FILENAME");
            boolean bCurrentCache = sFileNameIntent != null && sFileNameIntent.equals(currentCacheKey);
            if ("com.mivorio.dev842139.app960923.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.contains(fromUri))) {
                    String localPath = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Also marks downloads started by other paths as pending, so their completion
                    // is tracked the same way.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev842139.app960923.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev842139.app960923.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrentCache || cacheMap.contains(fromUri)) {
                        String localPath = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }
                        // Taken before removePendingDownload, which would make isPendingDownload
                        // false. The count is lowered only for downloads that belong to the
                        // current cache or were counted as pending.
                        boolean bStopIfIdle = bCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, localPath);
                        if (bStopIfIdle) {
                            stopIfIdle();
                        }
                    }
                    // A download tagged with another cache key is handed to the updater to record
                    // it in that cache's map. Example: a download started under "a" ends after a
                    // switch to "b" that lacks the URI; the pending entry survives here, and the
                    // updater's SAVED broadcast removes it and lowers the count.
                    if (!bCurrentCache) {
                        String localPath = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.TO_PATH");
                        if (sFileNameIntent != null && sFileNameIntent.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                localPath != null && localPath.length() > 0) {
                            Intent audioCacheUpdaterIntent = new Intent("com.mivorio.dev842139.app960923.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all the downloader's extras, then sets the cache key, URI
                                // and path under the names the updater reads.
                                audioCacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            audioCacheUpdaterIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUDIO_CACHE_FILENAME", sFileNameIntent);
                            audioCacheUpdaterIntent.putExtra("com.mivorio.dev842139.app960923.extra.KEY", fromUri);
                            audioCacheUpdaterIntent.putExtra("com.mivorio.dev842139.app960923.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
                // Progress updates use the shared builder and the foreground notification id, so
                // they replace the shown notification rather than add one.
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app960923.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app960923.extra.TOTAL_BYTES", 0);
                    String fileName = getFileNameOnly(intent.getStringExtra("com.mivorio.dev842139.app960923.extra.TO_PATH"));
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev842139.app960923.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.contains(fromUri))) {
                    // Taken before the pending entry is removed; the cancelled item keeps its map
                    // entry with status CANCELLED.
                    boolean bStopIfIdle = bCurrentCache || isPendingDownload(fromUri);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (bStopIfIdle) {
                        removePendingDownload(fromUri);
                        stopIfIdle();
                    }
                }
            }
            else if ("com.mivorio.dev842139.app960923.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.contains(fromUri))) {
                    // Same rule as for cancellation: the count is lowered only for a current or
                    // pending download. A message from the downloader is passed on when present,
                    // otherwise a bare ERROR is sent.
                    boolean bStopIfIdle = bCurrentCache || isPendingDownload(fromUri);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev842139.app960923.extra.FILE", errorMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (bStopIfIdle) {
                        removePendingDownload(fromUri);
                        stopIfIdle();
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader. Plain loads of a key that is no longer current are ignored.
     * Merge loads fold the current map into the loaded one and drop the source cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newCacheKey = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                if (newCacheKey != null && newCacheKey.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.MERGE_AND_DELETE", false)) {
                        if (!newCacheKey.equals(currentCacheKey)) {
                            // If the loader registered no map under the key, the merge request
                            // ends here with no broadcast.
                            AudioCacheMap receivedCacheMap = getCacheMap(newCacheKey);
                            if (receivedCacheMap != null) {
                                if (receivedCacheMap != null) {
                                    receivedCacheMap.deleteListener = deleteListener;
                                    receivedCacheMap.statusListener = cacheStatusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then replaces it and is registered under the current
                                    // key, so the current key now holds the union.
                                    if (receivedCacheMap != cacheMap && cacheMap != null) {
                                        receivedCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = receivedCacheMap;
                                    putCacheMap(currentCacheKey, cacheMap);
                                }

                                // The source cache file in the app's private files directory is
                                // deleted, and the key is flagged not found and removed from the
                                // registry, so mergeAndDelete will not ask for it again.
                                File file = getFileStreamPath(newCacheKey);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result is ignored
                                        }
                                    }).execute(filePath);
                                }

                                setNotFound(AudioCacheService.this, newCacheKey);
                                if (newCacheKey != null && newCacheKey.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(newCacheKey);
                                }

                                // Marks the merged map as changed so the next saveIfChanged writes
                                // it under the current key.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(newCacheKey);
                            }
                        }
                    }
                    else {
                        // A load for a key that is no longer current is ignored. Otherwise
                        // switchCache takes the registered map and merges in entries added since
                        // the switch.
                        if (newCacheKey.equals(currentCacheKey)) {
                            switchCache(newCacheKey, true);
                            if (newCacheKey.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(newCacheKey);
                            // Cleared only after a load for the current key succeeds, so a new
                            // request for that key is accepted again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String newCacheKey = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (newCacheKey != null && newCacheKey.equals(loadingFileName)) {
                    broadcastCancelled(newCacheKey);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String newCacheKey = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                // For a merge request a missing file is flagged, so later merge requests for that
                // key are skipped; a plain load reports an error instead.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, newCacheKey);
                }
                else if (newCacheKey != null && newCacheKey.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String newCacheKey = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                // Failed merge requests are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.MERGE_AND_DELETE", false)) {
                    if (newCacheKey != null && newCacheKey.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads finished for another cache key.
     * Each result for a pending URI removes it and lowers the foreground count once, mirroring
     * removePendingDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app960923.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }
                    // The pending entry may already have been removed by the downloader receiver;
                    // in that case only the DOWNLOADED broadcast is sent and the count is not
                    // lowered again.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        stopIfIdle();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.KEY");
                // Cancelled or failed updates lower the count only for URIs still pending, so each
                // download lowers it at most once.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    stopIfIdle();
                }
            }
            else if ("com.mivorio.dev842139.app960923.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    stopIfIdle();
                }
            }
        }
    }

    /**
     * Handles the saver's results for the save in flight and then starts any queued load. Results
     * for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Only success moves lastSaveTime. After a cancel or error the changes stay
                    // unsaved, so the next saveIfChanged tries again.
                    lastSaveTime = pendingSaveTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev842139.app960923.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev842139.app960923.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // The guard is cleared before the queued load starts, so a later save of the
                    // same key is accepted.
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // Cancel and error end the save the same way as success, apart from the
                    // broadcast and lastSaveTime, so a queued load is never held back by a failed
                    // save.
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoading(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }
}
