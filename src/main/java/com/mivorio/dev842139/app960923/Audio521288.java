/*
 * Drives a playlist screen for an audio player. It builds or loads a playlist, shows it in a
 * RecyclerView, and relays play, pause, stop, seek, shuffle and repeat actions to a bound
 * AudioService, then mirrors that service's state back into the controls. Playback and playlist
 * events arrive as local broadcasts, registered in onStart and unregistered in onStop. A separate
 * playlist manager service loads, saves and expands playlists, and its results replace the shared
 * playlist field. Per-track context menu actions set ringtones, share, download, manage the cache
 * or show a track info dialog, and sound actions pass a write-settings and storage permission
 * chain first.
 */
package com.mivorio.dev842139.app960923;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own track click and track
 * menu listener, which is why refreshPlaylistView passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Audio521288 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Handles results from the playlist manager service and is registered on the local broadcast
     * manager only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * LOADED and EXPANDED both swap in the manager's current playlist and carry over the
         * repeat and shuffle modes in effect before the swap. Only LOADED saves the result and
         * refreshes the player. Only EXPANDED stops the refresh progress view, and it does so even
         * when no playlist came back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist against the old one. It is true when the service has no
                // playlist or holds the same playlist, and false when no service is bound.
                boolean hadCurrentPlaylistInService = Audio521288.this.audioService != null ? Audio521288.this.audioService.getPlaylist() == null || Audio521288.this.audioService.getPlaylist().isSamePlaylist(Audio521288.this.playlist) : false;
                // Read before the swap as well, since getRepeatMode and getShuffleMode fall back
                // to the current playlist when getPrefs returns null.
                Playlist.RepeatMode curRepeatMode = Audio521288.this.getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = Audio521288.this.getShuffleMode();
                // A null result leaves the old playlist and the whole UI untouched.
                Playlist playlist = Audio521288_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio521288.this.playlist = playlist;
                    Audio521288.this.playlist.repeatMode = curRepeatMode;
                    Audio521288.this.playlist.shuffleMode = curShuffleMode;
                    // Lets the service's copy keep its current track and playback state before the
                    // list view is rebound to the new instance.
                    Audio521288.this.syncServicePlaylist(Audio521288.this.playlist);
                    Audio521288.this.refreshPlaylistView();
                    Audio521288.this.updateShuffleIcon(Audio521288.this.getShuffleMode());
                    Audio521288.this.updateRepeatIcon(Audio521288.this.getRepeatMode());
                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current playlist again.
                    Audio521288.this.savePlaylist();
                    // The new instance is pushed again, and the start position reset, only when
                    // the service was already on this playlist or had none. A service busy with
                    // another playlist keeps that playlist.
                    if (hadCurrentPlaylistInService) {
                        Audio521288.this.audioService.setPlaylist(Audio521288.this.playlist);
                        Audio521288.this.audioService.startPosition = 0;
                    }
                    Audio521288.this.refreshPlayerUi();
                    // Restarts the time blink when the service sits paused on this playlist,
                    // matching what the Paused state broadcast does.
                    if (Audio521288.this.audioService != null && Audio521288.this.isPlayingCurrentPlaylist() && Audio521288.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio521288.this.blinker != null) {
                        Audio521288.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // the manager.
                Audio521288.this.expandPlaylist();
            } else if ("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hadCurrentPlaylistInService = Audio521288.this.audioService != null ? Audio521288.this.audioService.getPlaylist() == null || Audio521288.this.audioService.getPlaylist().isSamePlaylist(Audio521288.this.playlist) : false;
                Playlist.RepeatMode curRepeatMode = Audio521288.this.getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = Audio521288.this.getShuffleMode();
                Playlist playlist = Audio521288_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio521288.this.playlist = playlist;
                    Audio521288.this.playlist.repeatMode = curRepeatMode;
                    Audio521288.this.playlist.shuffleMode = curShuffleMode;
                    Audio521288.this.syncServicePlaylist(Audio521288.this.playlist);
                    Audio521288.this.refreshPlaylistView();
                    Audio521288.this.updateShuffleIcon(Audio521288.this.getShuffleMode());
                    Audio521288.this.updateRepeatIcon(Audio521288.this.getRepeatMode());
                    if (hadCurrentPlaylistInService) {
                        Audio521288.this.audioService.setPlaylist(Audio521288.this.playlist);
                        Audio521288.this.audioService.startPosition = 0;
                    }
                }
                // Stops the refresh action's progress view whether or not a playlist was obtained.
                Audio521288.this.hideRefreshAction();
            } else if (!"com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio521288.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts from the audio service into the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every broadcast is ignored unless the bound service is playing this activity's
            // playlist, so playback of a different list leaves these controls alone.
            if (Audio521288.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String strPlaybackState = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state extra. The player type extra is
                    // read but its value is not used.
                    switch (AudioService.PlaybackState.valueOf(strPlaybackState)) {
                        // A new track is starting: show its title and the pause button, stop any
                        // blink, and reset the seek bar and time label to zero.
                        case Preparing:
                            if (Audio521288.this.audioService != null) {
                                Audio521288.this.setTrackTitle(Audio521288.this.audioService.getNowPlayingText());
                            }
                            Audio521288.this.updatePlayPauseButtons(true);
                            Audio521288.this.stopTitleBlink();
                            if (Audio521288.this.seekBar != null) {
                                Audio521288.this.seekBar.setProgress(0);
                            }
                            Audio521288.this.setCurrentTime("0:00");
                            break;
                        // The cached seek bar is cleared in onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (Audio521288.this.seekBar == null) {
                                Audio521288.this.seekBar = (SeekBar) Audio521288.this.findViewById(R.id.seekbar);
                            }
                            if (Audio521288.this.seekBar != null) {
                                Audio521288.this.seekBar.setProgress(0);
                            }
                            Audio521288.this.setCurrentTime("0:00");
                            Audio521288.this.updatePlayPauseButtons(false);
                            Audio521288.this.stopTitleBlink();
                            // On stop the title is cleared unless it already shows the no-track
                            // text.
                            if (Audio521288.this.statusText != null && !Audio521288.this.statusText.equals(Audio521288.this.getString(R.string.no_track))) {
                                Audio521288.this.setTrackTitle("");
                            }
                            break;
                        // While paused, the current-time label blinks until a Preparing, Stopped
                        // or Playing state stops it.
                        case Paused:
                            Audio521288.this.updatePlayPauseButtons(false);
                            if (Audio521288.this.blinker != null) {
                                Audio521288.this.blinker.start();
                            }
                            break;
                        // refreshPlayerUi reloads duration and position and starts the one-second
                        // progress updater.
                        case Playing:
                            Audio521288.this.refreshPlayerUi();
                            Audio521288.this.updatePlayPauseButtons(true);
                            Audio521288.this.stopTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the per-row state shown by the
                    // adapter follows the service.
                    RecyclerView.Adapter adapter = Audio521288.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (Audio521288.this.seekBar != null) {
                        int curPos = intent.getIntExtra("com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0);
                        Audio521288.this.seekBar.setProgress(curPos);
                        Audio521288.this.setCurrentTime(TimeFormatter.format(curPos));
                    }
                } else if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT");
                    // Empty or null text becomes the no-track string. When the service is stopped
                    // and the title shows something other than the no-track text, the title is
                    // blanked instead of showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio521288.this.getString(R.string.no_track);
                    } else if (Audio521288.this.audioService != null && Audio521288.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio521288.this.statusText != null && !Audio521288.this.statusText.equals(Audio521288.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio521288.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(intentAction) && "com.mivorio.dev842139.app960923.broadcast.ERROR".equals(intentAction)) {
                    String statusMessage = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        Audio521288.this.setTrackTitle(statusMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app960923.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist, cache service and audio service the background pass reads
         * through this reference.
         */
        Audio521288 owner;

        /**
         * Returns true when any cache entry was changed, so onPostExecute knows to redraw the
         * list. With an audio service bound, each entry is reconciled for its download flag,
         * queued downloads and play state. Without one, only the download flag is checked against
         * the files on disk. Cancellation is checked between items, not within one.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // Both policies are read once per pass, so a policy change during the loop is only
                // seen on the next run.
                boolean allowRemoteCache = CachePolicy.isCacheAccessible();
                boolean allowStreamCache = CachePolicy.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and the current-item branch below is never entered
                    // because isPlayingCurrentPlaylist is false.
                    AudioItem currentAudioItem = isPlayingCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                            // Items without a cache entry skip reconciliation but can still be
                            // given a play state below if they are the current item.
                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // Example: an entry flagged as downloaded whose file was deleted
                                // fails cachedFileExists, so its flag is cleared and the pass
                                // reports a change.
                                if (cacheItem.downloaded) {
                                    if (!allowRemoteCache || !this.owner.cachedFileExists(cacheItem.filePath)) {
                                        this.owner.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowRemoteCache && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        this.owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Read from the entry fetched before the updates above, so a state
                                // just set to NONE is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued only when downloads are allowed and
                                // the item is a downloadable, non-live track. Re-queueing does not
                                // mark the pass as changed.
                                if (allowStreamCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentAudioItem)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. In any other service state, continue
                            // leaves the item untouched.
                            if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        audioCacheService = this.owner.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.owner.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.owner.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, cacheState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no play states are touched; only the
                    // downloaded flag and the DOWNLOADED state are checked against the files.
                    int count2 = this.owner.playlist.getCount();
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem audioItem2 = this.owner.playlist.getItem(i2);
                        if (audioItem2 != null) {
                            String uri2 = audioItem2.uri;
                            if (this.owner.cacheService.hasItem(uri2)) {
                                CacheItem cacheItem2 = this.owner.cacheService.getItem(uri2);
                                if (cacheItem2.downloaded) {
                                    if (!allowRemoteCache || !this.owner.cachedFileExists(cacheItem2.filePath)) {
                                        this.owner.cacheService.setItemDownloaded(uri2, false);
                                        updated = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowRemoteCache && this.owner.cachedFileExists(cacheItem2.filePath)) {
                                        this.owner.cacheService.setItemDownloaded(uri2, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only if the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean caching) {
            if (!isCancelled() && caching.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Named preferences file holding the shuffle and repeat choices. It is separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app960923.AudioActivity", 0);
    }

    /**
     * Defaults to OFF when nothing is stored, so the result is non-null whenever the preferences
     * object exists. valueOf throws if a stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Defaults to SEQUENTIAL under the PLAYLIST_MODE key, which applyShuffleMode writes. A stored
     * name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Stores the first fully visible row in the activity-private preferences, saving -1 (no fully
     * visible row) as 0. It also stores the playlist's playback state and current index.
     * restoreListPosition reads listIndex back.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist. Receivers, play/pause buttons and the seek bar are all gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, no check is made and true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressPending and
     * replayed by onCreateOptionsMenu; otherwise the action view is expanded at once.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
            return;
        }
        this.startProgressPending = true;
    }

    /**
     * Always clears the pending flag, so a later menu creation won't start the progress view.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its label: 1 to ringtone, 2 to notification sound, 4 to alarm sound.
     * Type 3 and any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so the field can
     * stay non-null after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Download, queue and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Inflated by onCreateDialog for dialog 2, filled in onPrepareDialog, and read for its scroll
     * offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These track info fields are set by setTrackInfo and carried across recreation by
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. A non-null value restored in onCreate makes
     * an expandable playlist load with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Set from a failed live-stream fetch and compared with an item's uri by isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist resources can be expanded through the manager. It gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and null whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. Playlist broadcasts replace it, and onServiceConnected
     * replaces it with the service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private CacheRequest playlistObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Stays -1 until onCreate resolves it through AppInfo.
     */
    int appNameId = -1;

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts, appends the uri for
     * shareable items, and wraps the result in the listening_to string. Example: title T, no
     * album, artist A, year Y gives "T (A, Y)". With no title the uri alone is used, and a null
     * item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                nowPlayingText = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks, in order: external storage mounted, playlist present, item found at a valid
     * position, not a live stream, and telephony available when a ringtone (type 1) is asked for.
     * Each failing step shows a long toast. On success, SetRingtoneService receives the item, the
     * playlist's audio folder and the type.
     */
    private void setAsRingtoneOfType(int position, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), 1).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), 1).show();
        }
    }

    /**
     * Both hold -1 when no request is pending. pendingRingtoneType carries the track position
     * handed in by the context menu, which later becomes the position argument of
     * setAsRingtoneOfType.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Request codes 1, 2 and 3 resume setting a ringtone, notification or alarm sound (types 1, 2
     * and 4) for the stored track when the first result is 0, the granted value. Other codes go to
     * the superclass. The pending pair is cleared in every case, so a denied request has to start
     * over from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == 0;
        switch (requestCode) {
            case 1:
                if (granted) {
                    setAsRingtoneOfType(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (granted) {
                    setAsRingtoneOfType(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (granted) {
                    setAsRingtoneOfType(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers dismissal by back press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancellistener).create().show();
    }

    /**
     * Records the request first so the rationale dialog and the permission callback can resume it.
     * Without the storage permission, it shows a rationale dialog or requests the permission
     * directly with the same request code. With the permission, the sound is set at once and the
     * pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only
                        // the positive path keeps the pending pair, for onRequestPermissionsResult
                        // to use.
                        switch (which) {
                            case -2:
                                Audio521288.this.pendingRequestCode = -1;
                                Audio521288.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio521288.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio521288.this.pendingRequestCode);
                                return;
                            default:
                                Audio521288.this.pendingRequestCode = -1;
                                Audio521288.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521288.this.pendingRequestCode = -1;
                        Audio521288.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, matching
            // getRingtoneTypeLabel.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOfType(ringtoneType, 1);
                    break;
                case 2:
                    setAsRingtoneOfType(ringtoneType, 2);
                    break;
                case 3:
                    setAsRingtoneOfType(ringtoneType, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Tints for active controls and for the shuffle and repeat indicators. Both start from the
     * same constant and are replaced in applyThemeColors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true once the connection arrives. bindRequested covers the gap between
     * bindService and that callback, so onStart and playTrack don't bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read when building and handling the track context menu and the share
     * option; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Blink phase, flipped by blinker on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether the title may be cleared or replaced.
     */
    private String statusText;
    /**
     * Created with the activity, so posting to it runs dialog changes on the activity's main
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed once, by
     * onServiceConnected or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, the controls are refreshed first, then the service and activity playlists are
     * reconciled, then any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service instance. The cast expects a
            // ServiceBinder from a service in the same process.
            Audio521288.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio521288.this.serviceBound = true;
            Audio521288.this.refreshPlayerUi();
            if (Audio521288.this.audioService != null && Audio521288.this.isPlayingCurrentPlaylist() && Audio521288.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio521288.this.blinker != null) {
                Audio521288.this.blinker.start();
            }
            if (Audio521288.this.playlist != null && Audio521288.this.audioService != null) {
                Playlist servicePlaylist = Audio521288.this.audioService.getPlaylist();
                // A service holding the same non-empty playlist wins: its instance replaces the
                // activity's, so both share current index and order. A service with no playlist or
                // an empty one is given the activity's list instead. A different non-empty
                // playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (Audio521288.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio521288.this.playlist = servicePlaylist;
                        Audio521288.this.audioService.startPosition = 0;
                        Audio521288.this.audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio521288.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio521288.this.audioService.setPlaylist(Audio521288.this.playlist);
                    Audio521288.this.audioService.startPosition = 0;
                    Audio521288.this.audioService.setShouldResume(false);
                }
                // Auto-play runs here when the playlist was ready before the service connected;
                // refreshPlaylistView covers the opposite order.
                if (Audio521288.this.autoPlayTrack >= 0) {
                    Audio521288.this.playTrack(Audio521288.this.autoPlayTrack);
                    Audio521288.this.autoPlayTrack = -1;
                    Audio521288.this.autoPlayFirst = false;
                } else if (Audio521288.this.autoPlayFirst) {
                    Audio521288.this.playTrack(0);
                    Audio521288.this.autoPlayFirst = false;
                }
            }
            Audio521288.this.updateShuffleIcon(Audio521288.this.getShuffleMode());
            Audio521288.this.updateRepeatIcon(Audio521288.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio521288.this.serviceBound = false;
        }
    };

    /**
     * Asks the user for system-settings write access. On OK it opens the system screen for this
     * package with request code 50, and onActivityResult resumes with the stored request code and
     * track index. Negative, other buttons and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio521288.this.pendingRequestCode = -1;
                        Audio521288.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app960923"));
                        Audio521288.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio521288.this.pendingRequestCode = -1;
                        Audio521288.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio521288.this.pendingRequestCode = -1;
                Audio521288.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * As soon as the cache service connects, it selects the shared cache file and then calls
     * mergeAndDelete with the activity-named file, in that order. Disconnection also clears
     * playlistObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            Audio521288.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio521288.this.cacheBound = true;
            Audio521288.this.cacheService.selectCache("audio_cache.dat");
            Audio521288.this.cacheService.mergeAndDelete("Audio521288_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio521288.this.cacheBound = false;
            Audio521288.this.playlistObserver = null;
        }
    };
    /**
     * A single Toast is reused by showToast, so a new message replaces the shown one instead of
     * queueing after it.
     */
    private Toast toast = null;
    /**
     * Each tick flips the current-time label between visible and invisible. stopTitleBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio521288.this.currentTimeView != null) {
                if (Audio521288.this.blinkVisible) {
                    Audio521288.this.currentTimeView.setVisibility(0);
                } else {
                    Audio521288.this.currentTimeView.setVisibility(4);
                }
                Audio521288.this.blinkVisible = !Audio521288.this.blinkVisible;
            }
        }
    });

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * loadRepeatPref returns non-null whenever the preferences object exists, so the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode preferredRepeatMode = loadRepeatPref();
        if (preferredRepeatMode != null) {
            return preferredRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode: the stored preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode preferredShuffleMode = loadShufflePref();
        if (preferredShuffleMode != null) {
            return preferredShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE tints the current icon active. Any
     * other value tints it inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int mode;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mode = this.inactiveColor;
                    break;
                case SHUFFLE:
                    mode = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, saves it as PLAYLIST_MODE and
     * updates the icon. The service copy is shuffled only when there is no local playlist or its
     * order differs from the freshly shuffled local list, so matching orders are not reshuffled.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String strToastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (strToastMsg != null && strToastMsg.length() > 0) {
            showToast(strToastMsg);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive, and ONE_TRACK the repeat-one icon tinted
     * active. ALL_TRACKS uses the plain icon tinted active, because the final setColorFilter
     * replaces the colorPrimary filter set just before.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int mode;
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mode = this.activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    mode = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, then saves it under REPEAT_MODE so
     * getRepeatMode returns it. The toast is skipped for null or empty text, which is what the
     * options menu passes.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String strToastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (strToastMsg != null && strToastMsg.length() > 0) {
            showToast(strToastMsg);
        }
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play first hands the activity's playlist to the service, so it switches the service
            // to this list. It starts at the playlist's current index, or 0 without a playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent2.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent2.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                startService(intent2);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it is on this playlist. Otherwise they
            // just move the playlist's current index and redraw the list, without playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id carries the track position and the group id selects the action. An id of -1 or
     * an unknown group goes to the superclass. Groups 1 to 3 set a sound after the permission
     * chain, 4 shares, 6 shows track info, 11 to 13 download with auto-play, queue or cancel, 14
     * and 15 play, 16 to 18 pause, stop or rewind, and 19 removes from the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Without write-settings access, the settings screen is requested first; the
                    // storage permission is checked only after that returns.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem2 = this.playlist.getItem(trackIndex);
                    if (audioItem2 != null) {
                        this.pendingTrackInfoItem = audioItem2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem3 = this.playlist.getItem(trackIndex);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.trackType.isLiveStream()) {
                        // Builds the intent handed to the download: when fired, it plays this
                        // track on AudioService. It carries the playlist id, the manager's prefs
                        // name, the title, and a pending intent that loads the saved playlist
                        // file.
                        int downloadIntentId = IdGenerator.nextId();
                        Playlist playlist2 = this.playlist;
                        String audioItemTitle = audioItem3.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app960923.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX", Audio521288_PlaylistManager.getPrefsName());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TITLE", audioItemTitle);
                        }
                        Intent playlistLoadIntent = Audio521288_PlaylistManager.createLoadIntent(this, "Audio521288_playlist.json");
                        // Both pending intents take fresh ids from IdGenerator, so each is kept
                        // apart from earlier pending intents with the same action.
                        playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same pending intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem3.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem3.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem4 = this.playlist.getItem(trackIndex);
                    if (audioItem4 != null && audioItem4.isDownloadable() && !audioItem4.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(audioItem4.uri);
                        } else {
                            Intent downloadIntent2 = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem4.uri);
                            downloadIntent2.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem5 = this.playlist.getItem(trackIndex);
                    if (audioItem5 != null) {
                        this.cacheService.cancelDownload(audioItem5.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track. The start position is reset and resume disabled first.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setShouldResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setShouldResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean trackChanged = false;
                    // Rewinding the current track seeks the service to 0 and also zeroes the
                    // cached progress. Any other track only has its cached progress zeroed, which
                    // needs the cache service bound.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setShouldResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                        trackChanged = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                        trackChanged = true;
                    }
                    if (trackChanged) {
                        RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem6 = this.playlist.getItem(trackIndex);
                    if (audioItem6 != null) {
                        if (this.cacheService == null) {
                            Intent cacheRemoveIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheRemoveIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem6.uri);
                            startService(cacheRemoveIntent);
                        } else {
                            this.cacheService.removeFromCache(audioItem6.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the playlist to the index, then plays only if the adapter yields an item and a service
     * is bound. The service gets this playlist, a zero start position and no resume, then a play
     * intent with the index. If the connection has not been made yet, the same intent is used to
     * bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem2 = null;
        // The item comes from the adapter, so nothing is played before refreshPlaylistView has set
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem2 = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem2 != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setShouldResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521288_activity_title);
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list and restores saved dialog and
     * menu state. It then gets the playlist: it waits for a broadcast if the manager is already
     * loading or expanding, asks the manager to load the saved file if the resources are
     * expandable, and otherwise builds the list from resource arrays. Binding happens later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521288_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton button2 = (ImageButton) findViewById(R.id.next);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        ImageButton button5 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button5 != null) {
            button5.setOnClickListener(this);
        }
        ImageButton button6 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button6 != null) {
            button6.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean showTrackInfoState = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the LastBad7Html key written by onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showTrackInfoState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the visible title at once; setTrackTitle also looks up the title view.
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is busy, the result will arrive as a broadcast, so nothing is built
        // here. On a fresh start the expandable flags are computed; after recreation the restored
        // ones are kept.
        if (Audio521288_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521288_track_types, R.array.Audio521288_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion shows the refresh progress view; a plain load does not.
            if (Audio521288_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521288_track_types, R.array.Audio521288_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A maximum age of 0 is passed while a track info dialog is being restored, and
                // 86400000 ms otherwise.
                loadPlaylist((this.showingTrackInfo || showTrackInfoState) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder aBuilder = new Playlist.PlaylistBuilder(this);
                aBuilder.name = "Audio521288/playlist_13";
                // Built from four parallel resource arrays. The id is the class name, the same id
                // expandPlaylist gives its playlist.
                Playlist.PlaylistBuilder trackBuilder = aBuilder.addTracks(this, R.array.Audio521288_track_files, R.array.Audio521288_track_titles, R.array.Audio521288_track_descriptions, R.array.Audio521288_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        // 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 means no toolbar accent is known yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Pending auto-play starts only if the service is stopped, or paused on a
     * different playlist. It does not interrupt playback, nor a pause on this list. Once a
     * playlist and service exist, the request is dropped either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio521288));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean currentPlaylistIsInService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylistIsInService)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayFirst = false;
                } else if (this.autoPlayFirst) {
                    boolean currentPlaylistIsInService2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylistIsInService2)) {
                        playTrack(0);
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Shows share as an action when enabled, and keeps the refresh item only when the playlist can
     * be refreshed. A refresh started before the menu existed is shown now, from
     * startProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items. Shuffle items are applied but still reach the superclass
     * because handled stays false. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, ignoring the no-track string,
                // plus the current item's uri when it is shareable. Without a service track, it is
                // built from the playlist's current item, and as a last resort from the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentItemString = this.audioService.getNowPlayingText();
                    if (currentItemString != null && currentItemString.length() > 0 && !currentItemString.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentItemString);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Records the text in statusText even when the view can't be found, so refreshPlayerUi and the
     * receivers can compare against it.
     */
    private void setTrackTitle(String strTrackName) {
        this.statusText = strTrackName;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(strTrackName);
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist;
     * otherwise play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Does nothing while the time view is not yet cached.
     */
    private void stopTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * The time view is cached on first use.
     */
    private void setCurrentTime(String strValue) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(strValue);
        }
    }

    private void setTotalTime(String strValue) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(strValue);
        }
    }

    /**
     * While the service plays, this posts itself on the seek bar every 1000 ms, moving the bar and
     * the time label; a position of -1 shows 0:00. It stops rescheduling once playback stops, or
     * when the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio521288.this.audioService != null) {
                if (Audio521288.this.seekBar != null) {
                    int curPos = Audio521288.this.audioService.getCurrentPosition();
                    if (curPos != -1) {
                        Audio521288.this.seekBar.setProgress(curPos);
                        Audio521288.this.setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        Audio521288.this.seekBar.setProgress(curPos);
                        Audio521288.this.setCurrentTime("0:00");
                    }
                    if (Audio521288.this.audioService.isPlaying()) {
                        Audio521288.this.seekBar.postDelayed(Audio521288.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Syncs the seek bar, time labels, title and play/pause buttons with the audio service.
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Only a service playing this activity's playlist enables the bar. Otherwise
            // everything resets to zero, the title shows the no-track text, and the rows are
            // redrawn.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is applied only when no title is shown yet or it is the
                    // no-track text, so a status message already on screen is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int curPos = this.audioService.getCurrentPosition();
                    String curTime;
                    if (curPos != -1) {
                        this.seekBar.setProgress(curPos);
                        curTime = TimeFormatter.format(curPos);
                    } else {
                        this.seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist; the time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio521288.this.audioService != null) {
                            if (Audio521288.this.isPlayingCurrentPlaylist()) {
                                Audio521288.this.audioService.seekTo(progress);
                            }
                            Audio521288.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves dialog, title and refresh state under the keys onCreate reads. The scroll offset is
     * written only while the info dialog shows and its ScrollView is found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the stream type, binds to AudioService unless it is bound or binding, registers the
     * three local receivers that are not yet registered, and syncs the controls. onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The binding intent uses the START action with player type 0. Bind flag 1 creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev842139.app960923.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It also
     * cancels the cache sync, unbinds, unregisters the receivers and drops the cached views. The
     * service field itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio521288_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.LOAD", null,
                this, Audio521288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521288_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set before
     * the SAVE request starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.SAVE", null,
                this, Audio521288_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521288_playlist.json");
        Audio521288_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built without tracks, carrying this screen's name, id and
     * current modes. It then sends the four resource array ids and the file name, with saving
     * after expansion requested. The progress view runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521288.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521288_PlaylistManager.class);
        Playlist.PlaylistBuilder aBuilder = new Playlist.PlaylistBuilder(this);
        aBuilder.name = "Audio521288/playlist_13";
        aBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        aBuilder.shuffleMode = getShuffleMode();
        aBuilder.repeatMode = getRepeatMode();
        aBuilder.id = getClass().getName();
        Audio521288_PlaylistManager.setCurrentPlaylist(aBuilder.build());
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521288_track_files);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521288_track_titles);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521288_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521288_track_types);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521288_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a bound service and a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Compared with this.playlist, which the receivers have already set to newPlaylist
                // before calling.
                if (!servicePlaylist.contentEquals((Object) this.playlist)) {
                    // A service on an unrelated playlist keeps it, and newPlaylist is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched in newPlaylist, first as an item and
                    // then by uri. Example: index 3 holds X while the service plays Y, and Y is at
                    // position 5 in newPlaylist, so newPlaylist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist and the early
                // return above was not taken.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty path; otherwise checks the cache
     * service's resolved path on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index, and the group id selects the action. The info entry appears only when the item
     * exists, and the ringtone entry only with telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the accent is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * For expandable playlists, a manager status of EXPANDED starts a fresh expansion and SAVED
     * reloads the file with an 86400000 ms maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio521288_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * With -1 the active color comes from the toolbar theme's accent, otherwise from the argument;
     * if no toolbar theme resolves, it keeps its previous value. The inactive color is derived
     * through the theme when possible and otherwise equals the active one. Transport buttons,
     * title and times take the active color; the indicators start inactive until their update
     * methods retint them.
     */
    private void applyThemeColors(int nonToolbarAccent) {
        if (nonToolbarAccent == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.activeColor = nonToolbarAccent;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeResId2 = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId2), this.activeColor);
        }
        ImageView playButton2 = (ImageView) findViewById(R.id.play);
        if (playButton2 != null) {
            playButton2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton2 = (ImageView) findViewById(R.id.pause);
        if (pauseButton2 != null) {
            pauseButton2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView previousTrack = (ImageView) findViewById(R.id.prev);
        if (previousTrack != null) {
            previousTrack.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the storage step follows; otherwise the pending
     * pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 is the track info dialog: the artist, album, year, stream and description sections
     * are each hidden when their text is null or empty, and shown with the text otherwise. Dialog
     * 3 is the progress dialog, and preparing it starts the info fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set and the inflated view
                // exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView v2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (v2 != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            v2.setText(getString(R.string.track_has_no_title));
                        } else {
                            v2.setText(this.trackInfoTitle);
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView v3 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(8);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(8);
                        }
                        if (v3 != null) {
                            v3.setVisibility(8);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(0);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(0);
                        }
                        if (v3 != null) {
                            v3.setText(this.trackInfoArtist);
                            v3.setVisibility(0);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView v4 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(8);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(8);
                        }
                        if (v4 != null) {
                            v4.setVisibility(8);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(0);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(0);
                        }
                        if (v4 != null) {
                            v4.setText(this.trackInfoAlbum);
                            v4.setVisibility(0);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView v5 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(8);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(8);
                        }
                        if (v5 != null) {
                            v5.setVisibility(8);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(0);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(0);
                        }
                        if (v5 != null) {
                            v5.setText(this.trackInfoYear);
                            v5.setVisibility(0);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView v6 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(8);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(8);
                        }
                        if (v6 != null) {
                            v6.setVisibility(8);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(0);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(0);
                        }
                        if (v6 != null) {
                            v6.setText(this.trackInfoShoutcast);
                            v6.setVisibility(0);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView v7 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(8);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(8);
                        }
                        if (v7 != null) {
                            v7.setVisibility(8);
                        }
                        // An empty description returns here, which skips the scroll restore.
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (v7 != null) {
                        v7.setText(this.trackInfoDescription);
                        v7.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the ScrollView's queue so the saved offset is applied
                            // after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521288.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;
            case 3: {
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams fetch stream info unless the uri equals lastBadHtml, in which
                    // case the info is shown from the item alone.
                    if (audioItem.trackType.isLiveStream()) {
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                            return;
                        }
                        this.pendingTrackInfoItem = audioItem;
                        TrackInfoTask.ResultHandler infoHandler = new TrackInfoTask.ResultHandler() {
                            @Override
                            public void onInfoReady(ShoutcastInfo shoutcastInfo) {
                                Audio521288.this.showTrackInfo(audioItem, shoutcastInfo);
                            }

                            @Override
                            public void onFailed(String html) {
                                // Remembers the failed result so isNewHtml can compare against it
                                // on the next request.
                                Audio521288.this.lastBadHtml = html;
                                Audio521288.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(infoHandler);
                        this.metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoTask.ResultHandler metadataHandler = new TrackInfoTask.ResultHandler() {
                        @Override
                        public void onInfoReady(ShoutcastInfo shoutcastInfo) {
                            Audio521288.this.showTrackInfo(audioItem, shoutcastInfo);
                        }

                        @Override
                        public void onFailed(String message) {
                            Audio521288.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // Asset tracks are opened through a file descriptor from the app's assets,
                    // prefixed by the playlist's audio folder when one is set. Example: folder a
                    // and uri b.mp3 open a/b.mp3.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task2 = new AssetMetadataTask(metadataHandler);
                        this.metadataTask = task2;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist.audioFolder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task2.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (Audio521288.this.showingTrackInfo) {
                                            Audio521288.this.removeDialog(2);
                                            Audio521288.this.showDialog(2);
                                        }
                                        Audio521288.this.showToast(Audio521288.this.getString(R.string.could_not_show_track_info));
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset, non-live tracks are read from their uri by FileTrackInfoTask.
                    FileTrackInfoTask task3 = new FileTrackInfoTask(metadataHandler);
                    this.metadataTask = task3;
                    task3.execute(new String[]{audioItem.uri});
                    return;
                }
                // Without a pending item no fetch starts, and the toast reports the failure.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (Audio521288.this.showingTrackInfo) {
                                Audio521288.this.removeDialog(2);
                                Audio521288.this.showDialog(2);
                            }
                            Audio521288.this.showToast(Audio521288.this.getString(R.string.could_not_show_track_info));
                        }
                    });
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Dialog 2 inflates the track info layout into trackInfoView for onPrepareDialog to fill; its
     * OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel aborts the fetch and removes the dialog, so the next showDialog(3) builds and
     * prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio521288.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521288.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio521288.this.metadataTask != null) {
                            Audio521288.this.metadataTask.cancel(true);
                            Audio521288.this.metadataTask = null;
                            Audio521288.this.pendingTrackInfoItem = null;
                            Audio521288.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called from the fetch callbacks. It clears the fetch state at once, then on the handler's
     * thread swaps the progress dialog for the info dialog, with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio521288.this.removeDialog(3);
                    Audio521288.this.setTrackInfo(audioItem, shoutcastInfo);
                    Audio521288.this.trackInfoScrollY = 0;
                    Audio521288.this.showingTrackInfo = true;
                    Audio521288.this.showDialog(2);
                    Audio521288.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Fills the track info dialog fields; stream statistics are only listed when stream info is present.
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title T and song title S give T, two line breaks, then S. An empty
            // song title leaves just T.
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle() : audioItem.title;
            // A status of 0 reads as offline and any other value as online. Listener counts and
            // bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared in both branches, so after a fetch the info dialog
        // hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Each time the menu opens, checks the submenu items that match the current shuffle and repeat
     * modes. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int i = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item2 = subMenu.findItem(i);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item4 = subMenu2.findItem(i2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
