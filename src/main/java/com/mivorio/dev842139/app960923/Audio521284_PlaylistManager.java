/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * writes it to a field and to SharedPreferences, so the static isLoading/isSaving/isExpanding
 * helpers can read it from other components even after the service has stopped. The static
 * currentPlaylist links the requests: a successful load or expand stores it, and expand and save
 * read it, so expand needs an earlier load or setCurrentPlaylist call. ACTION_CANCEL is acted on
 * in onStartCommand on the main thread, and onDestroy also cancels running work, which is why the
 * loader, builder and flags are volatile.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521284_PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings all begin with the value getIntentPrefix returns, so receivers
     * can filter on that prefix.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a different prefix without the Audio521284 segment, so they do not start with
     * getIntentPrefix.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The preferences file and key that hold the persisted status as an enum constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance while the process lives. It is set on the
     * worker thread and by setCurrentPlaylist, and it is not volatile.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never reset, so later load or expand intents handled by
     * this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the status that broadcasts report; readStatus reads the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521284_PlaylistManager() {
        super("Audio521284_PlaylistManager");
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which failure
     * happened. The filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (j <= 0), so any saved playlist
     * is accepted. Without this extra, onHandleIntent defaults to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio521284_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getIntentPrefix() {
        return "com.mivorio.dev842139.app960923.Audio521284.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the result reflects the last status set by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. Cancelled
     * loads leave the status untouched; failed loads set ERROR_LOADING, and the other cases set
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String str, long j) {
        // A new loader replaces any earlier one. It is stored in the field so onStartCommand and
        // onDestroy can cancel it while load runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            // Default failure status: a FileNotFoundException switches it to NOT_FOUND, and any
            // other IOException keeps ERROR_LOADING.
            PlaylistStatus playlistStatus = PlaylistStatus.ERROR_LOADING;
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, str);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (!this.playlistLoader.isCancelled()) {
                        setStatus(playlistStatus);
                    }
                    return null;
                }
                // Age is the current time minus the saved timestamp. For example, with j =
                // 86400000 and a save 3600000 ms ago, j2 = 3600000 fits and the result is FRESH. A
                // negative age, meaning a timestamp in the future, counts as stale when j > 0.
                long j2 = currentTimeMillis - this.playlistLoader.timestamp;
                // A non-positive maximum age means the saved playlist never goes stale.
                if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                    playlist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here; the caller in onHandleIntent separately stores
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        // A missing file or key gives UNKNOWN. A stored string that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void savePlaylist(Playlist playlist, String str) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, with no
        // playlist id in the broadcast.
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader to write it, and the loader is kept in
        // playlistLoader. While the status is SAVING, onDestroy leaves it running.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(str);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change is persisted at once so the static query helpers and readStatus see it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatusPref(PREFS_STATUS, playlistStatus);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress. The builder is cancelled
        // whenever it is running or pending.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        String action;
        // A null intent or action is ignored without any status change.
        if (intent != null && (action = intent.getAction()) != null) {
            if (action.equals(ACTION_LOAD_PLAYLIST)) {
                // LOADING is persisted before the filename is checked, so an empty filename moves
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // After loading, the playlist counts as cancelled if the service flag or the
                // loader is cancelled. playlistExpander keeps the builder from any earlier expand
                // in this instance, so its cancelled state also turns a load into
                // CANCELLED_LOADING.
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())) {
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (loadPlaylist != null) {
                            if (loadPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced only on success, so later expand and
                                // save requests work on this playlist.
                                currentPlaylist = loadPlaylist;
                                intent2.putExtra(EXTRA_FILENAME, stringExtra);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                                this.broadcastManager.sendBroadcast(intent2);
                                return;
                            }
                            return;
                        }
                        // A null result means stale, not found or failed. The broadcast carries
                        // the status loadPlaylist set, so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart.
                        Intent intent3 = new Intent();
                        intent3.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra(EXTRA_STATUS, this.status.name());
                        intent3.putExtra(EXTRA_FILENAME, stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(stringExtra, null);
            } else if (action.equals(ACTION_EXPAND_PLAYLIST)) {
                Playlist playlist2 = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the shared current playlist. If there is none, it ends as
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist3 = currentPlaylist;
                if (playlist3 != null) {
                    String str = playlist3.id;
                    // Each of the four array resource ids must be supplied. A missing extra gives
                    // 0, which getStringArray rejects by throwing Resources.NotFoundException.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Save-after-expand needs the flag and a non-empty filename. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean z = !"".equals(stringExtra2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once before building, so a cancel that arrives
                    // during the build is caught through the builder instead (see the check after
                    // the build).
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist3.id);
                        playlist3 = null;
                        return;
                    } else if (playlist3 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder copies the metadata of the current playlist, then adds
                            // tracks from the four string arrays and builds a new playlist.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist3.id, playlist3.title);
                            if (this.playlistExpander != null) {
                                Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
                                playlistBuilder.description = playlist3.description;
                                playlistBuilder.author = playlist3.author;
                                playlistBuilder.imageUrl = playlist3.imageUrl;
                                playlistBuilder.link = playlist3.link;
                                playlist2 = playlist3;
                                playlist3 = this.playlistExpander.addTracks(resources.getStringArray(intExtra), resources.getStringArray(intExtra2), resources.getStringArray(intExtra3), resources.getStringArray(intExtra4)).build();
                            } else {
                                playlist3 = null;
                            }
                        } else {
                            playlist3 = null;
                        }
                    } else {
                        playlist2 = null;
                        playlist3 = null;
                    }
                    // A builder cancelled during the build, by onStartCommand or onDestroy, is
                    // reported with the id captured before the build.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str);
                    } else if (playlist3 != null) {
                        // On success, AudioService is told, then currentPlaylist is replaced and
                        // the EXPANDED broadcast is sent, all before any optional save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist3);
                        if (playlist3 != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent4.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist3;
                            intent4.putExtra(EXTRA_PLAYLIST_ID, playlist3.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        if (z) {
                            // The save runs inline on the worker thread and moves the status on
                            // from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist3, stringExtra2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action.equals(ACTION_SAVE_PLAYLIST)) {
                // SAVING is set before the input check in savePlaylist, so invalid input moves
                // SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (action.equals(ACTION_CANCEL)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancel is handled here because onStartCommand runs on the main thread right away, while
        // onHandleIntent handles intents one at a time. The cancel intent is still passed to
        // super, so it is queued and later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }

    /**
     * commit writes synchronously on the calling thread, and its result is ignored.
     */
    private void saveStatusPref(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }
}
