/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent action. A
 * load goes through loadPlaylist. An expand builds a new playlist from the static currentPlaylist
 * plus four string-array resources. A save writes currentPlaylist, or the just-expanded playlist,
 * through savePlaylist. Every state change goes through setStatus, which keeps the volatile status
 * field and a SharedPreferences copy in step, so other components can poll it with readStatus and
 * the is… helpers. Cancel intents are handled in onStartCommand on the main thread, so they take
 * effect while an earlier request is still running on the worker thread.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread and broadcasts the result to interested
 * intent receivers.
 */
public class Audio521273_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app960923.Audio521273.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app960923.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file reuses the action prefix as its name, and SHARED_PREF_STATUS is the
     * only key written to it.
     */
    private static final String SHARED_PREFS = ACTION_PREFIX;
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and well inside int range. It applies
     * only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this flag, and nothing here clears it. Once a cancel arrives, every
     * later load in the same service instance is reported as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * The same field holds the reader from loadPlaylist and the writer from savePlaylist.
     * onDestroy checks status to tell them apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * This field is static, so it outlives each service instance. broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist replace it, and the expand and save branches read
     * it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * <p>Creates an {@link Intent} that will tell this {@link Audio521273_PlaylistManager}
     * to load a playlist file in a background thread, regardless of the file's age.</p>
     *
     * <p>Completion will be notified via broadcast intents corresponding to the
     * broadcast actions listed below.  All of them will contain the category
     * {@link android.content.Intent#CATEGORY_DEFAULT}.</p>
     *
     * <ul>
     *     <li>{@link #BROADCAST_PLAYLIST_LOADED} means the playlist file was loaded successfully.
     *     The broadcast {@link Intent#getExtras()} will contain {@code EXTRA_FILENAME} and
     *     {@code EXTRA_PLAYLIST_ID}.</li>
     *     <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED} means no playlist was loaded, e.g. because
     *     the file was stale, missing or unreadable.  The broadcast {@link Intent#getExtras()}
     *     will contain {@code EXTRA_STATUS} and {@code EXTRA_FILENAME}.</li>
     *     <li>{@link #BROADCAST_ERROR} means loading failed or was cancelled.  The broadcast
     *     {@link Intent#getExtras()} will contain {@code EXTRA_STATUS}.</li>
     * </ul>
     *
     * @param context A Context of the application package.
     * @param filename The name of the file to be loaded.
     * @return An {@link Intent} that can be passed to {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip its age check, which runs only for a positive
        // limit. Leaving the extra out would apply the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521273_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio521273_PlaylistManager() {
        super("Audio521273_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to act on, so it is ignored without any status change or
        // broadcast.
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty filename ends as ERROR_LOADING. broadcastError leaves a null
            // filename out of the broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after the read and wins over a result, so a playlist read
            // successfully is still reported as cancelled. Because && binds tighter than ||, each
            // null check guards only its own isCancelled call.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastLoaded(filename, playlist);
            } else {
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. A loader that failed without throwing also leaves ERROR_LOADING.
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_STATUS, this.status.name());
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(statusIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static playlist is copied into a local, so the base cannot change if
            // setCurrentPlaylist runs during the expand.
            Playlist basePlaylist = currentPlaylist;
            String basePlaylistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveAfterExpanding = false;
            String filename = null;
            Playlist playlist = null;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                basePlaylistId = basePlaylist.id;
                // All four resource ids are required and default to 0, which is not a valid
                // resource id. getStringArray throws Resources.NotFoundException for an id it
                // cannot find.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the save flag still sets
                // saveAfterExpanding. savePlaylist then rejects that filename with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources res = basePlaylist != null ? getResources() : null;
                    if (res != null) {
                        // The builder is stored in the field so a cancel can reach it while
                        // addTracks runs. The id and title come through the constructor, the other
                        // metadata is copied below, and the tracks come from the four parallel
                        // arrays.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = basePlaylist.description;
                            builder.album = basePlaylist.album;
                            builder.artist = basePlaylist.artist;
                            builder.artwork = basePlaylist.artwork;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // The cancelled flag was checked only before building, so a cancel that arrives during
            // the build shows up here through expander.isCancelled().
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (playlist != null) {
                // EXPANDED is set before the optional save, which then moves the status on to
                // SAVING and SAVED or ERROR_SAVING. AudioService is given the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);
                // broadcastExpanded also makes the expanded playlist the new currentPlaylist, so a
                // later save or expand uses it.
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever currentPlaylist holds at this moment. savePlaylist turns a
            // null playlist or filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // A write is never interrupted here: while status is SAVING the loader is left alone.
        // Otherwise a pending or running read gets a CANCELLED reason, and a pending or running
        // expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super.onStartCommand queues the intent. The cancel intent still reaches
        // onHandleIntent later, where its branch does nothing. stopSelf leads to onDestroy, which
        // cancels anything still active.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null) {
                this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        // The trailing dot separates the prefix from the suffixes, so getActionPrefix() +
        // "broadcast.ERROR" equals BROADCAST_ERROR.
        return ACTION_PREFIX + ".";
    }

    /**
     * Returns a playlist only on the FRESH path, and also passes it to AudioService there. A
     * cancelled read returns null and leaves the status at LOADING, and the cancel check in
     * onHandleIntent then reports it.
     */
    private Playlist loadPlaylist(String filename, long checkCacheOlderThanMillisecs) {
        Playlist playlist = null;
        // The clock is read before the file, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            loader.read(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long age = now - loader.timestamp;
            // Example: with the one-day limit, a file written 90,000,000 ms ago is older than
            // 86,400,000 ms, so it is STALE and null is returned. A negative age, meaning a
            // timestamp in the future, is also stale. A limit of 0 accepts any age.
            if (checkCacheOlderThanMillisecs > 0L && (age < 0L || age > checkCacheOlderThanMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * This reads the persisted status, so it works from any context even when the service is not
     * running. It returns UNKNOWN if no status was ever written. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREFS, 0);
        if (sharedPref != null && sharedPref.contains(SHARED_PREF_STATUS)) {
            return PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    /**
     * Every status change is also persisted, so the static helpers see the same state as the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(SHARED_PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS, 0);
        if (sharedPref == null) return;

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;

        editor.putString(key, value.name());
        // commit() writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows it.
        editor.commit();
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishing the playlist here is what lets a later expand or save find it. Without a
        // successful load or setCurrentPlaylist call, expand fails with ERROR_EXPANDING.
        currentPlaylist = playlist;
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS comes from the current status, so every caller calls setStatus first. Null
        // arguments are left out of the broadcast.
        statusIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again so the expand-then-save path shows it, and so onDestroy leaves the
        // writer running.
        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced with a writer that wraps the playlist, so the reader from
        // an earlier load is no longer reachable through it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers read only the persisted status, not the instance field, so they can be called
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
