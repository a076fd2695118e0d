/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so static helpers such as readStatus
 * and isLoadingOrExpanding can query progress without a service instance. The static
 * currentPlaylist is the hand-off between steps: a successful load or expand stores its result
 * there, and the expand and save requests read it, so expand needs an earlier load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which sets
 * a flag and cancels the active loader or builder; the worker checks these after loading and
 * around expansion.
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
 * a service on a separate handler thread.
 */
public class Audio521268_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the persisted status under PREFS_STATUS_KEY; the service writes
     * it and the static readers open the same file by name.
     */
    private final static String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager";
    private final static String PREFIX = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.";
    private final static String PREFS_STATUS_KEY = "STATUS";
    private final static String ACTION_LOAD = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = "com.mivorio.dev842139.app960923.Audio521268.PlaylistManager.broadcast.ERROR";
    private final static String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // One day
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it is shared by every service instance and by callers; the load and expand
     * broadcasts and setCurrentPlaylist write it, and the expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel request in onStartCommand and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; it supplies the EXTRA_STATUS value
     * of error and not-loaded broadcasts and the SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521268_PlaylistManager() {
        super("Audio521268_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which applies only when the age
     * limit is above zero; without this extra, onHandleIntent falls back to one day.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Updates the field and the preferences together, so the static readers see the same value as
     * the worker.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously on the calling thread, so the status is stored before
            // the next broadcast goes out; its boolean result is ignored.
            editor.commit();
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The status extra is whatever setStatus recorded just before, for example ERROR_LOADING or
     * CANCELLED_LOADING; the filename and id extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the field, so they show the last state written
     * by any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename ends the request with ERROR_LOADING before any
                // loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; after a
                    // cancel inside the loader it returns null and leaves the status as LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks any result, so a playlist loaded just before a cancel
                    // is dropped rather than broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            sendPlaylistLoadedBroadcast(filename, playlist);
                        } else {
                            // The not-loaded broadcast carries the reason that loadPlaylist stored
                            // in status, such as STALE or NOT_FOUND.
                            sendPlaylistNotLoadedBroadcast(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // would then throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING, so expanding with save set and no filename ends in a save error.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else
                if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that a cancel in onStartCommand or onDestroy can
                        // stop the build while it runs.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            Playlist.PlaylistBuilder playlistBuilder = builder;
                            // Id and title go through the constructor and the other metadata is
                            // copied from the current playlist; only the track list comes from the
                            // four resource arrays.
                            playlistBuilder.folder = playlist.folder;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.type = playlist.type;
                            result = playlistBuilder.setTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }
                // A builder cancelled during build outranks a result, so the partly built playlist
                // is discarded.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; the broadcast then makes the expanded result the
                    // new currentPlaylist.
                    AudioService.onPlaylistExpanded(result);
                    sendPlaylistExpandedBroadcast(result);
                    // Saving comes after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename is handled in savePlaylist as
                // ERROR_SAVING.
                savePlaylist(Audio521268_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns early only after a successful save; null or empty input and an IOException all fall
     * through to ERROR_SAVING and an error broadcast. The loader field is reused so onDestroy can
     * see it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Returns null for every failure: cancelled, not loaded, stale, file not found or IOException.
     * Each case except cancel records its own status. Example: with a max age of 86400000 and a
     * stored timestamp 172800000 ms before the start, the age exceeds the limit and the status
     * becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load, so the time spent loading is not counted in the playlist's age.
            long currentMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return playlist;
            }
            if (!loader.isLoaded()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age = currentMillisecs - loader.timestamp;
            // A negative age, meaning a timestamp later than now, also counts as stale.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.build(this);
            // FRESH is set before AudioService is notified; the caller still decides whether a
            // cancel outranks this result.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting a reason, while the builder has its own
                    // cancel method.
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.USER;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets this one.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone during SAVING so a save in progress is not cut short; the
        // builder is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.USER;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }
}
