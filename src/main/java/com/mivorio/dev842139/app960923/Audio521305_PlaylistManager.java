/*
 * Runs playlist loading, expansion and saving on one background worker thread, and reports each
 * outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and
 * onHandleIntent handles them one at a time. onStartCommand sees CANCEL at once on the main thread
 * and raises flags that the worker checks. Every status change goes through setStatus, which keeps
 * the status field and a SharedPreferences entry in step, so static helpers such as isLoading can
 * read progress from any context. The loaded or expanded playlist lives in a static field that
 * other components read and replace.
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

public class Audio521305_PlaylistManager extends IntentService
{
    /**
     * All ACTION_ and BROADCAST_ names start with this string; the EXTRA_ keys use a different
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.";
    /**
     * Preferences file that holds the persisted status under PREFS_STATUS; readStatus reads it and
     * writeStatus writes it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it
     * through setStatus on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand when CANCEL arrives and never reset, so it stays true for later
     * intents handled by this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the reader during LOAD and the writer during SAVE; onStartCommand and onDestroy cancel
     * through it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each EXPAND; a cancel from the main thread calls cancel on it, and
     * onHandleIntent checks isCancelled after building.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Shared across the process: LOAD and EXPAND replace it before broadcasting, and SAVE writes
     * whatever it holds at that moment.
     */
    static private Playlist currentPlaylist;

    public Audio521305_PlaylistManager()
    {
        super("Audio521305_PlaylistManager");
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist, so any readable saved
     * file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521305_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Lets callers outside the service check progress; returns UNKNOWN when no status has been
     * stored yet. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null))
        {
            // Playlist loading status
            if (sp.contains(PREFS_STATUS))
                result = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it on the
        // worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the loader field holds the writer, so it is left alone and a
        // write in progress is not cancelled. A load is cancelled by setting its reason rather
        // than by calling a method.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning()))
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        if ((builder != null) && (builder.isStarted() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            // Nothing to do
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Loading new playlist
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Check data validity
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load playlist
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked before the null test because a cancelled load also returns null; otherwise a
            // cancellation would be reported as PLAYLIST_NOT_LOADED instead of an error carrying
            // CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && (builder.isCancelled())))
            {
                // Loading cancelled, only broadcast the error
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                // Playlist was loaded OK
                if (playlist != null)
                {
                    // Broadcast the loaded playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sendBroadcast so that a receiver calling getCurrentPlaylist
                    // sees the new playlist.
                    Audio521305_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // Playlist wasn't loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Trying to expand current playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the whole expansion works on one playlist even if another caller
            // replaces currentPlaylist in the meantime.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Find readable data tables
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a missing filename gives null, and !"".equals(null) is true, so saveAfter
            // follows the boolean extra alone; savePlaylist then reports ERROR_SAVING for the null
            // name.
            boolean saveAfter = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Resources res = null;
            Playlist expandedPlaylist = null;

            String[] titles, descriptions;
            String[] filenames;
            String[] trackTypes;

            // Read tables
            if (cancelled)
            {
                // Expansion cancelled before it started
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
                res = getResources();
            if (res != null)
            {
                // Assigned to the field before the tables are read, so a CANCEL that arrives
                // during addTracks or build can reach it.
                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (builder != null)
                {
                    filenames = res.getStringArray(filesResId);
                    titles = res.getStringArray(titlesResId);
                    descriptions = res.getStringArray(descriptionsResId);
                    trackTypes = res.getStringArray(trackTypeResId);
                    // Build lists
                    builder.defaultArtwork = playlist.defaultArtwork;
                    builder.defaultArtist = playlist.defaultArtist;
                    builder.defaultAlbum = playlist.defaultAlbum;
                    builder.defaultGenre = playlist.defaultGenre;
                    expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                }
            }

            // Check if expansion cancelled
            if ((builder != null) && builder.isCancelled())
            {
                // Expansion cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Check for errors
            if (expandedPlaylist == null)
            {
                // Error during expansion
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // EXPANDED is stored before the player and listeners are told; when saveAfter is set,
            // savePlaylist then replaces it with SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Tell player
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
                // Broadcast new playlists
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio521305_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Save if requested
            if (saveAfter)
            {
                // Save updated playlist
                savePlaylist(expandedPlaylist, saveFilename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saving current playlist
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds now; a null playlist or a missing filename ends
            // in ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
            // Nothing to do here
        }
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and passes
     * the age check. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * it leaves LOADING unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent opening the file is not counted in its age.
                long now = System.currentTimeMillis();
                playlist = null;
                loader.open(this, filename);
                if (loader.isCancelled())
                {
                    // Cancelled
                }
                else if (loader.hasFailed())
                {
                    // Failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Check age
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000, a file stamped 90000000 ms ago gives an age
                    // above maxAge, so it is STALE; a timestamp in the future gives a negative age
                    // and is also STALE. A maxAge of 0 skips the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field, which broadcastError reads for EXTRA_STATUS, and then persists it;
     * callers set the status before broadcasting an error so the broadcast carries the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(PREFS_STATUS, newStatus);
    }

    private void writeStatus(String whichStatus, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null))
        {
            SharedPreferences.Editor edit = sp.edit();
            SharedPreferences.Editor editor = edit;
            if (editor != null)
            {
                editor.putString(whichStatus, value.name());
                // commit writes synchronously, so the value is stored before setStatus returns and
                // the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must cope with
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist savePlaylist, String saveFilename)
    {
        // A null playlist or a null or empty filename fails before any loader is created, leaving
        // the loader field as it was.
        if ((savePlaylist == null) || (saveFilename == null) || ("".equals(saveFilename)))
        {
            // Error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
        else
        {
            try
            {
                // SAVING is set before loader is replaced, so onDestroy sees SAVING and does not
                // cancel the writer.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(savePlaylist);
                if (loader == null)
                    return;
                loader.write(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFilename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy. super then queues the intent as usual, and the CANCEL branch
     * in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Signal the other thread to stop
                cancelled = true;
                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Stopping leads to onDestroy, which repeats the cancellation of any running load
                // or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
