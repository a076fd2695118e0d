/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread; the
 * intent's action picks the job. Each job records its progress through setStatus, which keeps the
 * status in a field and also writes it to private SharedPreferences so the static helpers can read
 * it from any context. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A successful load or expand replaces the static currentPlaylist, which is the only
 * input to expand and save, so something must be loaded or set before either can succeed. Cancel
 * intents are caught in onStartCommand, which sets a flag and stops the active loader or builder;
 * the worker checks for this before expanding and when a job finishes.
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

public class Audio521275_PlaylistManager extends IntentService {

    /**
     * The max age of 0 is treated by loadPlaylist as no age limit, so a stored file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Audio521275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String PREFIX = "com.mivorio.dev842139.app960923.Audio521275.PlaylistManager.";
    /**
     * Returns the prefix that every action and broadcast name in this class starts with.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * NOT_LOADED and ERROR carry the status name in EXTRA_STATUS; LOADED carries filename and
     * playlist id, EXPANDED only the id, and SAVED only the filename.
     */
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The preferences file name is the prefix without its trailing dot, so it ends in
     * "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String PREF_NAME = PREFIX.substring(0,PREFIX.length()-1);
    private static final String PREF_KEY_STATUS = "STATUS";

    // Extras use a prefix without the "Audio521275." part
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";

    /**
     * Used only when a load intent has no max-age extra: 60*60*24*1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 60L*60L*24L*1000L; // 1 day

    /**
     * Static so it outlives each service instance; written by successful loads and expansions and
     * by setCurrentPlaylist, and read as the input to expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only by a cancel intent and never cleared in this class, so once set every later load or
     * expand on the same instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; the broadcast helpers read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio521275_PlaylistManager() {
        super("Audio521275_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in progress loading or saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel handled
        // here reaches the job the worker is already running instead of waiting behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel any in progress loading or saving
            if(loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
            }
            if(builder != null) {
                builder.cancel();
            }

            // The cancel intent is still handed to super below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always passes 0, meaning
                // no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Null and empty filenames are both rejected before any file access;
                // broadcastError omits the filename extra when it is null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the Playlist manager or the loader/builder was cancelled while loading, just exit
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if(playlist != null) {
                        // Return the new playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one later expand and save intents
                            // use; status is already FRESH, set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Failed to load - tell listeners using broadcast
                        Intent broadcastIntent = new Intent();
                        // This carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // NOTE: We can only expand the playlist that has been loaded already
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    // Nothing loaded to expand, return error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
                else {
                    final String playlistId = loadedPlaylist.id;
                    Playlist playlist = null;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. Example: a null
                    // filename with the flag true passes this test, and savePlaylist then reports
                    // ERROR_SAVING after EXPANDED has been broadcast.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the builder exists, so a cancel that arrived earlier ends the
                    // job before any resources are read.
                    if (cancelled) {
                        // Expansion cancelled, return error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,loadedPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources == null) {
                            // No Resources available, return error
                            playlist = null;
                        }
                        else {
                            // Expand the loaded Playlist
                            playlist = null;
                            // Stored in the field so a cancel intent or onDestroy can reach it
                            // while tracks are added and built; the new playlist keeps the loaded
                            // playlist's id and title.
                            builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (builder != null) {
                                // Track data from the resource arrays
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Build the expanded playlist
                                builder.author = loadedPlaylist.author;
                                builder.artworkUrl = loadedPlaylist.artworkUrl;
                                builder.description = loadedPlaylist.description;
                                builder.link = loadedPlaylist.link;
                                playlist = builder
                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Do not report "expanded" if we were cancelled!
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the audio service that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        // Return the new playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist if requested
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }

                    }
                    else {
                        // Failed to expand - tell listeners using broadcast
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was last loaded, expanded or set; with none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded without cancel or failure and is fresh
     * enough, leaving the outcome in status as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled load returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading is not added to the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with the default 86,400,000 ms, a timestamp two hours old gives an
                    // age of 7,200,000 and is FRESH, one 25 hours old gives 90,000,000 and is
                    // STALE, and a timestamp later than now gives a negative age and is also
                    // STALE; a max age of 0 or less accepts any age.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader built around it; a null playlist or a null or empty
     * filename fails with ERROR_SAVING and an error broadcast without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets a cancel intent reach the save; onDestroy skips it because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // Save the current playlist
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Tell listeners that playlist has been saved + the saved filename
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Failed to save - tell listeners using broadcast
                    broadcastError(filename,null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Failed to save - tell listeners using broadcast
            broadcastError(filename,null);
        }
    }

    /**
     * Every failure goes out under the same ERROR action, so receivers tell failures apart by
     * EXTRA_STATUS; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the stored copy in step; the stored copy is what readStatus and the
     * static is... helpers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS,status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key,value.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to send its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the enum constant named by the
     * stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus v = defaultValue;

        SharedPreferences sp = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            v = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, defaultValue.name()));
        }

        return v;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the stored status rather than a live service, so they report the last status
     * written even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio521275_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio521275_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio521275_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
