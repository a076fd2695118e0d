/*
 * Shows a list of audio tracks and drives playback through a bound audio service, with a small
 * player of seek bar, times, title, play/pause, previous/next and shuffle/repeat toggles. The
 * playlist is either built directly from resource arrays or loaded and expanded by a separate
 * playlist manager service, which answers by local broadcast; each result goes through
 * attachPlaylist so the service keeps its current track and playback state. The audio service
 * reports state, position and now-playing text by broadcast, and progressUpdater also polls it
 * every second while playing. Shuffle and repeat modes are stored in shared preferences and copied
 * to both the activity's playlist and the service's playlist. A track's context menu leads to
 * setting it as a ringtone (after write-settings and storage permission), sharing, a track info
 * dialog filled by background metadata tasks, and cache actions. The service binding and the three
 * receivers are set up in onStart and released in onStop.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.text.format.DateUtils;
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
 * The activity handles clicks on its own player buttons and also serves as both the click and the
 * context-menu listener of the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio521276 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background pass that reconciles cache records with files on disk; onStop cancels it and
     * drops the reference so a stopped activity does not keep one running.
     */
    private CacheSyncTask syncTask;

    /**
     * Used as the name of playlists built here and, in the asset branch of onPrepareDialog, as the
     * asset folder when the playlist has none.
     */
    private static final String PLAYLIST_FOLDER = "Audio521276/playlist_7";
    /**
     * The same file name goes to the playlist manager for LOAD, SAVE and EXPAND, and into the load
     * intent built for the download-and-play menu action, so all of them read and write one stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio521276_playlist.json";
    private static boolean firstRun = true;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int ACTIVITY_DIALOG_TRACK_INFO = 2;
    private static final int ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; its result is handled in
     * onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ReachabilityChecker parentReachability = new MivorioActivity.ReachabilityChecker();
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether to overwrite it, and it is saved as
     * StatusText.
     */
    private String currentTitle;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog so it can be refilled after the
     * activity is recreated; they are saved in onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; the context menu sets it before showing the waiting
     * dialog, onPrepareDialog reads it to start the fetch, and it is saved as a parcelable so a
     * recreated activity fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; cancelling the waiting dialog and onDestroy both cancel it and
     * clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because metadata callbacks may run off the main thread; hasNewBadHtml compares a
     * location against it.
     */
    volatile String lastBadHtml;

    /**
     * Resolved once in onCreate from AppTitles; the share actions use it to find the activity
     * title when no track text is available.
     */
    int pageId = -1;

    /**
     * These three codes serve both as permission request codes and as the pending type;
     * onRequestPermissionsResult and requestStoragePermission map each one to a RingtoneManager
     * type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Remember the ringtone request while a permission dialog or the write-settings screen is
     * open; -1 in either means nothing is pending, and every path that finishes or declines resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private StreamType playerType = StreamType.STREAM;

    private Toast toast = null;
    /**
     * Request to start track 0 once both the service and the playlist are ready; onCreate sets it
     * to false and it is cleared as soon as it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * Both start as white with alpha 0xDF and are replaced by applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested stops a second
     * bindService while a bind is already in progress. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service is reached through the reference held by the binder; the checks below
            // still allow audioService to be null.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Refreshing first makes the seek bar, times and title match the service before the
            // playlist is handed over.
            updatePlayerControls();

            // When the service is already paused on this playlist, the current time blinks just as
            // it does after a Paused broadcast in AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // If the service has no playlist, it gets this one without starting playback; if it
            // holds the same playlist, the activity adopts the service's instance so current index
            // and state come from the service, and the adapter is pointed at it. A service busy
            // with a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                } else if (playlist.isSameAs(existing)) {
                    playlist = existing;
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }

                // An explicit track from the launch intent wins over autoPlayPending; each is used
                // once. For AutoPlayTrack = 3 this plays track 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }


            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service once it is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder gives the cache service; it is told which cache file to use and to merge
            // in and delete the per-activity cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio521276_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // activeBinding is cleared together with the cache binding.
            activeBinding = null;
        }
    };

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created while the activity is constructed, so posted work runs on that thread; metadata
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private boolean resumed;

    private boolean progressBlinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible; it is started while
     * paused and stopped by resetProgressBlink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });
    /**
     * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * then shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resources can be expanded by the playlist manager; it chooses between
     * the manager path and building the playlist directly, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * The activity's playlist; it can be replaced by the manager's result or by the service's own
     * instance of the same playlist.
     */
    private Playlist playlist;
    private CacheRequest activeBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Switches for the context menu entries and the share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
     * the text is "Song (A, 1999)", then a space and the location if the item has one, all passed
     * into the listening_to string. With no title only the location is used; a null item formats
     * an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                nowPlaying = item.title;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }


                // The location follows the metadata only in the branch where a title exists.
                if (item.hasLocation()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.location;
                }
            } else if (item.location != null && item.location.length() > 0) {
                nowPlaying = item.location;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id picks the action in
        // onContextItemSelected; for an index outside the playlist no entries are added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Track info (group 6) is offered only when the item exists; otherwise a generic
                // header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entry is offered only on devices that report a phone type.
            if (ringtoneMenuEnabled && hasPhoneService()) {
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

    /**
     * The type and index are stored before anything else because the dialog and the permission
     * callback only reach them through these fields. If permission is missing, a rationale dialog
     * or the system request follows, with the type as request code; if it is granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestStoragePermission(final int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, so the code sent matches what
                                // onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Audio521276.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request type to the RingtoneManager type used by setAsRingtone.
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent playlistIntent = new Intent("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.action.LOAD", null, this, Audio521276_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static setter before the service is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.action.SAVE", null, this, Audio521276_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio521276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Receives the playlist manager's answers and swaps its result into the activity, the adapter
     * and, when allowed, the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one; the service is switched only if it had none or was on this
                // activity's playlist.
                final boolean attach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap so the loaded playlist keeps the modes currently in force,
                // which come from preferences first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio521276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylist runs before the adapter refresh so the current index copied
                    // from the service is in place when rows are drawn; the loaded playlist is
                    // then saved back.
                    attachPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // only attach if player is attached to this playlist
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // Same paused-blink rule as in onServiceConnected, for a playlist that arrives
                    // after binding.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, so a new one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if we were previously attached to the old playlist, make sure that it gets switched to this one
                final boolean attach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio521276_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // only attach if player is attached to this playlist
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops when expansion ends, whether or not the manager
                // supplied a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    // Takes over the current track and playback state from the service's playlist, then hands this playlist to the service
    private void attachPlaylist(Playlist targetPlaylist) {
        // Callers assign playlist = targetPlaylist before calling, so the matches check compares
        // the service's playlist with the target. If it matches neither way, the method returns
        // and the service keeps its playlist.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is searched in the target, first as an item and
                    // then by location, and -1 leaves the target's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = targetPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = targetPlaylist.indexOfLocation(currentItem.location);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied whenever the service has a playlist, even when the
                // index is kept as is.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; the fallbacks run only when loadRepeatMode returns null,
        // which happens only when getPrefs yields null. The stored default is OFF.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file for the modes, separate from the per-activity getPreferences
        // file that holds the list position.
        return getSharedPreferences("com.mivorio.dev842139.app960923.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null
               ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
               : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
               ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
               : null;
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable in the inactive color; SHUFFLE keeps the current
     * drawable and tints it active; any other value tints inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return; // break out of function
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both ending
     * tinted with activeColor by the SRC_IN filter after the switch; OFF shows the repeat drawable
     * in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return; // break out of function
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the activity's playlist, which is reordered when shuffling; the service's
     * playlist is shuffled only if it does not hold the same items as the activity's playlist, or
     * if there is no activity playlist. The mode is then stored with commit and a toast is shown
     * only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // save these changes to the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // and send these changes to the audio service (if playlist isn't the same, randomize it before start)
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameItems(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // apply changes
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity playlist directly; storing and
     * toast follow the same rules as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // send these changes to the audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // and save these changes to the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // apply changes
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the player from the service's broadcasts, but only while the service is playing this
     * activity's playlist; everything else is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.STATE");
                // The STATE extra must hold the name of a PlaybackState constant for valueOf to
                // succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressBlink();

                        // The title is cleared on stop unless it already shows no_track.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // A full refresh here also restarts progressUpdater, since
                        // updatePlayerControls posts it while the service is playing.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // make sure that play/pause icons are consistent
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Applied only when the seek bar is known; the same position is formatted for
                    // the current-time label.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, non-empty text is
                // blanked unless the title currently shows no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev842139.app960923.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                // Service errors replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The adapter is created once and later only given the new playlist; the scroll position is
     * then restored. Auto-play starts only if the service is loaded or paused on another playlist;
     * autoPlayTrack is used up even when not played, and without a service nothing is used,
     * leaving it for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521276);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // start the requested track if the player is idle or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoaded() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoaded() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrack(0);
                }
            } else {
                // Returning here leaves autoPlayPending untouched when there was nothing to start.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Reads the index written by saveListPosition; 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // Uses the first row fully on screen; -1 means none is, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // The playlist's playback state and current index are stored with the list
                    // position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service and the playlist both exist and the service holds the same
        // playlist.
        return !(audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings, which setting a ringtone needs, requires the user's
        // grant; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // Starts at true, so a missing telephony manager or a phone type other than the three
        // listed also counts as having a phone; only PHONE_TYPE_NONE gives false.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    result = true;
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
            }
        }

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a phone. Only then is SetRingtoneService started with the item,
     * the playlist folder and the type; each failed check shows a long toast instead.
     */
    private void setAsRingtone(int index, int type) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(Audio521276.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.streamType.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    Toast.makeText(Audio521276.this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio521276.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio521276.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio521276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only with the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is over once this is called, so the task fields are cleared at once; the
        // dialog work is posted to the handler because the caller may run on a background thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);

                    String sysNL = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Stream stats appear only for a real result; ShoutcastInfo.none() is compared
                    // by reference. With a non-empty stream title the dialog title is the item
                    // title, a blank line, then that stream title.
                    if (info != null && info != ShoutcastInfo.none()) {
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + sysNL + sysNL + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline (online != 0 means online), current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sysNL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sysNL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sysNL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sysNL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams carry no tag data, so artist, album and year are blanked and
                    // their sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ACTIVITY_DIALOG_TRACK_INFO);

                    hasNewBadHtml(item.location);
                }
            });
        }
    }

    private boolean hasNewBadHtml(String location) {
        // True when the location is non-null and differs from lastBadHtml; with lastBadHtml null,
        // any non-null location gives true.
        return location != null && !location.equals(lastBadHtml);
    }

    private void playTrack(int index) {
        // The index moves first even without a service, so the list reflects the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays when there is no adapter or no item
        // at that index.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);

            // The play action names the track index; startService runs it even when the activity
            // is not yet bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected refreshes
            // the controls; when bound they are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setTrackTitle(String title) {
        // currentTitle is stored even if the view cannot be found, so later comparisons and saved
        // state still see it.
        currentTitle = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void resetProgressBlink() {
        // Needs the current-time view, which setCurrentTime finds lazily; the label is left
        // visible whichever blink phase was last shown.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service's position once a second while playing and reposts itself on the seek bar;
     * the chain ends when playback stops, the service goes or the seek bar is dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Continue to update position
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this playlist; in every other case play
        // shows. Exactly one of the two is visible when both exist.
        boolean showMatching = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showMatching) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showMatching) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call because onStop drops it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not on this playlist, the player is reset to an empty state and
            // the method returns before any service call.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek bar's range is the service's duration, so positions from getPosition and
            // broadcasts fit the same scale.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title is used only when no real title is shown yet, so text from
                // NOW_PLAYING_TEXT_CHANGED is not overwritten.
                if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // add total
                int duration = audioService.getDuration();
                String label = "0:00";
                // A duration of -1 leaves the total at 0:00.
                if (duration != -1) {
                    label = TimeFormatter.format(duration);
                }
                setTotalTime(label);

                if (audioService.isPlaying()) {
                    // Continue to update position
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every call. User drags seek the service only
            // when it plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // audioService is non-null here because the early return above covers the null case.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is kept and its text replaced, so quick toggles do not stack messages.
            if (toast == null) {
                toast = Toast.makeText(Audio521276.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button code; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The request is stored first, then the user is offered the system write-settings screen for
     * this package; onActivityResult continues with the storage permission if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app960923"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showRefreshAction() {
        // Before the menu exists the spinner is deferred through startProgressWhenReady.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // The deferred request is dropped too, so a menu created later does not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * An empty automatic playlist with the current modes and this class's name as id is handed to
     * the manager through its static setter; the manager fills it from the four resource arrays,
     * saves it, and answers with PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521276_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio521276_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521276_track_files);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521276_track_titles);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521276_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521276_track_types);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Runs on a background thread and reads the playlist, services and cache of the activity
     * field, which must be set before execute; the Boolean result says whether any cache record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521276 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the list.
            if (isCancelled()) {
                return;
            }

            Boolean changed = (Boolean)result;
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isQueueEnabled();
                // With a service, cache records are reconciled and playback status is marked on
                // the item being played.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist, bPlaying below is computed against AudioItem.empty()
                    // instead of the service's item.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String strUrl = item.location;
                        boolean bPlaying = item.isSameAs(serviceItem);

                        if (activity.cacheService.hasItem(strUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(strUrl);
                            // A record marked downloaded keeps that mark only if caching is
                            // enabled and its file exists; with caching disabled every such mark
                            // is cleared.
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null) {
                                        if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            exists = file != null && file.exists();
                                        }
                                    }
                                }

                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(strUrl, false);
                                    changed = true;
                                }
                            } else {
                                // A record in state DOWNLOADED without the flag gets the flag if
                                // the file exists, otherwise goes back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                exists = file != null && file.exists();
                                            }
                                        }
                                    }

                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(strUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(strUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            // Queued remote, non-live items are downloaded when the queue is
                            // enabled; a PLAYING or STREAMING mark on any item that is not the one
                            // being played from this playlist becomes STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.streamType.isLive()) {
                                    activity.cacheService.downloadFile(item.location);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !bPlaying)) {
                                activity.cacheService.setItemStatus(strUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The item being played gets STREAMING or PLAYING, or PAUSED when the
                        // service is paused.
                        if (samePlaylist && bPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(strUrl, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setItemStatus(strUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(strUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the file reconciliation runs, and the continues skip
                    // changed for items that needed no update.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String strUrl = item.location;

                        if (activity.cacheService.hasItem(strUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(strUrl);
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (cacheEnabled) {
                                    if (activity.cacheService != null) {
                                        if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            exists = file != null && file.exists();
                                        }
                                    }
                                }

                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(strUrl, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                exists = file != null && file.exists();
                                            }
                                        }
                                    }

                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(strUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(strUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed for onPostExecute, which refreshes the list only when true.
            return Boolean.valueOf(changed);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color was found, so the controls keep their background; the accent
        // goes on to applyThemeColors where -1 means take it from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int color) {
        // With color -1, activeColor comes from the toolbar theme if one is set, otherwise it
        // keeps its previous value (0xDFFFFFFF at first).
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themeContext = ThemeUtils.themeFor(this, theme);
                color = ThemeUtils.themeColor(themeContext);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor equals activeColor unless the toolbar theme gives a contrast color for it.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeContext = ThemeUtils.themeFor(this, theme);
            inactiveColor = ThemeUtils.contrastColor(themeContext, activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // retint them for the real modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521276_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the player controls are inflated before buttons are looked up, the
        // recycler and layout manager exist before any adapter refresh, and saved state is read
        // before the playlist path, which depends on it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521276_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The player buttons all call back into onClick, which tells them apart by id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // pageId is resolved only on the first creation of this instance.
        if (pageId == -1) {
            pageId = AppTitles.indexOf(this);
        }

        boolean hasTrackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasTrackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is already loading, its result arrives by broadcast after onStart
        // registers the receiver; only the flags and spinner are restored here.
        if (!Audio521276_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521276_track_types, R.array.Audio521276_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info dialog that is showing or pending makes the load pass 0 as maximum
                // age instead of one day.
                loadPlaylist(showingTrackInfo || hasTrackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Tracks that cannot be expanded become a playlist built straight from the four
                // resource arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_FOLDER;

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio521276_track_files, R.array.Audio521276_track_titles, R.array.Audio521276_track_descriptions, R.array.Audio521276_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521276_track_types, R.array.Audio521276_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio521276_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSize.Slot.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1); // on load, use activeColor
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // update actions
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and stored only when needed, and a spinner deferred by
        // showRefreshAction starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as resumed when it is being recreated for a configuration change.
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling the waiting dialog cancels the fetch and forgets the item, so a late
            // result is not shown.
            case ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            case ACTIVITY_DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .a()
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both end the showing state, so the dialog is
                                    // not reopened after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ACTIVITY_DIALOG_TRACK_INFO:
                // Each of the five sections, with heading, divider and text, is shown only when
                // its field is non-empty and is otherwise gone; an empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // text; the restored offset is trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO:
                // Prepares the waiting dialog by starting the fetch for pendingTrackInfoItem; with
                // no item the dialog is just removed.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // A live stream is queried only when hasNewBadHtml says its location
                        // differs from lastBadHtml; otherwise the dialog shows without stream
                        // data.
                        boolean isNewHtml = hasNewBadHtml(item.location);
                        if (isNewHtml) {
                            pendingTrackInfoItem = item;

                            ShoutcastListener listener = new ShoutcastListener(new ShoutcastInfoListener() {
                                // Called with the fetched data; showTrackInfo itself posts to the
                                // handler.
                                public void getData(ShoutcastInfo data) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    showTrackInfo(item, data);
                                }

                                // Failures close the waiting dialog and show the message as a long
                                // toast instead.
                                public void showMessageBox(final String message) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);
                                                Toast toast = Toast.makeText(Audio521276.this, message, Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        });
                                    }
                                }
                            });
                            trackInfoTask = listener;
                            listener.execute(new String[]{item.location});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        AudioTrackListener listener = new AudioTrackListener() {
                            public void getData(final ID3TagInfo data) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);

                                            String sysNL = System.getProperty("line.separator");

                                            // With an album the dialog title is title, a blank
                                            // line, then album; with no data the item's own title
                                            // is used.
                                            if (data != null && data.getAlbum().length() > 0) {
                                                trackInfoTitle = data.getTitle() + sysNL + sysNL + data.getAlbum();
                                            } else {
                                                trackInfoTitle = data == null ? item.title : data.getTitle();
                                            }

                                            trackInfoArtist = data == null ? "" : data.getArtist();
                                            trackInfoAlbum = data == null ? "" : data.getAlbum();
                                            trackInfoYear = data == null ? "" : data.getYear();
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(ACTIVITY_DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void showMessageBox(final String message) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);
                                            Toast toast = Toast.makeText(Audio521276.this, message, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other tracks pass their location to FileTrackInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.location;
                                // The asset path is folder/location; with folder
                                // "Audio521276/playlist_7" and location "a.mp3" it opens
                                // "Audio521276/playlist_7/a.mp3".
                                String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{ assetDescriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);
                                            showTrackInfo(item, ShoutcastInfo.none());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.location});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // Sharing prefers the service's current track (title, then location); without one
                // it uses the playlist's current item, and finally the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getCurrentTitle();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, playingText);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLocation()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += playingItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playlistItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(Audio521276.this, pageId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            // The stop action goes to the service by intent; without a service nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list scrolls back
                // to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle changes leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                // Repeat changes are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the current modes, read through
        // the same preference-first getters.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the track index set in onTrackMenu; the group id picks the action.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm first need the write-settings grant,
                        // then storage permission, before setAsRingtone runs.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                String nowPlaying = buildNowPlayingText(playlistItem);
                                // The text comes from buildNowPlayingText; the activity title is
                                // used only if that text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(Audio521276.this, pageId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio521276.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio521276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the fetch.
                            pendingTrackInfoItem = playlistItem;
                            showDialog(ACTIVITY_DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        // Only remote, non-live tracks can be downloaded.
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.streamType.isLive()) {
                            // Separate request codes from IdGenerator keep this play PendingIntent
                            // and the load PendingIntent from being merged with earlier ones that
                            // have equal intents.
                            int requestCode = IdGenerator.next();
                            Playlist backgroundPlaylist = playlist;

                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app960923.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                            if (backgroundPlaylist != null) {
                                // The playlist id, manager prefix and a load intent let the
                                // service find and reload this playlist when the download finishes
                                // and autoplay starts.
                                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_ID", backgroundPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX", Audio521276_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio521276_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound cache service is called directly; otherwise the
                                // download is requested by starting the cache service with the
                                // play intent as AUTOPLAY_INTENT.
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.location, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", playlistItem.location);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio521276.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.streamType.isLive()) {
                            Intent cacheIntent = null;
                            if (cacheService != null) {
                                // Plain download without autoplay, by the same bound-or-intent
                                // rule.
                                cacheService.downloadFile(playlistItem.location);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", playlistItem.location);
                                cacheIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.location);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                case 15:
                    // Both groups start the track through playTrack.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen track is its current one.
                        boolean playingSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // The current track is rewound in the service; for either case its saved
                        // cache progress is set to 0 and the list redrawn.
                        boolean playingSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String location = playlist.getLocation(trackIndex);
                                cacheService.setItemProgress(location, 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            String location = playlist.getLocation(trackIndex);
                            cacheService.setItemProgress(location, 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            Intent deleteIntent;
                            // Cached file deletion goes to the bound service, or by DELETE intent
                            // when not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.location);
                            } else {
                                deleteIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", playlistItem.location);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // After the write-settings screen, a granted setting continues the stored request with
            // the storage permission; otherwise the request is dropped.
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the list is redrawn, without
                // playing.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio521276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio521276.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from podcast preferences on each start.
        playerType = PodcastPreferences.getStreamType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
        // hands over the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev842139.app960923.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and set back to null in onStop, so a later start
        // registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app960923.Audio521276.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Resets the player to its empty state until the service connects.
        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position for the next restoreListPosition.
        saveListPosition();
        resumed = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-managed playlists are refreshed on restart: an EXPANDED status expands
        // again and a SAVED one reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio521276_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving.
            if (!Audio521276_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding resets both flags so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes later updates look them up again and ends the
        // progressUpdater chain.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSize.Slot.CONTENT);
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the item forgotten before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
