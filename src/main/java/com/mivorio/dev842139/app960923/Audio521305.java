/*
 * Runs an audio player screen: a RecyclerView lists the playlist, a control bar plays, pauses,
 * seeks and steps through it, and a per-track context menu offers sharing, track info, caching and
 * setting the file as a ringtone, notification or alarm sound. Playback runs in AudioService,
 * which onStart binds and onStop unbinds. Commands reach the service as started-service intents,
 * and its state comes back as local broadcasts to AudioServiceReceiver. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio521305_PlaylistManager,
 * which passes playlists through its static current-playlist slot and reports back to
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.dev842139.app960923;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control-bar buttons wired in onCreate and as the adapter's
 * TrackClickListener and TrackMenuListener; refreshPlaylistAdapter hands this object to the
 * PlaylistAdapter constructor in three argument positions.
 */
public class Audio521305 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    // Permission request waiting for an answer, and the track it applies to
    private int pendingPermissionRequest = -1;
    /**
     * Both fields use -1 for no pending request. The request value is 1, 2 or 3 (ringtone,
     * notification, alarm), the same number used as the context-menu group and as the permission
     * request code, so onRequestPermissionsResult and onActivityResult can map an answer back to
     * the sound type and track.
     */
    private int pendingPermissionIndex = -1;
    //
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    // Stream type from the podcast preferences
    private StreamType playerType = StreamType.STREAM;
    // If set, the URL of a stream whose metadata shouldn't be requested again
    volatile String lastFailedUrl;
    // Toast that can be reused
    private Toast toast = null;
    // Current track title or message
    private String statusText;
    // Color used for the player controls and active shuffle/repeat icons
    private int iconColor = -536870913;
    // Color used for inactive shuffle/repeat icons
    private int inactiveIconColor = -536870913;
    // Current color for toolbar
    private int toolbarColor;
    // App title resource, used when sharing
    int appTitleId = -1;
    //
    private LocalBroadcastManager localBroadcastManager;
    // Player service
    private AudioService audioService;
    // Flag that's true when we're bound to the audioService
    private boolean serviceBound = false;
    // Flag that's true when we're in the process of binding to the audioService
    private boolean bindingInProgress = false;
    // Cache service
    private AudioCacheService audioCacheService;
    // Flag that's true when we're bound to the service
    private boolean cacheBound;
    // Current playlist
    private Playlist playlist;
    /**
     * Gates the ringtone entry (menu group 1) both when onCreateTrackMenu builds the menu and when
     * onContextItemSelected acts on it; at build time hasTelephony must also be true.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Gates the notification-sound entry (menu group 2) in onCreateTrackMenu and
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    /**
     * Gates the alarm-sound entry (menu group 3) in onCreateTrackMenu and onContextItemSelected.
     */
    private boolean alarmMenuEnabled = true;
    // Whether the share option should appear on the context menu
    private boolean shareMenuEnabled = true;
    // Whether the share action should be enabled
    private boolean shareActionEnabled = true;
    // Used to sync the cache states with the playlist
    private CacheSyncTask cacheTask;
    // Broadcast receiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // Receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;
    // Receiver for PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Title text view
    private TextView trackTitleView;
    // Seek bar
    private SeekBar seekBar;
    // Current time view
    private TextView currentTimeView;
    // Total time view
    private TextView totalTimeView;
    // Visibility toggle for blinking the current time
    private boolean titleVisible = false;
    // Track to start playing, from the launching intent
    private int autoPlayTrackIndex = -1;
    // Handler for UI stuff
    private final Handler uiHandler = new Handler();
    // True while the activity is being recreated for a configuration change
    private boolean configChanging;
    // Play button
    private ImageButton playButton;
    // Pause button
    private ImageButton pauseButton;
    // TRUE if the Refresh action needs to appear in the toolbar
    private boolean needRefreshAction;
    // TRUE when we should show the progress indicator when the refresh action appears
    private boolean startProgressWhenReady;
    // The refresh menu item
    private MenuItem refreshMenuItem;
    // Rotation of the display when the activity was created
    private int displayRotation = -1;
    /**
     * Assigned in onCreate and read without a null check by playTrack, onClick, refreshPlaybackUi
     * and the receivers, so those paths need onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout created in onCreate; saveListScroll reads its first fully visible row
     * and restoreListScroll scrolls back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    //
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the bind to AudioService completes: takes the service from the binder, redraws
        // the control bar, reconciles our playlist with the one the service already holds, and
        // then plays any track that was waiting for the binding.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks below cover the
            // case where that reference returns no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set true here and back to false by onServiceDisconnected or by onStop after
            // unbindService; playTrack uses it to choose between binding and refreshing.
            serviceBound = true;
            // Drawn before the playlist reconciliation so the seek bar, times and buttons reflect
            // whatever the service was already doing when we connected.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused service that is playing our playlist makes the current-time label
                // blink, the same cue the Paused broadcast triggers in AudioServiceReceiver.
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                // If we have a playlist...
                if ((playlist != null) && (audioService != null)) {
                    // ...find out whether the service already has a playlist
                    Playlist p = audioService.getPlaylist();
                    //
                    if ((p == null) || (p.size() == 0)) {
                        // No playlist in the service; copy ours into it
                        audioService.setPlaylist(playlist);
                        // The version is reset to 0 and the track-changed flag cleared whenever
                        // this activity hands the service a playlist; the same reset recurs in
                        // playTrack and the context-menu actions.
                        audioService.playlistVersion = 0;
                        audioService.setTrackChanged(false);
                    } else {
                        // When the service already holds the same kind of playlist, ours is
                        // replaced by the service's instance, so both sides read and change one
                        // object and the service's current index and state are kept.
                        if (playlist.isSameAs(p)) { // If it's the same kind of playlist...
                            playlist = p; // ...we'll use the service's playlist
                            //
                            audioService.playlistVersion = 0;
                            audioService.setTrackChanged(false);
                            // If we have an adapter, use the new playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            //
                            if (adapter != null) {
                                // The adapter still points at the old list object, so it is
                                // switched to the service's instance as well.
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    //
                    if (autoPlayTrackIndex >= 0) {
                        // A track index from the launching intent wins over startFromFirstPending,
                        // and both are cleared so a later reconnect does not replay them; e.g. an
                        // intent with AutoPlayTrack=3 plays track 3 here, then sets
                        // autoPlayTrackIndex back to -1 and drops any start-from-first request.
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        startFromFirstPending = false;
                    } else {
                        if (startFromFirstPending) {
                            // Without a chosen track, a start-from-first request plays index 0 and
                            // is cleared.
                            playTrack(0);
                            startFromFirstPending = false;
                        }
                    }
                }
            }
            //
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is told which files hold its index and this screen's cache
            // playlist as soon as the connection is made.
            audioCacheService.setIndexFileName("audio_cache.dat");
            //
            audioCacheService.setPlaylistFileName("Audio521305_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request handle is dropped together with the bound flag.
            boundServiceHandle = null;
        }
    };
    // The blinker for the current time text
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible; titleVisible holds
        // the state for the next tick, so the label alternates every time BlinkTimer runs this,
        // and stopTitleBlink forces it back to visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    // Handler for the progress updater
    private Runnable progressUpdater = new Runnable() {
        // Polls the service while it plays, moving the seek bar and the current-time label; it
        // reschedules itself through seekBar.postDelayed only while isPlaying is true, so the loop
        // ends by itself after pause or stop and refreshPlaybackUi restarts it. Nulling seekBar in
        // onStop also ends it.
        @Override
        public void run() {
            // If we're bound to the service...
            if (audioService != null) {
                // ...and have a seek bar...
                if (seekBar != null) {
                    // ...get the service's current playback position
                    int progress = audioService.getCurrentPosition();
                    // Format for the current position display
                    String timeText;
                    //
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        // A position of -1 means the service has none; the label falls back to
                        // 0:00 while the seek bar receives the value as it is.
                        seekBar.setProgress(progress);
                        timeText = "0:00";
                    }
                    //
                    setCurrentTime(timeText);
                    //
                    if (audioService.isPlaying()) {
                        // Still playing; update again in a second
                        seekBar.postDelayed(progressUpdater, 1000); // Update each second
                    }
                }
            }
        }
    };

    // TrackClickListener interface
    // A track was clicked. Start playing it.
    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored, so playTrack only receives candidate positions.
        if (index < 0) {
            return;
        }
        //
        playTrack(index);
        // Analytics event name and label
        getEventName();
        getActivityTitleForAnalytics();
    }

    // TrackMenuListener interface
    // Context menu is about to be shown
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id the action, which is how
        // onContextItemSelected recovers both: group 1 ringtone, 2 notification, 3 alarm, 4 share,
        // 6 track info. An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                // Context menu header
                if (audioItem != null) {
                    // The track-info entry uses group 6, the value of MENU_GROUP_TRACK_INFO, and
                    // is offered only when the item exists; otherwise a generic header is shown.
                    menu.setHeaderTitle(audioItem.title);
                    //
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // hasTelephony also counts a missing TelephonyManager as telephony, so the
                // ringtone entry is hidden only on devices that report PHONE_TYPE_NONE.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    //
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521305_activity_title);
    }

    //
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is answered by the static checker shared by all
        // instances, queried with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    //
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the saved playlist.
     *
     * @param maxAgeMillisecs The maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager to LOAD the saved JSON playlist; the answer arrives later as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, which adopts the
        // playlist or falls back to expanding it from resources.
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.LOAD", null, this, Audio521305_PlaylistManager.class);
        //
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521305_playlist.json");
        // onCreate and onRestart pass 86400000, i.e. 24 × 60 × 60 × 1000 ms; onCreate passes 0
        // instead when it is restoring track info or a pending fetch.
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Gets the shuffle mode from preferences
    private Playlist.ShuffleMode getShuffleMode() {
        // The preference is read first; because readSavedShuffleMode defaults a missing entry to
        // SEQUENTIAL, the fallbacks below only run when getAppPreferences yields null.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        //
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        //
        return shuffleMode;
    }

    // Reads the shuffle mode from preferences
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        //
        SharedPreferences prefs = getAppPreferences();
        //
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes Enum.valueOf throw
            // IllegalArgumentException; setShuffleMode writes only constant names.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            //
            shuffleMode = Enum.valueOf(Playlist.ShuffleMode.class, s);
        }
        return shuffleMode;
    }

    // Gets the repeat mode from preferences
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: preference, then our playlist, then the service, then OFF;
        // the fallbacks only apply when the preferences object is null.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        //
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        //
        return repeatMode;
    }

    // Reads the repeat mode from preferences
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        //
        SharedPreferences prefs = getAppPreferences();
        //
        if (prefs != null) {
            // Parsed with Enum.valueOf, so the stored text must be a RepeatMode constant name, as
            // setRepeatMode writes it.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            //
            repeatMode = Enum.valueOf(Playlist.RepeatMode.class, s);
        }
        return repeatMode;
    }

    // Refreshes the UI from the adapter
    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and otherwise points it at the current playlist,
        // restores the saved scroll row, then carries out a pending autoplay or start-from-first
        // request once the service is connected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521305));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Refresh the UI
        restoreListScroll();
        // Autoplay any selected track
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    // Autoplay has preference over start-from-first
                    Playlist p = audioService.getPlaylist();
                    boolean playerHasOurPlaylist = playlist.isSameAs(p);
                    // Plays only if it will not interrupt something: the service is stopped, or
                    // paused on a different playlist. E.g. with the service paused on our own
                    // playlist nothing starts, yet autoPlayTrackIndex is still cleared below.
                    if (audioService.isStopped() || (audioService.isPaused() && !playerHasOurPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Cleared whether or not the track played, so the request is used once.
                    autoPlayTrackIndex = -1;
                } else {
                    if (startFromFirstPending) {
                        Playlist p = audioService.getPlaylist();
                        boolean playerHasOurPlaylist = playlist.isSameAs(p);
                        if (audioService.isStopped() || (audioService.isPaused() && !playerHasOurPlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        // Nothing pending
                        return;
                    }
                }
                // Reached from the autoplay and the start-from-first branches; when the service is
                // not yet connected both requests stay pending for onServiceConnected.
                startFromFirstPending = false;
            }
        }
    }

    // True if we have a pending request to play from first track
    private boolean startFromFirstPending;

    // True if the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;

    // This activity's preferences
    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in this named preferences file, shared by every instance,
        // unlike the scroll row kept through getPreferences.
        return getSharedPreferences("com.mivorio.dev842139.app960923.AudioActivity", MODE_PRIVATE);
    }

    // Refresh buttons
    private void refreshPlaybackUi() {
        // Update play button, progress bar, and current time display for new track
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        //
        if (seekBar != null) {
            // The seek bar is looked up again on each call because onStop nulls it. Controls are
            // live only while the service plays our playlist; otherwise everything resets to the
            // no-track text and 0:00.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                //
                if (audioService.isPrepared()) {
                    // The duration becomes the seek bar's maximum, so progress values and seekTo
                    // use the service's own position units.
                    seekBar.setMax(audioService.getDuration());
                    //
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The title is only overwritten when no view is cached or it still shows
                        // the no-track text; playTrack clears trackTitleView to force this update
                        // after starting a track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    //
                    int progress = audioService.getCurrentPosition();
                    // Format for the current position display
                    String timeText;
                    //
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    //
                    setCurrentTime(timeText);
                    //
                    int duration = audioService.getDuration();
                    //
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    //
                    setTotalTime(timeText);
                    //
                    if (audioService.isPlaying()) {
                        // Starts the polling loop; progressUpdater keeps it going while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000); // Start the progress updater
                    }
                } else {
                    // Not prepared yet: the bar stays enabled at zero until the service is ready
                    // and a later refresh sets the duration.
                    seekBar.setProgress(0);
                }
                //
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek; the updater's setProgress calls arrive with fromUser
                    // false and are ignored. Dragging while another playlist plays only changes
                    // the label.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                //
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                //
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or it plays another playlist: every control is reset and the blink
                // stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Rows are rebound so they reflect the reset state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Gets whether we're currently playing our playlist
    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and our playlist exist and isSameAs matches; it gates
        // the receiver, the seek listener and the routing of prev and next.
        boolean result = false;
        //
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        //
        return result;
    }

    // Saves this activity's playlist
    private void savePlaylist() {
        // The playlist itself travels through the manager's static setCurrentPlaylist slot and
        // only the file name is an intent extra, so the slot is filled before the service is
        // started.
        Intent savePlaylistIntent = new Intent("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.SAVE", null, this, Audio521305_PlaylistManager.class);

        //
        savePlaylistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521305_playlist.json");
        Audio521305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Play a track at a given index
    private void playTrack(int index) {
        // Update the playlist's currently playing index
        if (playlist != null) {
            // The chosen index is marked current before the service gets the playlist, so the
            // service receives it already pointing at that track.
            playlist.setCurrentIndex(index);
        }
        // Get the adapter so we can determine the AudioItem at the index
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        //
        if (adapter != null) {
            // The item comes from the adapter; if it returns none, or the service is not
            // connected, nothing plays.
            audioItem = (AudioItem) adapter.getItem(index);
        }
        //
        if (audioItem != null) {
            // Start playback
            if (audioService != null) {
                // Our playlist goes to the service before the PLAY intent, so the TRACK_INDEX
                // extra refers to positions in this list.
                audioService.setPlaylist(playlist);
                audioService.playlistVersion = 0;
                audioService.setTrackChanged(false);
                //
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                //
                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);
                //
                startService(playIntent);
                //
                trackTitleView = null;
                //
                if (!serviceBound) {
                    // bindingInProgress keeps onStart from issuing a second bind while this one is
                    // pending.
                    bindingInProgress = true;
                    // Binding will call refreshPlaybackUi
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Gets the event name for analytics
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Gets the message text describing the type of sound being set
    private String getRingtoneTypeName(int soundType) {
        // Item description
        int sType;
        //
        switch (soundType) {
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
            // TYPE_ALARM.
            case RingtoneManager.TYPE_RINGTONE:
                sType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                sType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        // Description of the item
        return (getString(sType));
    }

    /**
     * Requests permission to write to external storage, then sets the sound if it is granted.
     *
     * @param requestType The type of ringtone request
     * @param trackNo     The index of the selected item
     */
    private void requestStoragePermissionThenSet(int requestType, int trackNo) {
        // Second step of the ringtone flow, reached once writing system settings is allowed. The
        // request is stashed before any dialog so callbacks and onRequestPermissionsResult can
        // find the track, and the request type (1 to 3) doubles as the permission request code.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE; // Want to be able to write to storage
        String dialogMessage = getString(R.string.file_save_permission_request);
        // Stash the request type and index
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = trackNo;
        // Haven't granted permission to access the storage yet?
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // In the rationale dialog OK asks for the permission; Cancel, any other button or
                // dismissal clears the stash, so nothing is set.
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stashed field, which equals requestType unless a newer
                                // request replaced it before the user answered.
                                ActivityCompat.requestPermissions(Audio521305.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User said no - clear the request
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                };
                // Called when user presses the Back button to dismiss the dialog instead of answering
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the request
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                // Show the confirmation dialog
                showConfirmDialog(dialogMessage, confirmListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
            }
        } else {
            // Permission already granted; set the sound
            switch (requestType) {
                // Permission already held: types 1, 2 and 3 map to ringtone, notification and
                // alarm and are set at once; any other type sets nothing but still clears the
                // stash.
                case 1:
                    setAsRingtone(trackNo, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackNo, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackNo, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // Clear the request
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Gets whether system settings can be written
     *
     * @return TRUE if the app has permission to write settings, FALSE if not. Always TRUE for versions of Android < 6.0
     */
    private boolean canWriteSettings() {
        boolean result = true;
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports whether the user has allowed this app to modify
            // system settings.
            result = Settings.System.canWrite(this);
        }
        //
        return (result);
    }

    /**
     * Requests write settings permission to permit setting the track as ringtone etc.
     *
     * @param requestType The type of ringtone request
     * @param trackNo     The index of the selected item
     */
    private void requestWriteSettingsPermission(int requestType, int trackNo) {
        // First step when system settings cannot be written: explain, then on OK open the system
        // screen for this package with request code 50; onActivityResult for code 50 rechecks and
        // moves the stashed type and index on to the storage step.
        final String dialogMessage = getString(R.string.write_settings_permission_request);
        //
        pendingPermissionRequest = requestType;
        pendingPermissionIndex = trackNo;
        //
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User said yes - show the Write Settings screen
                        Intent manageSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's entry on the system Write Settings
                        // screen.
                        manageSettingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app960923"));
                        startActivityForResult(manageSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User said no - clear the pending request
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                }
            }
        };
        // Called when user presses the Back button to dismiss the dialog instead of answering
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the request
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        // Show the confirmation dialog
        showConfirmDialog(dialogMessage, confirmListener, cancelListener);
    }

    // Shows a dialog asking the user to confirm
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener handles a dismissal without a
        // button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Pending cache request
    private CacheRequest boundServiceHandle;

    /**
     * Saves the current scroll position in the list
     */
    private void saveListScroll() {
        // If we have a layout manager...
        if (layoutManager != null) {
            // ...get the topmost visible item
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, e.g. when no row is fully visible, is stored as 0, so restoreListScroll
            // always receives a usable start row.
            topItem = (topItem != RecyclerView.NO_POSITION) ? topItem : 0;
            // ...get this activity's private preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // ...set the list index
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                //
                if (editor != null) {
                    // Kept in this activity's own preferences together with the playlist's state
                    // name and current index.
                    editor.putInt("listIndex", topItem);
                    //
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    //
                    editor.commit();
                }
            }
        }
    }

    // Restores the list scroll position
    private void restoreListScroll() {
        // ...get this activity's private preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        //
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved; it runs on every refreshPlaylistAdapter
            // call, so each newly adopted playlist scrolls to the saved row.
            int topItem = prefs.getInt("listIndex", 0);
            // Scroll to the item
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
    }

    // Expands the playlist; i.e. adds entries to the playlist. Overwrites the current playlist.
    private void expandPlaylist() {
        // Builds a playlist without tracks carrying this screen's key, modes and owner class,
        // publishes it through the manager's static slot, and asks the manager to fill it from the
        // four resource arrays and save it; the result arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521305_PlaylistManager.class);
        //
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        //
        playlistBuilder.key = "Audio521305/playlist_17";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        // Published before startService so the manager can fill this instance when it handles
        // EXPAND.
        Audio521305_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521305_track_files);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521305_track_titles);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521305_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521305_track_types);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521305_playlist.json");
        // Asks the manager to save the list once expansion is done, under the same file name that
        // loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        //
        startService(intent);
        //
        showRefreshAction();
    }

    // The ID of the menu group for track info from context menu
    private static final int MENU_GROUP_TRACK_INFO = 6;

    // MivorioActivity overrides
    // Gets the tracking category for audio analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the Write Settings screen opened by requestWriteSettingsPermission. Its
     * resultCode is not consulted; the permission is rechecked, and if granted the stashed request
     * continues to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the Write Settings screen
                if (canWriteSettings()) {
                    // Permission granted. On to the next step: storage permission
                    if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
                        // Both stash fields must still be set; either being -1 means the request
                        // was cleared meanwhile.
                        requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    // Permission denied. Clear the request
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        // Every request code, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as started-service intents built from its action
     * names; prev and next go to the service only while it plays our playlist and otherwise just
     * move our playlist's current index; shuffle and repeat cycle their modes. With no service
     * connected play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        //
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Remember the playlist and current track
                        audioService.setPlaylist(playlist);
                        audioService.playlistVersion = 0;
                        //
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes from our playlist's current index, or from track 0 without
                        // a playlist.
                        playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        // Analytics event name and label
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        //
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        //
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is not playing our list the step is local, so the next Play
                    // starts from the new current track.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        //
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            //
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        //
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            //
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes; any mode other than SEQUENTIAL counts as on
                    // and switches to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step; e.g. a
                    // press while ONE_TRACK switches to ALL_TRACKS and shows the repeating-all
                    // message.
                    Playlist.RepeatMode mode = getRepeatMode();
                    //
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles context menu selections
     *
     * @param item The menu item chosen
     * @return TRUE if the selection was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, as onCreateTrackMenu
        // sets them; an id of -1 goes straight to the superclass. Groups 11 to 19 are handled as
        // well, beyond the 1 to 4 and 6 that onCreateTrackMenu adds.
        int idx = item.getItemId();
        boolean handled = true;
        //
        if (idx != -1) {
            // Which menu?
            switch (item.getGroupId()) {
                // Ringtone flow for groups 1 to 3: if settings can be written go straight to the
                // storage-permission step, otherwise ask for write-settings access first; the same
                // request number travels through both steps.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, idx);
                        } else {
                            // Not granted permission to write settings, so ask now
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, idx);
                        } else {
                            // Not granted permission to write settings, so ask now
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, idx);
                        } else {
                            // Not granted permission to write settings, so ask now
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;
                // Share track
                case 4:
                    // The share text comes from buildNowPlayingText; if it is empty the app title
                    // is shared in the listening_to wording, and a missing item or playlist shows
                    // an error toast instead.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        //
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            //
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                //
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                                }
                                //
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        //
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for
                // DIALOG_GET_TRACK_INFO then starts the fetch for pendingItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        //
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play track
                case 11:
                    // Download then play, for cacheable, non-live items only. The PLAY intent
                    // carries the track index, player type, playlist id, the manager's action
                    // prefix, the title and a PendingIntent that reloads this screen's playlist
                    // file, and is wrapped as a PendingIntent for the cache service.
                    if (playlist != null) {
                        // Get the item
                        AudioItem audioItem = playlist.getItem(idx);
                        //
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Pending intent to play the track after downloading
                                    int playIntentRequestCode = IdGenerator.next();
                                    //
                                    Playlist p = playlist;
                                    //
                                    String t = audioItem.title;
                                    //
                                    Intent intent = new Intent("com.mivorio.dev842139.app960923.audio.action.PLAY", null, this, AudioService.class);
                                    // The track index lets the service find it in the playlist
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", idx);
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                                    //
                                    if (p != null) {
                                        intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_ID", p.id);
                                    }
                                    //
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX", Audio521305_PlaylistManager.getActionPrefix());
                                    // Notify the service of the track's title
                                    if ((t != null) && !t.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev842139.app960923.extra.TITLE", t);
                                    }
                                    // Lets the service ask the playlist manager to load the playlist
                                    Intent loadIntent = Audio521305_PlaylistManager.createLoadIntent(this, "Audio521305_playlist.json");
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, here and for the play intent, so the system
                                    // does not return an earlier PendingIntent holding different
                                    // extras.
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    //
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentRequestCode, intent, 0);
                                    //
                                    if (playPendingIntent != null) {
                                        // Download the item and launch playPendingIntent when done
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                        } else {
                                            // Fallback when the cache service is not connected:
                                            // the same download requested by a started-service
                                            // intent, with AUTOPLAY true and the play
                                            // PendingIntent as extras.
                                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            //
                                            cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            //
                                            startService(cacheIntent);
                                        }
                                        // Analytics event name and label
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Download and cache track
                case 12:
                    // Download without playing, with the same cacheable and non-live filter;
                    // queued directly or through a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        //
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        //
                                        cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);
                                        //
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Removes an item from the cache
                case 13:
                    // Removal needs a connected cache service; unlike group 19 there is no intent
                    // route here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(idx);
                        //
                        if (audioItem != null) {
                            audioCacheService.removeItem(audioItem.uri);
                        }
                    }
                    break;
                // Play track
                case 14:
                // Groups 14 and 15 both just play the chosen track.
                case 15:
                    playTrack(idx);
                    // Analytics event name and label
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause the track if it's the current one
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause applies only when the service plays our playlist and the
                            // chosen row is its current track; otherwise the selection is ignored.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                                audioService.playlistVersion = 0;
                                audioService.setTrackChanged(false);
                                //
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                //
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                // Stop the track if it's the current one
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Same condition as pause: only the service's current track in our
                            // playlist can be stopped from its row.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                                audioService.playlistVersion = 0;
                                audioService.setTrackChanged(false);
                                //
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                //
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Rewind the track to the start
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Rewinding the current track seeks the player to 0 and also zeroes
                            // its cached resume position; for any other track only the cached
                            // position is reset, which needs the cache service. Rows are rebound
                            // only when something changed.
                            boolean selectionChanged = false;
                            //
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                                audioService.playlistVersion = 0;
                                audioService.setTrackChanged(false);
                                audioService.seekTo(0);
                                //
                                if (audioCacheService != null) {
                                    audioCacheService.setPlayPosition(playlist.getTrackUri(idx), 0);
                                }
                                selectionChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlayPosition(playlist.getTrackUri(idx), 0);
                                selectionChanged = true;
                            }
                            //
                            if (selectionChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes a cached file
                case 19:
                    // Deletes the cached file directly or, without a connected cache service,
                    // through a DELETE intent naming the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        //
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every group listed above returns true
                    // even when its guard skipped the action.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        //
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control bar is inflated before its buttons are looked up, the
        // RecyclerView and layout manager exist before any playlist reaches
        // refreshPlaylistAdapter, and saved state is read before the playlist decision, which
        // depends on showingTrackInfo and autoplay.
        super.onCreate(savedInstanceState);
        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean autoplay;
        // Set the toolbar title
        setToolbarTitle(R.string.Audio521305_activity_title);
        ViewStub controlsParentStub = (ViewStub) findViewById(R.id.music_controls);
        //
        if (controlsParentStub != null) {
            controlsParentStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            controlsParentStub.setInflatedId(-1);
            View stubView = controlsParentStub.inflate();
            //
            if (stubView == null) {
                controlsParentStub.setVisibility(View.GONE);
            }
        }
        //
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility often; the other buttons only need this listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        //
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        //
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        //
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        //
        imageButton = (ImageButton) findViewById(R.id.next);
        //
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        //
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        //
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        //
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        //
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // App title used when sharing
        if (appTitleId == -1) {
            // The title id is looked up once; -1 means not yet known.
            appTitleId = AppTitles.getTitleId(this);
        }

        // Re-load saved instance state (e.g., screen rotation)
        //
        if (savedInstanceState != null) {
            // autoplay is true when the track-info dialog was showing or a fetch was pending;
            // below it only picks the maximum age of the playlist to load.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoplay = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            //
            if (pendingItem != null) {
                autoplay = true;
            }
            //
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autoplay = false;
        }
        // If a track was selected from the notification, it's the index to start playing
        Intent i = getIntent();
        //
        if (i != null) {
            // AutoPlayTrack defaults to -1 for none; the index is played once the playlist and the
            // service are both ready, by refreshPlaylistAdapter or onServiceConnected.
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        startFromFirstPending = false;
        // Create or re-load the playlist unless the playlist manager is already loading it
        if (!Audio521305_PlaylistManager.isLoading(this)) {
            // Determine whether the playlist manager can expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521305_track_types, R.array.Audio521305_track_files);

            // An expandable playlist comes from the manager and shows the refresh action;
            // otherwise the playlist is built synchronously from the four resource arrays and
            // shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                //
                if ((!showingTrackInfo) && (!autoplay)) {
                    // Load a saved playlist, if any
                    loadPlaylist(86400000L); // 24 hours in milliseconds
                } else {
                    // Load a saved playlist of any age
                    loadPlaylist(0L);
                }
            } else {
                // Create a new playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                //
                playlistBuilder.key = "Audio521305/playlist_17";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio521305_track_files, R.array.Audio521305_track_titles, R.array.Audio521305_track_descriptions, R.array.Audio521305_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                //
                playlistBuilder.shuffleMode = getShuffleMode();
                // Modes come from preferences, so a rebuilt playlist keeps the user's last
                // choices.
                playlistBuilder.repeatMode = getRepeatMode();
                //
                playlistBuilder.ownerClass = getClass().getName();
                //
                playlist = playlistBuilder.build();
                // Use the playlist we just built
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, and its broadcast will supply the playlist;
            // expandability is computed here on a fresh start and was restored from the bundle
            // after recreation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521305_track_types, R.array.Audio521305_track_files);
                //
                needRefreshAction = playlistExpandable;
            }
            // If the playlist manager is expanding the playlist, show the refresh progress
            if (Audio521305_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume controls to adjust media volume, not ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        //
        if (d != null) {
            displayRotation = d.getRotation();
        }
        //
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: the track-info alert around an inflated layout kept in
     * trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog shown while
     * metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        // A progress dialog
        ProgressDialog progressDialog;
        //
        switch (id) {
            // Track info
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                //
                builder = new AlertDialog.Builder(this);
                builder = builder.a();
                builder = builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer
                // records the dialog as open and onCreate does not reopen it.
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                //
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                //
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running fetch, forgets the
                        // item and removes the dialog so the next request builds a fresh one; with
                        // no task running the cancel does nothing more.
                        if (currentTask != null) {
                            currentTask.cancel(true); // Interrupt fetch
                            currentTask = null;
                            //
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        //
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar as an icon when enabled and removed otherwise. The
        // refresh item stays only for expandable playlists, and a refresh that began before the
        // menu existed (startProgressWhenReady) shows its progress now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        //
        if (shareActionEnabled) {
            // Find the share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        //
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            //
            menu.removeItem(R.id.refresh);
        }
        // Use the menu in MivorioActivity
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded into the same layout that onCreate fills.
        super.onDelayedAdLoad();
        //
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        //
        if (currentTask != null) {
            // Any running metadata fetch is cancelled with interruption and the item and service
            // references are dropped; unbinding already happened in onStop.
            currentTask.cancel(true); // Interrupt fetches
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for the repeat items without a playlist,
        // so those also reach the superclass after being applied.
        boolean handled = false;
        //
        switch (item.getItemId()) {
            // Stop everything
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    //
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Menu choices set the mode without a toast, by passing a null message.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    //
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    //
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    //
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            case R.id.goto_current_track: {
                // This item shows the no-current-track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share: {
                // With a prepared service the text is its now-playing text in the listening_to
                // wording plus, for a remote item, a space and the URI; otherwise our playlist's
                // current item goes through buildNowPlayingText; an empty result falls back to the
                // app title. E.g. now-playing "Song A" on a remote item gives the listening_to
                // text for "Song A", a space, then the URI.
                String title = "";
                //
                if ((audioService != null) && audioService.isPrepared()) {
                    String textTitle = audioService.getNowPlayingText();
                    // The no-track text counts as no title.
                    if ((textTitle != null) && (textTitle.length() > 0) && !textTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, textTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        //
                        title = title + audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        //
                        title = buildNowPlayingText(audioItem);
                    }
                }
                //
                if (title.length() == 0) {
                    String appTitle = AppTitles.getTitle(this, appTitleId);
                    //
                    title = getString(R.string.listening_to, appTitle);
                }
                //
                Intent intent = new Intent(Intent.ACTION_SEND);
                //
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                //
                startActivity(intent);
            }
            handled = true;
            break;
            // The scroll row is saved first because the expanded playlist comes back through
            // refreshPlaylistAdapter, which restores it.
            case R.id.refresh:
                //
                saveListScroll();
                // Expand the playlist; i.e. add entries to the playlist. Overwrites the current playlist.
                expandPlaylist();
                // Analytics event name and label
                getEventName();
                getActivityTitleForAnalytics();
                //
                handled = true;
                break;
        }
        // Didn't handle it? Pass it along
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // configChanging is reset here and becomes true only if
        // onRetainCustomNonConfigurationInstance runs later for a configuration change.
        super.onPause();
        // Save the list scroll
        saveListScroll();
        // Used to detect configuration changes
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown: the track-info dialog is filled from the
        // trackInfo fields, and the progress dialog starts the metadata fetch suited to
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        //
        switch (id) {
            // Track info
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists. The artist,
                // album, year, Shoutcast and description sections share one pattern: heading,
                // divider and text are VISIBLE with the text when the value is non-empty,
                // otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to the no-title string.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    //
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    //
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        //
                        if (artistBar != null) {
                            artistBar.setVisibility(View.VISIBLE);
                        }
                        //
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        //
                        if (artistBar != null) {
                            artistBar.setVisibility(View.GONE);
                        }
                        //
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    //
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumBar = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    //
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.GONE);
                        }
                        //
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    //
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearBar = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    //
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.GONE);
                        }
                        //
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    //
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    //
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.GONE);
                        }
                        //
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    //
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    //
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            //
                            ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            //
                            if (a != null) {
                                final ScrollView b = a;
                                // The scroll restore is posted so it runs after the new text is
                                // laid out; ScrollView clamps scrollTo to its current content, so
                                // an immediate call could land short.
                                b.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        b.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.GONE);
                        }
                        //
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                // pendingItem is copied into a final local so the callbacks keep the item even
                // after the field is cleared.
                final AudioItem trackItem = pendingItem;
                // Load the track info with a task suited to the item
                if (trackItem != null) {
                    // For live streams Shoutcast metadata is fetched unless this URL equals
                    // lastFailedUrl, in which case the dialog opens with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        //
                        if (isNewFailedUrl(trackItem.uri)) {
                            pendingItem = trackItem;
                            // Fetches the stream's Shoutcast metadata
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            // currentTask holds the running task so the progress dialog's cancel
                            // and onDestroy can stop it.
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // No metadata for this stream
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }
                    //
                    pendingItem = trackItem;
                    // Receives the tags read from the track
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        // The tag callback clears the task and pending item, then posts the dialog
                        // switch to uiHandler, which was created on the main thread with the
                        // activity.
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // An empty or missing tag title falls back to the playlist
                                        // title; the Shoutcast text is cleared because file tags
                                        // carry none.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    //
                    if (trackItem.isAsset()) {
                        // Assets are opened as file descriptors so the task can read their tags.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                        currentTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist.folder;
                            // The playlist folder is prefixed when set: e.g. folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri
                            // as is.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what we know about the track
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        setTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    //
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(infoListener);
                    // Any other non-live item has its tags read from its URI.
                    currentTask = urlTask;
                    urlTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // No pending item: the progress dialog is just closed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
            default:
                break;

        }
    }

    //
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes, so the menu reflects the saved
        // preferences each time it opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        //
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            //
            if (shuffleMenu != null) {
                MenuItem item;
                //
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        //
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        //
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            //
            if (repeatMenu != null) {
                MenuItem item;
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                //
                switch (repeatMode) {
                    // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        //
        return super.onPrepareOptionsMenu(menu);
    }

    // Called when the user answers a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from requestStoragePermissionThenSet and map to ringtone,
        // notification and alarm; on a grant the track in pendingPermissionIndex is set. A denial
        // or empty results, as when the request is interrupted, set nothing, and the stash is
        // cleared for every code, including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the request
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    // Refresh the list
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable playlist is re-synced by the status the manager
        // last recorded: EXPANDED expands again, SAVED reloads with the 24-hour limit, and any
        // other status keeps the current playlist.
        if (playlistExpandable) {
            AdManager.reset();
            // The playlist can expand from asset files
            PlaylistStatus playlistStatus = Audio521305_PlaylistManager.readStatus(this);
            //
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L); // 24 hours in milliseconds
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        //
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the player UI state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the item whose info was being fetched, the track-info
        // fields and dialog flag, the refresh-action flags, expandability and the status text.
        super.onSaveInstanceState(outState);
        //
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        // Remember to show the track info again if it was showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Cache scroll position
        if (showingTrackInfo) {
            // The scroll offset is taken from the dialog only while it shows; otherwise no
            // TrackInfoScrollY is written and onCreate restores 0.
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                //
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    //
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        //
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Title text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the service unless bound or already binding, registers each of the three local
        // receivers once (a null field means unregistered), then redraws the control bar; onStop
        // undoes each step.
        playerType = PodcastPreferences.getStreamType(this);
        //
        Intent intent;
        // Bind the playback service so we can control the player
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type ride along in the bind intent.
            intent = new Intent("com.mivorio.dev842139.app960923.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            //
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for playback service notifications
        if (audioServiceReceiver == null) {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // all go to one receiver, which branches on the action.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED");
            //
            audioServiceIntentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            audioServiceReceiver = new AudioServiceReceiver();
            //
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        // Register for the status of the ringtone being set
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
            //
            setRingtoneFilter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            setRingtoneReceiver = new SetRingtoneReceiver();
            //
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Register for the status of the playlist being loaded, saved, or expanded
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            //
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            playlistManagerReceiver = new PlaylistManagerReceiver();
            //
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Update the play button, progress bar, and current time display
        refreshPlaybackUi();
    }

    // Saves the playlist, unbinds from the audio service and unregisters the receivers
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving it, cancels the cache
        // sync task, unbinds, unregisters every receiver, drops cached views so the progress loop
        // stops touching them, and collapses the refresh progress.
        super.onStop();
        // Save the playlist unless the playlist manager is already doing it
        if (playlistExpandable && !Audio521305_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        //
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        //
        if (serviceBound) {
            // bindingInProgress is cleared as well, otherwise onStart would skip the next bind.
            unbindService(playbackConnection);
            //
            serviceBound = false;
            bindingInProgress = false;
        }
        // Unregister for playback service notifications
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister for the status of the ringtone being set
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister for the status of the playlist being loaded, saved, or expanded
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        //
        trackTitleView = null;
        // Don't update the seek bar while the activity is not visible
        seekBar = null;
        //
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour from the swatch; the text colour is applied either way,
        // and -1 there makes applyThemeColors fall back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            //
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        //
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Set the title of the main screen
    private void setTrackTitle(String text) {
        // statusText changes even when the view is missing, so the text is still saved and
        // restored with the instance state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Sets the color of the player controls
    private void applyThemeColors(int textColor) {
        // The active colour comes from the argument, or from the toolbar theme's text colour when
        // -1 is given; the inactive colour is derived from the theme's secondary colour. Play,
        // pause, prev, next and the title and time texts get the active colour, while shuffle and
        // repeat start inactive until their indicators are updated.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            //
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = textColor;
        }
        //
        inactiveIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        //
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        //
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        //
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        //
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }
        //
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }
        //
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        //
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        //
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        //
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(iconColor);
        }
    }

    // Shows the refresh progress, or remembers to show it once the menu item exists
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once the progress is shown, so a later menu rebuild does not show it again.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Hides the refresh progress
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        //
        startProgressWhenReady = false;
    }

    // Updates the Play and Pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it plays our playlist, and exactly one of play and
        // pause is visible; e.g. playing=true while another playlist plays shows Play.
        playing = playing && isPlayingCurrentPlaylist();
        //
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        //
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Turn off blinking and keep the current time visible
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            // Forced visible because the blinker may have stopped on an invisible tick.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Builds the "listening to" text for sharing a track
    private String buildNowPlayingText(AudioItem audioItem) {
        // Formats the title followed by the non-empty artist, album and year in parentheses,
        // comma-separated, appends the URI for remote items, and without a title uses the URI
        // alone; the result is always wrapped in listening_to. E.g. title "Song", artist "Band",
        // no album, year "1999" gives "Song (Band, 1999)".
        String s = "";
        //
        if (audioItem != null) {
            String title = audioItem.title;
            //
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Check for additional metadata
                boolean hasAdditionalMetadata = false;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                //
                if ((artist != null) && (artist.length() > 0)) {
                    hasAdditionalMetadata = true;
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAdditionalMetadata = true;
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasAdditionalMetadata = true;
                    hasYear = true;
                }
                // No metadata
                if (!hasAdditionalMetadata) {
                    s = title;
                } else {
                    // Additional metadata
                    s = title + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            s = s + album;
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s = s + year;
                            }
                        }
                    }
                    //
                    s = s + ")";
                }
                // Append the track's address
                if (audioItem.isRemote()) {
                    // The space is added only when text precedes the URI.
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                //
                if ((path != null) && (path.length() > 0)) {
                    s = audioItem.uri;
                }
            }
        }
        //
        return getString(R.string.listening_to, s);
    }

    // Sets the total time display
    private void setTotalTime(String totalTime) {
        // The view is looked up once and cached; setCurrentTime works the same way.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Sets the current time display
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Updates the shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and
        // tints it active; any other value resets the icon, tints it inactive and returns early.
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        //
        if (shuffleButton != null) {
            int color;
            //
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            //
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on our playlist and on the service's, which may be a different object.
        // The service's list is shuffled only if its order differs from ours, so when both are one
        // object it is not shuffled a second time; then the indicator, the PLAYLIST_MODE
        // preference and an optional toast follow.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            //
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        //
        Playlist p = null;
        //
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        //
        if (p != null) {
            p.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it's in the same order as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changeShuffle;
                if (playlist != null) {
                    changeShuffle = !p.hasSameOrder(playlist);
                } else {
                    changeShuffle = true;
                }
                //
                if (changeShuffle) {
                    p.shuffle();
                }
            }
        }
        //
        updateShuffleIndicator(shuffleMode);
        //
        SharedPreferences prefs = getAppPreferences();
        //
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            //
            if (editor != null) {
                // Saved as the enum name, the form readSavedShuffleMode parses with Enum.valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                //
                editor.commit();
            }
        }
        // Report
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Updates the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS show the plain repeat icon, OFF
        // tinted inactive and ALL_TRACKS active; any other value tints inactive and returns early.
        ImageView repeatButton = ((ImageView) findViewById(R.id.indicator_repeat));
        //
        if (repeatButton != null) {
            int color;
            //
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            //
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service's mode goes through its setRepeatMode while ours is set on the playlist
        // field; then the indicator, the REPEAT_MODE preference and an optional toast follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        //
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        //
        updateRepeatIndicator(repeatMode);
        //
        SharedPreferences prefs = getAppPreferences();
        //
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            //
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                //
                editor.commit();
            }
        }
        //
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Asks SetRingtoneService to set the track as a ringtone, notification or alarm sound
    private void setAsRingtone(int index, int ringtoneType) {
        // Last step after the permissions: storage must be mounted, the index valid, the item not
        // a live stream and, for TYPE_RINGTONE, the device must have telephony; SetRingtoneService
        // then receives the item, the playlist folder and the type. Each failed check shows its
        // own toast instead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                //
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                //
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for unknown types, so ringtoneType must be
                        // one of the three RingtoneManager constants here.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            //
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            //
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Gets whether the device can make phone calls
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device
        // without a phone radio, gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Gets whether external storage is mounted
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state string and yields
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Gets whether the cached file exists
    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or with a null or empty name; otherwise checks the file at
        // the path the cache service builds for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a reloaded playlist to the service while keeping what it plays. Without a service
        // playlist the new one is set directly. If the service's list does not match playlist and
        // is of another kind, the method returns without touching the service; if it is the same
        // kind, the current track is carried over. The new list also takes the service's playback
        // state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            //
            if (playerPlaylist != null) {
                Playlist.validate();
                //
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still names the item being played;
                    // e.g. index 4 holding another item than the current one makes newPlaylist
                    // search for the current item, then its URI, giving -1 if neither is found,
                    // and an invalid result leaves the new list's own index unchanged.
                    int track = playerPlaylist.getCurrentIndex();
                    //
                    if ((track == -1) || !AudioItem.areSame(playerPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        //
                        if (audioItem != null) {
                            track = newPlaylist.indexOf(audioItem);
                            //
                            if (track == -1) {
                                track = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    //
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // Copied so the new list reports the same playback state as the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistVersion = 0;
        }
    }

    // Receives the playback service's broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about any other playlist are dropped up front, so every branch below can
            // rely on the service playing our list.
            String action = intent.getAction();

            // If we're playing a different playlist, ignore the broadcast
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Interested in state changes
            if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(action)) {
                //
                String state = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.STATE");
                //
                intent.getIntExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                //
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the new title and the Pause button with the position
                    // at zero, before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        //
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        //
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        //
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        //
                        setCurrentTime("0:00");
                        //
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop the title is blanked unless it shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Refresh the UI
                        refreshPlaybackUi();
                        //
                        updatePlayPauseButtons(true);
                        //
                        stopTitleBlink();
                        break;
                    // Paused shows Play and starts the time blink; Preparing, Stopped and Playing
                    // stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        //
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                //
                if (adapter != null) {
                    // Every state change rebinds all rows.
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the bar and label only while the seek bar is
                        // available.
                        int position = intent.getIntExtra("com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0);
                        //
                        seekBar.setProgress(position);
                        //
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT");
                        //
                        if ((title == null) || (title.length() == 0)) {
                            // An empty now-playing text shows the no-track text; a non-empty text
                            // arriving after Stopped is blanked unless the label still shows the
                            // no-track text.
                            title = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                    // Stopped; don't show a late title
                                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }
                        }
                        //
                        setTrackTitle(title);
                    } else {
                        // TRACK_CHANGED is accepted without changes here; ERROR shows its message
                        // in the title line when one is given.
                        if (!"com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("com.mivorio.dev842139.app960923.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (!"com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.mivorio.dev842139.app960923.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    // Syncs the cache states with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Compares each playlist item with its cache entry in the background and returns whether
         * anything changed, after which onPostExecute rebinds the rows. activity must be assigned
         * before the task runs, since doInBackground reads everything through it; nothing happens
         * without a playlist and a cache service.
         */
        Audio521305 activity;

        @Override
        protected void onCancelled() {
        }

        //
        @Override
        protected Object doInBackground(Object[] parms) {
            Playlist currentPlaylist = activity.playlist;
            // Remember whether we changed something
            boolean changed = false;
            //
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean checkFiles = CachePolicy.isFileCheckEnabled();
                boolean resumeQueuedDownloads = CachePolicy.isResumeQueuedEnabled();
                //
                if (activity.audioService != null) {
                    // With the service connected, the playing item is the service's current item
                    // only if it holds our playlist; otherwise AudioItem.empty() is what rows are
                    // compared against.
                    boolean serviceHasOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = serviceHasOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    //
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    //
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        // The loop checks isCancelled on every pass, so onStop's cancel(true) ends
                        // it early.
                        AudioItem audioItem = activity.playlist.getItem(i);
                        //
                        if (audioItem == null) {
                            continue;
                        }
                        String filePath = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameItem(playingItem);
                        // Only fix up items in the cache
                        if (activity.audioCacheService.hasItem(filePath)) {
                            // A downloaded flag is cleared unless file checks are on and the file
                            // is present; a DOWNLOADED state without the flag becomes the flag
                            // when the file is there, otherwise NONE. E.g. downloaded=true with
                            // checks on and the file missing gives setDownloaded(false) and
                            // changed=true.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                            //
                            if (cacheItem.downloaded) {
                                if (!(checkFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(filePath, true);
                                } else {
                                    activity.audioCacheService.setState(filePath, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                            //
                            CacheItem.State cacheState = cacheItem.state;
                            //
                            if (resumeQueuedDownloads && (cacheState == CacheItem.State.QUEUED)) {
                                // Entries left QUEUED are queued again when resuming is enabled,
                                // provided the item is cacheable and not a live stream.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (((cacheState == CacheItem.State.PLAYING) || (cacheState == CacheItem.State.STREAMING)) && (!serviceHasOurPlaylist || !isPlayingItem)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item in our playlist is set to STOPPED.
                                activity.audioCacheService.setState(filePath, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }
                        // Match the cache state of the playing item to the player's
                        if (serviceHasOurPlaylist && isPlayingItem) {
                            // The playing item's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state the
                            // entry is left as it is and does not count as a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(filePath, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(filePath, CacheItem.State.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(filePath, CacheItem.State.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the downloaded-flag repair runs, and play states
                    // are left alone.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    //
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        //
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            //
                            if (activity.audioCacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                //
                                if (cacheItem.downloaded) {
                                    if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filePath, true);
                                    } else {
                                        activity.audioCacheService.setState(filePath, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Notify the list to update itself
            return changed;
        }

        // Runs on the UI thread when the background work completes
        @Override
        protected void onPostExecute(Object resume) {
            // Rows are rebound only when something changed, the task was not cancelled and the
            // list still exists.
            Boolean changed = (Boolean) resume;
            //
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                // Notify the list to refresh itself
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                //
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives the playlist manager's broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED falls back to
            // expanding from resources, SAVED needs nothing, and ERROR hides the refresh progress
            // when expansion failed.
            String broadcastAction = intent.getAction();
            //
            if ("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Put the new playlist into the service if the service has none or already has ours
                boolean resetPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //
                Playlist p = Audio521305_PlaylistManager.getCurrentPlaylist();
                //
                if (p != null) {
                    playlist = p; // Our playlist is always the PlaylistManager's playlist
                    //
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    //
                    syncServicePlaylist(playlist);
                    //
                    refreshPlaylistAdapter();
                    //
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    //
                    savePlaylist();
                    //
                    if (resetPlaylist) {
                        // Runs after syncServicePlaylist, which may already have handed the list
                        // over; the version is reset either way.
                        audioService.setPlaylist(playlist);
                        audioService.playlistVersion = 0;
                    }
                    refreshPlaybackUi();
                    // Show the Paused status
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start(); // Start the blink timer
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                    // Nothing saved; build the playlist from the resources
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                        // Same adoption as LOADED but without a save or the pause blink; the
                        // refresh progress is hidden even when no playlist came back.
                        boolean resetPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                        //
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        //
                        Playlist p = Audio521305_PlaylistManager.getCurrentPlaylist();
                        //
                        if (p != null) {
                            playlist = p;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            //
                            syncServicePlaylist(playlist);
                            //
                            refreshPlaylistAdapter();
                            //
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            //
                            if (resetPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playlistVersion = 0;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        if (!"com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
                            if ("com.mivorio.dev842139.app960923.Audio521305.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                                String status = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS");
                                //
                                if (status != null) {
                                    // valueOf throws if the status is not a PlaylistStatus name;
                                    // only ERROR_EXPANDING gets a reaction.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    //
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Displays a toast with a message
    private void showToast(String message) {
        // Null or empty messages are ignored; a single Toast is created with empty text on first
        // use and its text replaced for each later message.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            //
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Stores the track info to display, from the item and its Shoutcast metadata
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With Shoutcast info other than the shared empty instance (compared by identity), the
        // title gets the current song two line breaks below it and a five-line block lists online
        // status (status 0 reads offline), listeners, peak, maximum and bitrate. Otherwise only
        // the item title is used. Artist, album and year are always blanked.
        String shoutcastText;
        //
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            // Used to create a multi-line message
            String lineSeparator = System.getProperty("line.separator");
            //
            if (info.getSongTitle().length() > 0) {
                // E.g. item "Radio X" with song "Tune" becomes "Radio X", two line separators,
                // then "Tune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            //
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows the track info and clears the pending request
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the running task and the pending item, then on the main thread swaps the progress
        // dialog for the filled track-info dialog.
        currentTask = null;
        pendingItem = null;
        //
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    // Track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    // Whether the track info dialog is showing
    boolean showingTrackInfo;
    /**
     * Dialog text filled by the fetch callbacks or setTrackInfo, read by onPrepareDialog and kept
     * across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's text, reset to 0 for each new fetch and restored after
     * recreation.
     */
    int trackInfoScrollY;
    // Progress dialog shown while getting track info
    private static final int DIALOG_GET_TRACK_INFO = 3;
    // The item for which we're getting metadata
    AudioItem pendingItem;
    // The task getting the metadata
    TrackInfoTask currentTask;
    // The layout holding track info, if viewing
    private View trackInfoView;

    // Gets whether metadata may be requested for this URL
    private boolean isNewFailedUrl(String url) {
        // True for any non-null URL other than lastFailedUrl; a null URL or the remembered one
        // gives false, so that stream's dialog opens with empty metadata. While lastFailedUrl is
        // null every non-null URL passes.
        boolean result;
        //
        if ((url != null) && !url.equals(lastFailedUrl)) {
            //
            result = true;
        } else {
            //
            result = false;
        }
        //
        return result;
    }
}
