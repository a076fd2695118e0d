/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records its state through
 * setStatus, which keeps it in a volatile field for this instance and in shared preferences, so
 * the static getStatus and is* helpers can read it from another component's context. A successful
 * load or expand replaces the static current playlist, which expand and save then work on. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags and cancels the
 * loader or builder that the worker thread checks after each step.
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

public class Audio521206_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and can be read through getCurrentPlaylist when
     * no service is running.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio521206_PlaylistManager() {
        super("Audio521206_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, paramContext,
                Audio521206_PlaylistManager.class);
        i.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", paramString);
        i.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file, leaving the
     * status to tell which; only the success path sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, paramString);
                // A cancelled or failed load returns no playlist.
                if (loader.isCancelled()) {
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before
                    // startTime, age is 90000000, which is over the limit, so the result is STALE;
                    // a timestamp later than startTime gives a negative age and is also STALE.
                    long age = startTime - loader.timestamp;
                    if ((paramLong > 0) && ((age < 0) || (age > paramLong))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper paramActivity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot and has to match
        // the one saveStatus writes to; a missing STATUS key gives UNKNOWN, and valueOf throws
        // IllegalArgumentException if the stored text names no constant.
        SharedPreferences preferences = paramActivity.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if ((preferences != null) &&
                (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app960923.Audio521206.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        // A null or empty filename ends as ERROR_SAVING, and the error broadcast then carries no
        // filename extra when it is null.
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a saving loader, which is why onDestroy checks for SAVING
        // before marking the loader cancelled.
        loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (loader != null) {
            try {
                loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(paramString);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(paramString, null);
            }
        }
    }

    /**
     * The field is set first, so broadcasts built right after see the new value; commit writes to
     * disk synchronously before returning.
     */
    private void setStatus(PlaylistStatus paramStatus) {
        status = paramStatus;
        saveStatus("STATUS", paramStatus);
    }

    private void broadcastPlaylistSaved(String paramString) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String paramString, PlaylistStatus paramStatus) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(paramString, paramStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers call setStatus before this; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS", status.name());
        if (paramString1 != null) {
            localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramActivity) {
        // These helpers read the persisted status, so they report the last value written even
        // after the service has stopped.
        return getStatus(paramActivity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramActivity) {
        PlaylistStatus status = getStatus(paramActivity);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramActivity) {
        PlaylistStatus status = getStatus(paramActivity);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; Android calls onCreate before it delivers any intent,
        // so it is set before onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so a service stopped mid-save does not flag
        // its loader.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isPending()) || (loader.isRunning()))) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((builder != null) &&
                ((builder.isPending()) || (builder.isRunning()))) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see a load
                // start even if it is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = paramIntent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A builder left cancelled by an earlier expand also counts here; a cancelled load
                // has left the status at LOADING, and this replaces it with CANCELLED_LOADING.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds a new playlist from the current one, so with no current
                // playlist it ends at ERROR_EXPANDING with no filename or id.
                Playlist localPlaylist = currentPlaylist;
                if (localPlaylist != null) {
                    Playlist playlist = null;
                    String publicId = localPlaylist.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so the intent
                    // must carry all four ids.
                    int filesId = paramIntent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = paramIntent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = paramIntent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = paramIntent.getIntExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = paramIntent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, which is not equal to "", so the flag alone
                    // decides; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (paramIntent.getBooleanExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current one's id, title, description,
                            // author, image URL and category, and takes its tracks from the four
                            // string arrays.
                            builder = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                builder.description = localPlaylist.description;
                                builder.author = localPlaylist.author;
                                builder.imageUrl = localPlaylist.imageUrl;
                                builder.category = localPlaylist.category;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is reached when the builder was cancelled from onStartCommand while
                    // building.
                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, publicId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is set before any save, which then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, publicId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and turns a null current playlist or filename
                // into ERROR_SAVING.
                savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can act
        // while the worker thread is still busy; the intent still passes to super and is queued,
        // and onHandleIntent does nothing with it.
        if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf with no id stops the service; onDestroy then cancels any pending or running
            // loader or builder.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
