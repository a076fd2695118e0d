/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can poll progress through the static readStatus,
 * isLoading, isExpanding and isSaving helpers without binding to the service. A successful load or
 * expansion replaces the static currentPlaylist that callers reach through getCurrentPlaylist.
 * Expansion rebuilds the current playlist with extra tracks from string-array resources and can
 * save the result afterwards. Cancel requests are caught in onStartCommand, which runs on the main
 * thread, so they can flag the loader or builder that onHandleIntent is still using.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app960923.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app960923.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521286_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app960923.Audio521286.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app960923.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev842139.app960923.Audio521286.PlaylistManager";

    /**
     * Written only through setStatus, which also mirrors it to preferences; broadcastError and the
     * not-loaded broadcast read it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance for as long as the process lives; it is
     * replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These three are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistBuilder expander = null;

    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio521286_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Also true while EXPANDING, so during an expansion isLoading and isSaving both return true.
     */
    static boolean isLoading(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0, so the file is accepted whatever its timestamp; load intents without
     * this extra get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent createLoadIntent = new Intent(ACTION_LOAD, null, context, Audio521286_PlaylistManager.class);
        createLoadIntent.putExtra(EXTRA_FILENAME, fileName);
        createLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return createLoadIntent;
    }

    public Audio521286_PlaylistManager() {
        super("Audio521286_PlaylistManager");
    }

  @Override
  public void onCreate() {
      super.onCreate();
      // Every result goes out through this broadcaster, so it must exist before the first
      // onHandleIntent call.
      broadcaster = LocalBroadcastManager.getInstance(this);
  }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is flagged as cancelled, except while SAVING, so an
        // in-progress save is left to finish; a started or running builder is cancelled outright.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here instead of in onHandleIntent because IntentService queues
        // intents, and a queued cancel would only be handled after the current job had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service also runs onDestroy, which cancels the loader and builder
                // again.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked before the null result, because a cancelled load also
                // returns null and would otherwise be reported as not loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                } else if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            {
              setStatus(PlaylistStatus.EXPANDING);
              // A local copy keeps this expansion on one playlist even if currentPlaylist changes
              // while it runs.
              final Playlist origPlaylist = currentPlaylist;
              if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
              } else {
                final String origPlaylistId = origPlaylist.id;
                // Callers must supply all four resource IDs; a missing one defaults to 0, and
                // getStringArray rejects that with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off here; a null name still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before building starts ends the request without touching
                // resources.
                if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylist.id);
                  return;
                } else if (origPlaylist != null) {
                  Resources res = getResources();
                  if (res != null) {
                    // The builder reuses the original id and name and copies title, description,
                    // subtitle and artwork, so the expanded playlist keeps the original id.
                    expander = new PlaylistBuilder(origPlaylist.id, origPlaylist.name);
                    if (expander != null) {
                      String[] files = res.getStringArray(filesResId);
                      String[] titles = res.getStringArray(titlesResId);
                      String[] descriptions = res.getStringArray(descriptionsResId);
                      String[] types = res.getStringArray(typesResId);
                      expander.title = origPlaylist.title;
                      expander.description = origPlaylist.description;
                      expander.subtitle = origPlaylist.subtitle;
                      expander.artwork = origPlaylist.artwork;
		      playlist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                  }
                }
                // Builder cancellation is checked first, since a cancelled build can also leave
                // playlist null.
                if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylistId);
                } else if (playlist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, origPlaylistId);
                } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, before currentPlaylist is
                  // replaced.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                  }
                  // The save runs after the expanded broadcast, so status moves from EXPANDED
                  // through SAVING to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) savePlaylist(playlist, fileName);
                }
              }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; if none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // see onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough; every other outcome returns null with the status set to explain why. A cancelled
     * read leaves the status at LOADING. Example: with maxAgeMillisecs 86,400,000 and a timestamp
     * 90,000,000 ms before now, time is 90,000,000, which exceeds the limit, so the status becomes
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can flag this loader while it reads.
        loader = new PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The clock is read before loading, so the age is measured from when the load started.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.isFailed()) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long time = nowMillisecs-loader.timestamp;
                // A negative age means the timestamp lies in the future, and that is treated as
                // stale too.
                if (maxAgeMillisecs > 0 && (time < 0 || time > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist and
                    // broadcasts the load.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees this saving loader but skips cancelling it
        // while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, fileName);
            // SAVED is recorded before the broadcast so receivers reading the status see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Sends the current status field, so callers set the failure status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) localIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The field and the stored preference are updated together; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs("STATUS", status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
      if (prefs != null && prefs.contains("STATUS")) {
	status = PlaylistStatus.valueOf(prefs.getString("STATUS",
	  PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
