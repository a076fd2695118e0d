/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app listeners through local broadcasts. Every state change goes
 * through setStatus, which sets the volatile status field and also commits it to private shared
 * preferences, so the static getStatus and is... helpers can read it from any ContextWrapper
 * without a service instance. A successful load or expansion is kept in the static
 * currentPlaylist, which expand reads as its source and save writes out, so both depend on an
 * earlier load or setCurrentPlaylist call. Cancel intents are handled in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading and around expanding.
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
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.
 */
public class Audio521294_PlaylistManager extends IntentService {

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
     * before the intent is queued.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.action.CANCEL";


    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.broadcast.ERROR";
    // Sends status broadcasts within the app.
    private LocalBroadcastManager broadcastManager;

    // Parameters.
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
    /**
     * Read with a one-day default when absent; a value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of the string arrays that expansion reads; an absent extra reads as 0, so callers must
     * supply all four ids.
     */
    private static final String EXTRA_FILES_RESID =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only for an expand request whose filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Extras.
    private static final String EXTRA_STATUS =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";


    // Key prefix of this service's actions and broadcasts.
    public static String getKeyPrefix() {
        // Equals the shared leading part of every ACTION_ and BROADCAST_ string, but not of the
        // EXTRA_ keys, which lack the Audio521294 segment.
        return "com.mivorio.dev842139.app960923.Audio521294.PlaylistManager.";
    }

    /**
     * Reads the value that setStatus commits, from the same preferences file name that saveStatus
     * uses; returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences appPrefs =
                contextWrapper.getSharedPreferences("com.mivorio.dev842139.app960923.Audio521294.PlaylistManager",
                        MODE_PRIVATE);
        if (appPrefs != null && appPrefs.contains("STATUS")) {
            String statusName = appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last
     * setStatus of any instance, not just a running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // The playlist currently held in memory.
    private static Playlist currentPlaylist = null;
    // Builds the expanded playlist from the string array resources.
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it; it holds the reader from loadPlaylist or the writer from savePlaylist,
     * whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every broadcast below can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts report it, so
     * setStatus must come before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so after one cancel every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is reading or writing is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading()) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                else if (loader.isWriting()) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        // A running or pending builder is cancelled so the worker sees isCancelled and reports
        // CANCELLED_EXPANDING.
        if (expander != null) {
            if (expander.isRunning()) {
                expander.cancel();
            }
            else if (expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Creates an intent that tells this service to load the playlist from the specified file.
     * @param filename  The name of the file to load.
     * @return The intent that starts the load action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class; max age 0 disables the staleness check,
        // unlike the one-day default used when the extra is missing.
        Intent myIntent =
                new Intent(ACTION_LOAD, null, context, Audio521294_PlaylistManager.class);
        myIntent.putExtra(EXTRA_FILENAME, filename);
        myIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit.
        return myIntent;
    }


    /**
     * Load the playlist from the specified file.
     * @param filename  The name of the file that the playlist is loaded from.
     * @param maxAgeMillis The maximum age for a playlist in milliseconds, or 0 for no limit.
     * @return The loaded Playlist, or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand can mark it cancelled while read is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before reading, so time spent in read does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Neither cancelled nor failed
                    long ageMillis = now - loader.savedTimeMillis;
                    // Example: with maxAgeMillis 86400000 and a playlist saved two days ago,
                    // ageMillis is 172800000, which exceeds the limit, so the status becomes STALE
                    // and null is returned; a saved time in the future gives a negative age and is
                    // also stale.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        // Give up
                        return null;
                    }
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation, so a load cancelled at this point has still been handed over.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the playlist to AudioService.
                    AudioService.setPlaylist(playlist);
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On cancel this returns null without changing status, and on failure it sets
                // ERROR_LOADING; the caller inspects the loader to tell which case happened.
                return playlist;
            }
            catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to map a missing file to NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioEx) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                ioEx.printStackTrace();
            }

            // Both catch paths fall through to here; only the normal path returns inside the try.
            setStatus(errorStatus);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every instance and caller in the process and survives
        // the service being destroyed.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio521294_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio521294_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled one at a time on the worker thread, so a load, expand and save sent
        // in that order run in that order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true from here
                // on.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // Default to one day.
                // A null or empty filename skips loading; an empty one still goes into the error
                // broadcast, a null one does not.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist and overrides whatever status it set, even FRESH;
                    // a builder left cancelled from an earlier expand in this instance also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Playlist loading has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null) { // Saved playlist loaded.
                        if (playlist != null) {
                            // Notify any listeners.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, so later expand
                            // and save requests use this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Notify any listeners.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through expansion.
                final Playlist srcPlaylist = currentPlaylist;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;

                    final int filesResIdValue = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResIdValue = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResIdValue = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypesResIdValue = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER, false)) {
                        saveAfterExpanding = true;
                    }
                    // Checked before the builder is created; a cancel that arrives during
                    // addTracks or build is caught by the isCancelled check further down.
                    if (cancelled) {
                        // Expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, srcPlaylist.id);
                        return;
                    }
                    else if (srcPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while it builds.
                            expander = new Playlist.PlaylistBuilder(
                                    srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // passed to addTracks in this order.
                                String[] trackFiles = res.getStringArray(filesResIdValue);
                                String[] trackTitles = res.getStringArray(titlesResIdValue);
                                String[] trackDescriptions = res.getStringArray(descriptionsResIdValue);
                                String[] trackTypeNames = res.getStringArray(trackTypesResIdValue);

                                // Copy the source playlist's settings to the builder.
                                expander.uriPrefix = srcPlaylist.uriPrefix;
                                expander.fileExtension = srcPlaylist.fileExtension;
                                expander.basePath = srcPlaylist.basePath;
                                expander.mimeType = srcPlaylist.mimeType;
                                expandedPlaylist = expander.addTracks(trackFiles, trackTitles,
                                        trackDescriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // Cancellation wins even when build returned a playlist, so a cancelled
                    // expansion is never published.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, srcPlaylist.id);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService gets the expanded playlist before listeners are told, and
                        // currentPlaylist is replaced so a later save writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.updatePlaylist(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify any listeners.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs within the same request, so status goes EXPANDED, SAVING, then
                            // SAVED or ERROR_SAVING, and the saved or error broadcast follows the
                            // expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Error expanding.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        sendErrorBroadcast(null, srcPlaylist.id);
                    }
                }
                else {
                    // Error expanding.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports the current status field, so callers set the failure status first; a null filename
     * or id is left out of the broadcast.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Notify any listeners.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving during write sets cancelReason on
            // this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    // Returning here keeps the error status and error broadcast below for the
                    // failure paths only.
                    return;
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the in-memory and persisted copies together so that getStatus and the status field
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, which is why cancelled, loader
            // and expander are volatile.
            if (ACTION_CANCEL.equals(action)) { // Runs on the main thread, not the worker thread.
                cancelled = true;
                if (loader != null) {
                    // Tell the loader to stop.
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its cancel checks.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The preferences file name must match the one in getStatus or status reads will see UNKNOWN.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences appPrefs =
                getSharedPreferences("com.mivorio.dev842139.app960923.Audio521294.PlaylistManager", MODE_PRIVATE);
        if (appPrefs != null) {
            final SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable through getStatus
                // once setStatus returns.
                prefsEditor.commit();
            }
        }
    }
}
