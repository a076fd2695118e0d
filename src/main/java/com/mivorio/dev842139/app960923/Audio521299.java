/*
 * Shows an audio playlist with playback controls and drives playback by sending action intents to
 * AudioService, which this activity binds in onStart and releases in onStop. The playlist is built
 * straight from resource arrays, or, when those arrays are expandable, requested from
 * Audio521299_PlaylistManager through load, expand and save intents whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Playback state, position and now-playing text come
 * back through AudioServiceReceiver, which ignores them unless the service holds this activity's
 * list. Track context menus lead to ringtone setting after a write-settings and storage permission
 * sequence, to sharing, to cache downloads through AudioCacheService, and to a track info dialog
 * filled by background tasks. Shuffle and repeat choices are stored in shared preferences and
 * copied into both the local and the service playlist.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter listeners,
 * since refreshAdapter passes this activity to the adapter three times; row clicks arrive in
 * onTrackClicked and row context menus in onCreateTrackContextMenu.
 */
public class Audio521299 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    // Context menu groups
    private static final int FRAGMENT_ID_SET_RINGTONE = 1;
    /**
     * Each FRAGMENT_ID value is a context-menu group id, while the menu item id carries the track
     * position, so onContextItemSelected dispatches on getGroupId and reads the row from
     * getItemId. The three ringtone group ids are also passed to requestPermissions as request
     * codes and matched again in onRequestPermissionsResult, so changing one of them changes both
     * paths.
     */
    private static final int FRAGMENT_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int FRAGMENT_ID_SET_ALARM_SOUND = 3;
    private static final int FRAGMENT_ID_SHARE = 4;
    private static final int FRAGMENT_ID_TRACK_INFO = 6;
    private static final int FRAGMENT_ID_DOWNLOAD_TO_DEVICE = 11;
    private static final int FRAGMENT_ID_DOWNLOAD_ONLY_TO_DEVICE = 12;
    private static final int FRAGMENT_ID_CANCEL_DOWNLOAD_TO_DEVICE = 13;
    private static final int FRAGMENT_ID_RESUME_PLAYBACK = 14;
    private static final int FRAGMENT_ID_START_PLAYBACK = 15;
    private static final int FRAGMENT_ID_PAUSE_PLAYBACK = 16;
    private static final int FRAGMENT_ID_STOP_PLAYBACK = 17;
    private static final int FRAGMENT_ID_RESET_PROGRESS = 18;
    private static final int FRAGMENT_ID_DELETE_FROM_DEVICE = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; showing
     * DIALOG_TRACK_INFO_PROGRESS is what starts the metadata fetch, and the fetch result replaces
     * it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // One day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean enabled = true;

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" key whenever the parent screen's reachability is needed.
     */
    private static MivorioActivity.ReachabilityChecker sParentHelper = new MivorioActivity.ReachabilityChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the playback binder in playbackConnection and not cleared when the service
     * disconnects, so code tests this reference for null rather than serviceBound before sending
     * actions.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Assigned only in cacheConnection; the download, delete, cancel and progress-reset paths test
     * it for null and, where a fallback exists, start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what DIALOG_TRACK_INFO displays;
     * fillTrackInfo sets them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across recreation so an open dialog reappears with the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the info dialog; it stays non-null from the menu
     * choice until showTrackInfo or a cancel clears it, and it is saved as "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URL in isNewHtml; a live stream whose URL equals it skips the station
     * fetch and shows empty station info. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; it decides whether onRestart reloads and onStop saves the list, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback to start at index 0 once both a playlist and the service are available;
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean startFromFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the refresh menu item existed, so
     * onCreateOptionsMenu expands the item once it finds it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; onCreateOptionsMenu removes the
     * item when this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; its OK button or a cancel clears it, it is saved
     * across recreation, and onCreate uses it to choose a zero max age when reloading the
     * playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the theme index as unset; onCreate replaces it with AppTitles.getDefaultIndex, and
     * the share fallback text uses it to pick the app title.
     */
    int themeColor = -1;
    /**
     * permissionRequestCode and pendingRingtoneType carry a ringtone request across the permission
     * dialog and the settings screen: the first holds the menu group id and the second, despite
     * its name, holds the track position. -1 in either means nothing is pending, and each refusal
     * or cancel of the dialogs resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private StreamType audioStreamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Colors for the control icons, replaced by applyToolbarColor from the toolbar swatch or
     * theme; updateShuffleIcon and updateRepeatIcon choose between the two to show the current
     * mode.
     */
    private int inactiveIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindPending
     * keeps onStart from issuing a second bindService while one is outstanding, and is reset only
     * in onStop when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Per-action switches for the track context menu; each one is checked both when the menu is
     * built and again when its item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the toolbar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;
    /**
     * The visibility the next blink tick applies to the current-time text.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first finds both a playlist and the service consumes
     * it and resets it to -1; refreshAdapter plays it only when the service is stopped or paused
     * on a different list.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Once bound, the activity and the service are brought onto one playlist instance before any
     * pending auto-play runs, so the index played and the index shown refer to the same list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is checked for null below
            // before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so they reflect the service's current track even when
            // the playlist checks below change nothing.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service already holds the same list, the activity adopts the service's
            // instance so both share its current index and player state, and the adapter is
            // pointed at it; if the service holds nothing, it receives the activity's list; if it
            // holds a different list, neither side changes. Auto-resume is switched off in the
            // first two cases.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.autoResumeMode = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.autoResumeMode = 0;
                    audioService.setAutoResume(false);
                }

                // A pending launch track wins over startFromFirstTrack, and each flag is cleared
                // after use so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from getShuffleMode and getRepeatMode
            // now that the service is available for their fallbacks.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService itself keeps its last value here; only the bound flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Points the cache service at the shared "audio_cache.dat" file, then calls
            // mergeAndDelete with the activity-named "Audio521299_cache.dat", in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521299_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingCacheTask is dropped with the connection, so nothing queued for the old
            // connection is replayed after a reconnect.
            pendingCacheTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {

        // Each tick shows the text when the flag is true and hides it otherwise, then flips the
        // flag; starting from false the ticks go hidden, visible, hidden, and so on. Nothing
        // happens before currentTimeText has been looked up.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                int showTimeVis = View.INVISIBLE;
                if (timeBlinkVisible) {
                    showTimeVis = View.VISIBLE;
                }
                currentTimeText.setVisibility(showTimeVis);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and the time text, and reposts itself only if isPlaying is still true, so a pause or
     * stop ends the loop on the next run. A position of -1 shows "0:00". onStop nulls seekBar,
     * which also ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTime(TimeFormatter.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Returns "audio_event", the lowercase call turning "Audio" into "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = sParentHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521299_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int dialogColor) {
        // A barColor of -1 means no swatch color and leaves the controls strip as it is;
        // dialogColor is passed on, where -1 makes applyToolbarColor fall back to the theme.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(dialogColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" text for the given track.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are present: title "Song" with
        // no artist, album "Live" and year "1999" gives "Song (Live, 1999)", and with none of the
        // three it is just "Song". A web URL is appended after a space. Without a title the URL
        // alone is used, and a null item leaves the text empty; in every case the result is passed
        // through the listening_to format.
        String nowPlayingText = "";

        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackName + " ("; //$NON-NLS-1$
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album; //$NON-NLS-1$
                            if (hasYear) {
                                nowPlayingText += ", " + year; //$NON-NLS-1$
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year; //$NON-NLS-1$
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")"; //$NON-NLS-1$
                } else {
                    nowPlayingText = trackName;
                }
                if (item.hasWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " "; //$NON-NLS-1$
                    }
                    nowPlayingText += item.url;
                }
            } else {
                String filename = item.url;
                if ((filename != null) && (filename.length() > 0)) {
                    nowPlayingText = item.url;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to,
                nowPlayingText);

        return nowPlayingText;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Track list item clicked

        if (position < 0) {
            return;
        }

        // Positions below zero have already returned, so playTrack receives only non-negative
        // indexes from row clicks.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. The group id encodes the action and the item
        // id carries the position back to onContextItemSelected; the track-info entry needs a
        // non-null item, and the ringtone entry also needs telephony on the device.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            FRAGMENT_ID_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info
                    );
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && isTelephonyAvailable()) {
                    menu.add(FRAGMENT_ID_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(FRAGMENT_ID_SET_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(FRAGMENT_ID_SET_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(FRAGMENT_ID_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 goes to the
        // superclass. Every matched group returns true, while unknown groups are passed on through
        // the default case.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case FRAGMENT_ID_SET_RINGTONE:
                {
                    if (ringtoneAllowed) {
                        // Changing system sounds needs the write-settings grant first; without it
                        // requestWriteSettings remembers the request and opens the settings
                        // screen, and onActivityResult continues from there.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    FRAGMENT_ID_SET_RINGTONE, position
                            );
                        } else {
                            requestWriteSettings(
                                    FRAGMENT_ID_SET_RINGTONE, position
                            );
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_SET_NOTIFICATION_SOUND:
                {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    FRAGMENT_ID_SET_NOTIFICATION_SOUND, position
                            );
                        } else {
                            requestWriteSettings(
                                    FRAGMENT_ID_SET_NOTIFICATION_SOUND, position
                            );
                        }
                        break;
                    }
                    break;
                }
                case FRAGMENT_ID_SET_ALARM_SOUND:
                {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    FRAGMENT_ID_SET_ALARM_SOUND, position
                            );
                        } else {
                            requestWriteSettings(
                                    FRAGMENT_ID_SET_ALARM_SOUND, position
                            );
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_SHARE:
                {
                    if (shareAllowed) {
                        Intent sendActionIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Shares buildNowPlayingText for the chosen row; if that text is
                                // empty, the app title for the current theme is shared instead. A
                                // missing playlist or item shows an error toast and nothing is
                                // sent.
                                String title = buildNowPlayingText(
                                        audioItem);

                                if (title.length() == 0) {
                                    title = getString(
                                            R.string.listening_to,
                                            AppTitles.getTitle(this, themeColor)
                                    );
                                }

                                sendActionIntent = new Intent(
                                        Intent.ACTION_SEND
                                );
                                sendActionIntent.setType("text/plain");
                                sendActionIntent.putExtra(Intent.EXTRA_TEXT,
                                        title);

                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (sendActionIntent != null) {
                            startActivity(sendActionIntent);
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Get the track info and popup the dialog
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_DOWNLOAD_TO_DEVICE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download-then-play for downloadable, non-live items: a PLAY
                                    // intent for AudioService carrying the track index, player
                                    // type, playlist id, manager prefix and title is wrapped in a
                                    // PendingIntent and handed to the cache service as the
                                    // autoplay action. Its request code comes from IdGenerator, as
                                    // does the playlist-load PendingIntent's, so separate requests
                                    // get separate PendingIntents instead of the platform
                                    // returning an earlier one with its old extras.
                                    int requestCode = IdGenerator.next();

                                    // Start the audio service to actually
                                    // load this track
                                    Playlist playlistToSend = playlist;
                                    String trackTitle = audioItem.title;
                                    String fromUri = audioItem.url;

                                    Intent audioServiceIntent
                                            = new Intent(
                                            "com.mivorio.dev842139.app960923.audio." +
                                                    "action.PLAY",
                                            null,
                                            this,
                                            AudioService.class
                                    );
                                    audioServiceIntent.putExtra(
                                            "com.mivorio.dev842139.app960923.extra.TRACK_INDEX",
                                            position
                                    );
                                    audioServiceIntent.putExtra(
                                            "com.mivorio.dev842139.app960923.extra.PLAYER_TYPE",
                                            0
                                    );
                                    if (playlistToSend != null) {
                                        audioServiceIntent.putExtra(
                                                "com.mivorio.dev842139.app960923.extra.PLAYLIST_ID",
                                                playlistToSend.id
                                        );
                                    }
                                    audioServiceIntent.putExtra(
                                            "com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio521299_PlaylistManager.getPrefsName()
                                    );

                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        audioServiceIntent.putExtra(
                                                "com.mivorio.dev842139.app960923.extra.TITLE",
                                                trackTitle
                                        );
                                    }

                                    // Embeds a PendingIntent for the playlist manager's load of
                                    // "Audio521299_playlist.json" in the play intent, so the play
                                    // action travels together with a way to reload the saved list.
                                    Intent plmIntent = Audio521299_PlaylistManager.createLoadIntent(
                                            this, "Audio521299_playlist.json"
                                    );

                                    PendingIntent plmPendingIntent = PendingIntent.getService(
                                            this, IdGenerator.next(), plmIntent, 0
                                    );

                                    audioServiceIntent.putExtra(
                                            "com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT",
                                            plmPendingIntent
                                    );

                                    PendingIntent audioPendingIntent
                                            = PendingIntent.getService(
                                            this,
                                            requestCode,
                                            audioServiceIntent,
                                            0
                                    );

                                    // With a cache-service reference the download is requested
                                    // directly; otherwise AudioCacheService is started with a
                                    // DOWNLOAD intent carrying the URI, the autoplay flag and the
                                    // play PendingIntent, so the request goes through even without
                                    // a connection.
                                    if (audioPendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(
                                                    fromUri,
                                                    false, true, audioPendingIntent
                                            );
                                        } else {
                                            Intent autoDownloadIntent
                                                    = new Intent(
                                                    "com.mivorio.dev842139.app960923.AudioCache.action" +
                                                            ".DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                            autoDownloadIntent.putExtra(
                                                    "com.mivorio.dev842139.app960923.extra.FROM_URI",
                                                    fromUri
                                            );
                                            autoDownloadIntent.putExtra(
                                                    "com.mivorio.dev842139.app960923.extra.AUTOPLAY",
                                                    true
                                            );
                                            autoDownloadIntent.putExtra(
                                                    "com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT",
                                                    audioPendingIntent
                                            );
                                            startService(autoDownloadIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_DOWNLOAD_ONLY_TO_DEVICE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                String fromUri = audioItem.url;
                                // Same download path as above but with autoplay false, so only the
                                // file is fetched; live streams are skipped.
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(fromUri);
                                    } else {
                                        final Intent downloadIntent
                                                = new Intent(
                                                "com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev842139.app960923.extra.FROM_URI",
                                                fromUri
                                        );
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev842139.app960923.extra.AUTOPLAY",
                                                false
                                        );
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_CANCEL_DOWNLOAD_TO_DEVICE:
                {
                    // Cancelling needs the cache-service reference; there is no intent fallback,
                    // so without it this choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(
                                    audioItem.url
                            );
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_DELETE_FROM_DEVICE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // A direct call when the cache service is referenced, otherwise a
                            // DELETE intent to AudioCacheService carrying the item URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(
                                        audioItem.url
                                );
                            } else {
                                final Intent deleteIntent
                                        = new Intent(
                                        "com.mivorio.dev842139.app960923.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra(
                                        "com.mivorio.dev842139.app960923.extra.FROM_URI",
                                        audioItem.url
                                );
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_RESUME_PLAYBACK:
                case FRAGMENT_ID_START_PLAYBACK:
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case FRAGMENT_ID_PAUSE_PLAYBACK:
                {
                    if (audioService != null) {
                        // Pausing applies only when the service is playing this activity's list
                        // and the chosen row is its current track; auto-resume is switched off
                        // before the pause action is sent.
                        if (isPlayingCurrentPlaylist()) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.autoResumeMode = 0;
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_STOP_PLAYBACK:
                {
                    if (audioService != null) {
                        // Stopping follows the same rules as pausing and sends the stop action
                        // instead.
                        if (isPlayingCurrentPlaylist()) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.autoResumeMode = 0;
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case FRAGMENT_ID_RESET_PROGRESS:
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean progressReset = false;
                            // The service is rewound only when it holds this list and the chosen
                            // row is current; in both branches the stored progress for the item's
                            // key is set to 0 through the cache service. Without a cache service a
                            // non-current row is left untouched, and the list redraws only when
                            // something was reset.
                            boolean resetCurrentTrack
                                    = playlist.isSameList(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);

                            if (resetCurrentTrack) {
                                audioService.autoResumeMode = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getItemKey(position), 0
                                    );
                                }
                                progressReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemKey(position), 0
                                );
                                progressReset = true;
                            }

                            if (progressReset) {
                                RecyclerView.Adapter adapter
                                        = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // Records the request, then checks storage write permission. Denied with a rationale
        // wanted: a confirm dialog asks first and requests on OK. Denied otherwise: the system
        // request is made at once. Both outcomes arrive in onRequestPermissionsResult. Granted:
        // the group id maps to a RingtoneManager type, setRingtone runs and the pending pair is
        // cleared.
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this listener to both buttons, so
                                // which tells OK from Cancel; anything other than OK forgets the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio521299.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                permissionRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
            return;
        }

        int type;
        // Group ids other than the three ringtone ones do nothing here, yet the pending pair is
        // still cleared below.
        switch (requestCode) {
            case FRAGMENT_ID_SET_RINGTONE: {
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtone(position, type);
                break;
            }
            case FRAGMENT_ID_SET_NOTIFICATION_SOUND: {
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(position, type);
                break;
            }
            case FRAGMENT_ID_SET_ALARM_SOUND: {
                type = RingtoneManager.TYPE_ALARM;
                setRingtone(position, type);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the menu group id that was used as the permission code, and
        // pendingRingtoneType still holds the track position saved before the request. An empty
        // grantResults array, which the platform delivers when the request is interrupted, counts
        // as denial. The pending pair is cleared for every code, including codes handed to the
        // superclass.
        switch (requestCode) {
            case FRAGMENT_ID_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(
                            pendingRingtoneType, RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            }
            case FRAGMENT_ID_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            }
            case FRAGMENT_ID_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(
                            pendingRingtoneType, RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            }
            default: {
                // Case not handled, pass through
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Only REQUEST_WRITE_SETTINGS is handled, and the result code is not consulted;
        // canWriteSettings is asked again instead. With the grant present and a request still
        // pending, setRingtoneWithPermission goes on to the storage permission step; without the
        // grant the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(
                                permissionRequestCode, pendingRingtoneType
                        );
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void requestWriteSettings(int requestCode, int position) {
        // Saves the pending request and, on OK, opens the platform's write-settings screen for
        // this package with REQUEST_WRITE_SETTINGS, leaving the request pending for
        // onActivityResult; Cancel, any other button or a back-cancel clears it.
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app960923"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on which; the cancel listener covers
        // a dialog dismissed without either button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        String typeName;
        // Maps a RingtoneManager type to its display name for the error toasts; any other value
        // throws IllegalArgumentException, so callers pass only the three types produced in
        // setRingtoneWithPermission and onRequestPermissionsResult.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType)
                );
        }
        typeName = getString(resId);

        return typeName;
    }

    private void hideRefreshAction() {
        // Collapses the refresh action view and clears progressWhenReady, so a menu created later
        // does not expand it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshAction() {
        // Expands the refresh action view when the menu item exists; otherwise sets
        // progressWhenReady so onCreateOptionsMenu expands it once the item is found.
        boolean progressAtReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAtReady = false;
        } else {
            progressAtReady = true;
        }
        progressWhenReady = progressAtReady;
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the four resource arrays and save it
        // to "Audio521299_playlist.json". A playlist built only from the name, automatic source,
        // current modes and owner class is installed as the manager's current playlist before the
        // service starts. The refresh action stays expanded until PlaylistManagerReceiver sees
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent(
                "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521299_PlaylistManager.class
        );

        final Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio521299/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        final Playlist resourcesPlaylist = builder.build();

        Audio521299_PlaylistManager.setCurrentPlaylist(resourcesPlaylist);

        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521299_track_files
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521299_track_titles
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521299_track_descriptions
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521299_track_types
        );

        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME",
                "Audio521299_playlist.json"
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        // Creates the adapter on the first call and afterwards only swaps in the current playlist,
        // then restores the saved scroll position.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio521299);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // With both a playlist and the service present, a pending auto-play index or
        // startFromFirstTrack starts playback only when the service is stopped, or paused on a
        // different list, so ongoing playback and a paused track of this list are left alone. The
        // auto-play index is consumed even when nothing plays; without the service both requests
        // wait for onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaylistPlaying = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrackIndex);
                    } else if (audioService.isPaused() && !isPlaylistPlaying) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (startFromFirstTrack) {
                    boolean isPlaylistPlaying = playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isPlaylistPlaying) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                startFromFirstTrack = false;
            }
        }
    }

    private void playTrack(int position) {
        // Marks the row as current, then, if the adapter has an item there and the service is
        // referenced, hands the service this playlist and sends PLAY with the index.
        // trackTitleText is dropped so refreshPlaybackUi looks the view up again and, finding it
        // null, takes the title from the service. If the service is not bound, the same intent is
        // used to bind, and onServiceConnected refreshes the controls instead.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, and playTrack relies on that without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.autoResumeMode = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass()
            );
            intent.putExtra(
                    "com.mivorio.dev842139.app960923.extra.TRACK_INDEX", position
            );
            startService(intent);

            trackTitleText = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preferences file holds REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private preferences that store the list index.
        String prefsName = "com.mivorio.dev842139.app960923.AudioActivity";
        return getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Because OFF is supplied as the default, this returns null only when no preferences
        // object is available, so getRepeatMode's playlist and service fallbacks apply only then.
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final String name
                    = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
            );
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Order of sources: saved preference, then the local playlist, then the service, then OFF.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Same rule as readSavedRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE
        // key; the fallbacks in getShuffleMode run only without a preferences object.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, so each new message replaces the text of the one
        // already showing instead of queueing another; null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo stationInfo) {
        String shoutcastText;
        // Station info counts only when non-null and not the very instance returned by empty(),
        // compared by identity. A non-empty current song is then added to the title after two line
        // separators, giving title, blank line, song; the station text lists online status,
        // current and limit listeners, peak, maximum and bitrate on separate lines. Artist, album
        // and year are always emptied, so onPrepareDialog hides those sections, and the
        // description comes from the item.
        if (stationInfo != null && stationInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getCurrentSong().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stationInfo.getCurrentSong()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stationInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stationInfo.currentListeners),
                            Integer.valueOf(stationInfo.listenerLimit))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stationInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stationInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(stationInfo.bitrate))).toString();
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

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo stationInfo) {
        // Background fetch callbacks end here. The task and pending item are cleared at once,
        // while the dialog swap is posted to the handler, which was created on the main thread,
        // because dialogs must be changed on the UI thread. The progress dialog is removed rather
        // than dismissed, so the next request builds it anew and onPrepareDialog fetches again.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, stationInfo);
                    // A fresh result always starts at the top; only onSaveInstanceState and
                    // onCreate carry a nonzero scroll value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private static boolean isExternalStorageMounted() {
        String storageStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageStatus);
    }

    private boolean isNewHtml(String html) {
        // True for any non-null URL other than lastBadHtml; a null URL counts as not new.
        boolean isNewHtml = (html != null && !html.equals(lastBadHtml));
        return isNewHtml;
    }

    private boolean isCachedFileAvailable(String localPath) {
        // True only when the cache service is referenced, the path is non-empty and the file it
        // maps to exists; CacheSyncTask uses it to check downloaded items.
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getCachePath(localPath)).exists();
    }

    /**
     * Shows the pause button while the current playlist is playing, the
     * play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause when playing is true and the service
        // holds this list, play otherwise. Both views are looked up once and cached.
        boolean playingCurrent = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no such grant, so the answer is true; from API 23 on,
        // Settings.System.canWrite decides.
        boolean canWriteSettings = true;

        // Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int iconColor;
        // SEQUENTIAL sets the shuffle icon in the active color and SHUFFLE keeps the current
        // drawable in the inactive color; any other mode resets to the active look. A missing
        // indicator view ends the update early.
        switch (mode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = activeIconColor;
                break;
            }
            case SHUFFLE: {
                iconColor = inactiveIconColor;
                break;
            }
            default: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int iconColor;

        final ImageView repeatIcon
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        // OFF shows the repeat icon in the active color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both of the latter ending with the inactive color applied
        // after the switch. The view is looked up on each call.
        switch (mode) {
            case OFF: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = activeIconColor;
                break;
            }
            case ONE_TRACK: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = inactiveIconColor;
                break;
            }
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                );
                iconColor = inactiveIconColor;
                break;
            }
            default: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Choosing SHUFFLE reshuffles the local list. The service's list gets the same mode but is
        // shuffled only if its order differs from the local list, so when both hold the same
        // instance it is not shuffled twice; with no local list it is shuffled on its own. The
        // mode is then committed to PLAYLIST_MODE and the toast shown if a message was given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistToSend = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlistToSend != null) {
            playlistToSend.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playlistToSend.hasSameOrder(playlist)) {
                        playlistToSend.shuffle();
                    }
                } else {
                    playlistToSend.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Repeat needs no reordering, so the mode is pushed to the service, the local list, the
        // indicator and REPEAT_MODE in turn.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the
    // service's current track and state
    private void transferServiceState(Playlist newPlaylist) {
        // When the service holds a different instance of the same list, its current position is
        // carried over: the service playlist's index is kept if the item there is the service's
        // current item, otherwise the new list is searched for that item, then for its URL. For
        // example, if the service sits at index 3 but its current item X lies at index 5 of the
        // new list, index 5 becomes current. An index invalid in the new list is not applied, and
        // a list that is not the same returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                if (!currentPlaylist.isSameInstance((Object) playlist)) {
                    if (!currentPlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int newPlaylistTrackIndex = currentPlaylist.getCurrentIndex();
                    if (newPlaylistTrackIndex == -1
                            || !AudioItem.areSame(
                            currentPlaylist.getItem(newPlaylistTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            newPlaylistTrackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (newPlaylistTrackIndex == -1) {
                                newPlaylistTrackIndex = newPlaylist.indexOfUrl(currentTrackItem.url);
                            }
                        } else {
                            newPlaylistTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
                    }
                }
                // Player state is copied whenever the service already has a playlist, including
                // when it holds the activity's own instance, before the new list replaces it in
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.autoResumeMode = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app960923.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid item, not a
        // live stream, and telephony when the type is the ringtone; each failure shows its own
        // toast. Only then is SetRingtoneService started with the item, the playlist's audio
        // folder and the RingtoneManager type; its RINGTONE_SET and ERROR broadcasts are the ones
        // registered in onStart.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isTelephonyAvailable()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class
                        );
                        intent.putExtra(
                                "com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM",
                                audioItem
                        );
                        intent.putExtra(
                                "com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder
                        );
                        intent.putExtra(
                                "com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void applyToolbarColor(int dialogColor) {
        // A dialogColor of -1 means no swatch: the primary color of the theme's toolbar style
        // becomes the inactive color, and without a toolbar style the previous inactive color
        // stays. The active color is the style's secondary color, falling back to the inactive
        // one. Play, pause, previous, next, the title and both time texts take the inactive color;
        // the shuffle and repeat indicators take the active one until the icon methods recolor
        // them.
        if (dialogColor == -1) {
            int toolbarContrast = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarContrast != 0) {
                final int toolbarColorStyle = ThemeUtils.resolveStyle(this, toolbarContrast);
                dialogColor = ThemeUtils.getPrimaryColor(toolbarColorStyle);
                inactiveIconColor = dialogColor;
            }
        } else {
            inactiveIconColor = dialogColor;
        }

        activeIconColor = inactiveIconColor;
        int contrastStyle = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (contrastStyle != 0) {
            final int toolbarColorStyle
                    = ThemeUtils.resolveStyle(this, contrastStyle);
            activeIconColor = ThemeUtils.getSecondaryColor(toolbarColorStyle,
                    inactiveIconColor);
        }

        ImageView playImageView
                = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView
                = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle
                = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(inactiveIconColor);
        }
        TextView currentTimeText
                = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(inactiveIconColor);
        }
        ImageView prevImageView
                = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView
                = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator images
        ImageView shuffleIcon
                = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator images
        ImageView repeatIcon
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText
                = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(inactiveIconColor);
        }
    }

    private void setTotalTime(String totalTime) {
        // These setters cache their view on first use; onStop nulls trackTitleText and seekBar, so
        // those two are looked up again afterwards.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even while the view is missing, so it can be saved in
        // onSaveInstanceState and compared with no_track by the receivers and refreshPlaybackUi.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinkTimer != null) {
            timeBlinkTimer.start();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's current playlist, NOT_LOADED starts an
            // expansion from resources, SAVED needs no work, and ERROR with an ERROR_EXPANDING
            // status collapses the refresh action.
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the list to a service that has no other playlist
                boolean syncService = true;
                // && binds tighter than ||, so the service is synced when it exists and either
                // holds no playlist or holds the same list as the old local one; a service playing
                // another list is left alone. This is decided before the local playlist is
                // replaced below.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    syncService = false;
                }

                // Modes are read before the swap so the saved preferences override whatever modes
                // the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio521299_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio521299.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service state is transferred before refreshAdapter so the auto-play
                    // checks there compare against the list the service now holds; the loaded list
                    // is then saved back and the controls refreshed.
                    transferServiceState(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.autoResumeMode = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio521299_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio521299.this.playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferServiceState(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.autoResumeMode = 0;
                    }
                }
                // The refresh action collapses even when the manager had no playlist to hand over.
                hideRefreshAction();

            } else if (!"com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR reaches this branch, since SAVED is excluded; a STATUS extra that is
                // not a PlaylistStatus name makes valueOf throw, and statuses other than
                // ERROR_EXPANDING are ignored.
                String status = intent.getStringExtra(
                        "com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS"
                );
                if (status != null) {
                    PlaylistStatus playlistStatus
                            = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is referenced and holds this
            // activity's list, so playback of another list never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.mivorio.dev842139.app960923.extra.STATE"
                );
                intent.getIntExtra(
                        "com.mivorio.dev842139.app960923.extra.PLAYER_TYPE",
                        0
                );
                // The STATE extra must name a PlaybackState constant, or valueOf throws. Preparing
                // shows the title and the pause button at position zero, Stopped clears the seek
                // bar, buttons and title, Playing rebuilds the controls through refreshPlaybackUi,
                // and Paused shows play and starts the blinking time.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Stop any previous timers
                        resetTimeBlink();

                        // Set the progress back to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Set the time back to 0:00
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Stop any timer we may have running
                        resetTimeBlink();

                        // The title is cleared only when it holds real text, so a no_track title
                        // stays in place.
                        if (statusText == null || statusText.equals(
                                getString(R.string.no_track))) {
                            // No current track
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop any timer we may have running
                        resetTimeBlink();

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Force the list view to redraw
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                // The rows redraw after each state change so they reflect the new player state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(
                            TimeFormatter.format(seekPosition)
                    );
                }
            } else if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT"
                );
                // An empty text becomes the no_track string; while the service is stopped, a real
                // text is blanked unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(
                                getString(R.string.no_track))) {
                            // No current track
                        } else {
                            // Clear the saved text
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app960923.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE"
                );
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            // The scroll position comes from activity-private preferences under "listIndex",
            // defaulting to 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible (-1). The
            // local playlist's player state name and current index are written in the same commit.
            listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(
                    Context.MODE_PRIVATE
            );
            if (preferences != null) {
                SharedPreferences.Editor editor = null;
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playerState
                                        .name()
                        );
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart: if the manager's last status is
        // EXPANDED the list is expanded again, if it is SAVED the file is loaded with the one-day
        // max age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio521299_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.SAVE", null,
                this, Audio521299_PlaylistManager.class
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME",
                "Audio521299_playlist.json"
        );
        // The playlist is registered with the manager before the SAVE intent starts, because the
        // intent carries only the filename.
        Audio521299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
        // expandPlaylist in the receiver.
        Intent intent = new Intent(
                "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.action.LOAD", null,
                this, Audio521299_PlaylistManager.class
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME",
                "Audio521299_playlist.json"
        );
        intent.putExtra(
                "com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs
        );
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on each pause so the list reopens at the same row;
        // retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521299_activity_title);

        // The controls come from a ViewStub; with NO_ID as the inflated id the inflated root keeps
        // the id from its own layout, and a null result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View rootView = controls.inflate();
            if (rootView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Get the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Set the repeat mode indicator
        ImageButton repeatIndicator
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        // recyclerView is expected in audio_main; later methods use it without a null check.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTitles.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info and refresh state saved in onSaveInstanceState under the same
        // keys. A saved pending item marks a fetch that was under way; the restored progress
        // dialog passes through onPrepareDialog, which starts the fetch again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo"
            );
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle"
            );
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum"
            );
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear"
            );
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means the launch intent asked for no auto-play.
            autoPlayTrackIndex = launchIntent
                    .getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification",
                    false);
        }

        startFromFirstTrack = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list. Otherwise an expandable list is loaded with a one-day
        // max age, or 0 when the info dialog is open or its fetch was under way, and a fixed list
        // is built directly from the four resource arrays and shown.
        boolean expanding = Audio521299_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio521299_track_types,
                    R.array.Audio521299_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo)
                        ? DEFAULT_PLAYLIST_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio521299/playlist_16";
                Playlist.PlaylistBuilder resourcesBuilder = builder.fromResources(
                        this,
                        R.array.Audio521299_track_files,
                        R.array.Audio521299_track_titles,
                        R.array.Audio521299_track_descriptions,
                        R.array.Audio521299_track_types);
                resourcesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourcesBuilder.shuffleMode = getShuffleMode();
                resourcesBuilder.repeatMode = getRepeatMode();
                resourcesBuilder.ownerClassName = getClass().getName();
                this.playlist = resourcesBuilder.build();
                refreshAdapter();
            }
        } else {
            // After a restore, playlistExpandable and refreshNeeded came from the saved state, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521299_track_types,
                        R.array.Audio521299_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            if (Audio521299_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display disp = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE
        )).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        applyToolbarColor(-1);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is referenced, a local list exists and the service's list is
        // the same list; most updates from the service are gated on this.
        if (audioService != null) {
            if (playlist != null) {
                boolean playerIsPlayingCurrentPlaylist
                        = playlist.isSameList(audioService.getPlaylist());
                return playerIsPlayingCurrentPlaylist;
            }
        }
        return false;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; otherwise any phone type
        // other than NONE counts.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown. For the progress dialog it starts one fetch
        // for pendingTrackItem: a live stream fetches station info unless its URL matches
        // lastBadHtml, in which case empty station info is shown at once; an asset is opened from
        // the playlist's audio folder and read by AssetMetadataTask; anything else goes to
        // FileTrackInfoTask. Each task reports through showTrackInfo, and without a pending item
        // the progress dialog is removed.
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Start the track info fetcher
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    final AudioItem audioItemForThread = audioItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            final ShoutcastInfoCallback listener
                                    = new ShoutcastInfoCallback() {

                                @Override
                                public void onShoutcastInfo(
                                        ShoutcastInfo stationInfo) {
                                    showTrackInfo(audioItemForThread, stationInfo);
                                }
                            };
                            AudioListener task = new AudioListener(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                            break;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }

                    pendingTrackItem = audioItem;
                    final ShoutcastInfoCallback listener
                            = new ShoutcastInfoCallback() {

                        @Override
                        public void onShoutcastInfo(
                                ShoutcastInfo stationInfo) {
                            showTrackInfo(audioItemForThread, stationInfo);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetMetadataTask task
                                = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = audioItem.url;
                            String audioFolder = playlist.audioFolder;
                            // An asset "a.mp3" in folder "music" opens as "music/a.mp3"; a null or
                            // empty folder leaves the name unchanged.
                            if (audioFolder != null
                                    && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened the info dialog still appears, with no
                            // station info, posted to the handler like a normal result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItemForThread, null);
                                    }

                                });
                            }
                        }
                        break;
                    }

                    FileTrackInfoTask task
                            = new FileTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.url});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }

                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Each section, artist, album, year, station text and description, shows its
                // heading and rule only when its text is non-empty. The description's scroll
                // position is restored through a post so it applies after the text has been laid
                // out.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText
                                = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(
                                        R.string.track_has_no_title
                                );
                            }
                            titleText.setText(title);
                        }
                        View artistHeader
                                = trackInfoView.findViewById(
                                R.id.artist_heading
                        );
                        View artistHr
                                = trackInfoView.findViewById(
                                R.id.artist_line
                        );
                        TextView artistText
                                = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.VISIBLE);
                            }
                            if (artistHr != null) {
                                artistHr.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.GONE);
                            }
                            if (artistHr != null) {
                                artistHr.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeader
                                = trackInfoView.findViewById(
                                R.id.album_heading
                        );
                        View albumHr
                                = trackInfoView.findViewById(
                                R.id.album_line
                        );
                        TextView albumText
                                = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.VISIBLE);
                            }
                            if (albumHr != null) {
                                albumHr.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.GONE);
                            }
                            if (albumHr != null) {
                                albumHr.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeader
                                = trackInfoView.findViewById(
                                R.id.year_heading
                        );
                        View yearHr
                                = trackInfoView.findViewById(
                                R.id.year_line
                        );
                        TextView yearText
                                = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.VISIBLE);
                            }
                            if (yearHr != null) {
                                yearHr.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.GONE);
                            }
                            if (yearHr != null) {
                                yearHr.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeader
                                = trackInfoView.findViewById(
                                R.id.shoutcast_heading
                        );
                        View shoutcastHr
                                = trackInfoView.findViewById(
                                R.id.shoutcast_line
                        );
                        TextView shoutcastText
                                = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeader != null) {
                                shoutcastHeader
                                        .setVisibility(View.VISIBLE);
                            }
                            if (shoutcastHr != null) {
                                shoutcastHr.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(
                                        trackInfoShoutcast
                                );
                                shoutcastText
                                        .setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeader != null) {
                                shoutcastHeader
                                        .setVisibility(View.GONE);
                            }
                            if (shoutcastHr != null) {
                                shoutcastHr.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(
                                        View.GONE
                                );
                            }
                        }
                        View descriptionHeader
                                = trackInfoView.findViewById(
                                R.id.description_heading
                        );
                        View descriptionHr
                                = trackInfoView.findViewById(
                                R.id.description_line
                        );
                        TextView descriptionText
                                = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (descriptionHeader != null) {
                                descriptionHeader
                                        .setVisibility(View.VISIBLE);
                            }
                            if (descriptionHr != null) {
                                descriptionHr
                                        .setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(
                                        trackInfoDescription
                                );
                                descriptionText
                                        .setVisibility(View.VISIBLE);

                                // Restore the scroll position
                                final ScrollView scrollView
                                        = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(
                                                            0,
                                                            trackInfoScrollY
                                                    );
                                                }

                                            }
                                    );
                                }
                            }
                        } else {
                            if (descriptionHeader != null) {
                                descriptionHeader
                                        .setVisibility(View.GONE);
                            }
                            if (descriptionHr != null) {
                                descriptionHr.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed = false;

        // Shuffle choices change the mode without setting processed, so the item also goes to the
        // superclass and its result is returned.
        if (itemId == R.id.shuffle_mode_off
                || itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (itemId == R.id.shuffle_mode_on) {
                mode = Playlist.ShuffleMode.SHUFFLE;
            }
            setShuffleMode(mode, null);
        } else if (itemId == R.id.repeat_mode_off
                || itemId == R.id.repeat_mode_single
                || itemId == R.id.repeat_mode_all) {
            Playlist.RepeatMode requestedMode = Playlist.RepeatMode.OFF;
            if (itemId == R.id.repeat_mode_single) {
                requestedMode = Playlist.RepeatMode.ONE_TRACK;
            } else if (itemId == R.id.repeat_mode_all) {
                requestedMode = Playlist.RepeatMode.ALL_TRACKS;
            }
            // Repeat choices are applied only when a local playlist exists.
            if (playlist != null) {
                setRepeatMode(requestedMode, null);
                processed = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // goto_current_track only shows the no_current_track toast.
            Toast toast = Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
            );
            toast.show();
            processed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else if (itemId == R.id.share) {
            String title = "";
            // Share text prefers the service's now-playing text when the service is ready, plus
            // the current track's web URL; otherwise it uses the local playlist's current item;
            // failing both, the app title for the theme.
            if (audioService != null && audioService.isReady()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(
                            R.string.listening_to, nowPlaying);
                }
                final AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " "; //$NON-NLS-1$
                    }
                    title += currentTrack.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Haven't started playing this playlist yet, but if we
                // know the track from the playlist, we can share that
                // information
                title = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (title.length() == 0) {
                title = getString(
                        R.string.listening_to,
                        AppTitles.getTitle(this, themeColor)
                );
            }

            Intent sendActionIntent = new Intent(Intent.ACTION_SEND);
            sendActionIntent.setType("text/plain");
            sendActionIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(sendActionIntent);
            processed = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before rebuilding, so refreshAdapter restores it once
            // the expanded list arrives.
            saveListIndex();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            processed = true;
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuItem = item.getSubMenu();
            if (menuItem != null) {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = menuItem.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Select the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuItem = item.getSubMenu();
            if (menuItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK falls through into default, which only breaks; OFF keeps
                // repeat_mode_off checked.
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                    default:
                        break;
                }
                item = menuItem.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Move the share menu to the toolbar, if it exists
        if (shareMenuShown) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; its reference is stored for
        // showRefreshAction and hideRefreshAction, and a deferred expansion recorded in
        // progressWhenReady runs now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Each managed dialog is built once per id until removeDialog discards it; trackInfoView
        // is replaced whenever the info dialog is built, and onPrepareDialog fills it. Closing the
        // info dialog by OK or cancel clears showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Load the content view
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null
                );

                dialog = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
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
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog
                        = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and discards the dialog,
                // so the next request builds and prepares a new one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingTrackItem = null;

                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Handles clicks on the playback control buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands this activity's list to the service and sends PLAY with the local current
            // index, or 0 when there is no list.
            if (audioService != null) {
                // play button
                audioService.setPlaylist(playlist);

                audioService.autoResumeMode = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                int selectedIndex = 0;
                if (playlist != null) {
                    selectedIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(
                        "com.mivorio.dev842139.app960923.extra.TRACK_INDEX", selectedIndex
                );
                intent.putExtra(
                        "com.mivorio.dev842139.app960923.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // pause button
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // stop button
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, previous and next go to the service; otherwise
            // only the local current index moves and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                // previous button
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // next button
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode currentMode = getRepeatMode();
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            switch (currentMode) {
                case OFF:
                    Playlist.RepeatMode oneMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(oneMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    Playlist.RepeatMode allMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(allMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    Playlist.RepeatMode offMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(offMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes onStart: an expandable list is saved unless the manager is already saving or
        // expanding, the cache sync task is cancelled, the service is unbound and the three local
        // receivers are unregistered. The cached title and seek bar views are dropped, which also
        // stops progressUpdater from rescheduling.
        if (playlistExpandable) {
            // Save the playlist when we exit
            if (!Audio521299_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate. The info dialog's scroll position is captured only
        // while it is showing; otherwise no TrackInfoScrollY entry is written and onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(
                    R.id.scrollview
            );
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stream type preference is read again on every start.
        audioStreamType = PodcastPreferences.getStreamType(this);

        // Binds with a START action intent, creating the service if needed; bindPending blocks a
        // repeat bind until onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev842139.app960923.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.mivorio.dev842139.app960923.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and kept until onStop unregisters and nulls it, so
        // repeated onStart calls without onStop do not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            final BroadcastReceiver receiver = this.audioServiceReceiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            final BroadcastReceiver receiver
                    = this.setRingtoneReceiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(
                        receiver, filter
                );
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            final BroadcastReceiver receiver
                    = playlistManagerReceiver;
            if (receiver != null) {
                localBroadcastManager.registerReceiver(
                        receiver, filter
                );
            }
        }

        // Brings the controls up to date with whatever the service did while the activity was
        // stopped.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * owner must be set before execute; doInBackground reads the activity's playlist and
         * service references through it on the worker thread.
         */
        Audio521299 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // For each playlist item known to the cache, the record is made to agree with storage
            // and playback: a downloaded item whose file is gone is marked not downloaded, and an
            // item in DOWNLOADED state is marked downloaded if its file exists, or reset to NONE.
            // With a service, queued downloads start when allowed, stale PLAYING or STREAMING
            // marks become STOPPED, and the item now playing is marked STREAMING, PLAYING or
            // PAUSED. Cancellation is checked before each item, and the result says whether rows
            // need a redraw.
            boolean needsUpdate = false;

            // Sync the playlist state and the cache state
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean allowDownload = CachePolicy.isDownloadAllowed();

                if (owner.audioService != null) {
                    // Get the track that's currently playing or preparing to
                    // play (which may not be the current track)
                    boolean playingPlaylist = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // When the service plays another list, the empty() item stands in for the
                    // current item.
                    AudioItem nowPlayingItem = playingPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = owner.playlist.size();
                    for (int i = 0;
                         i < playlistSize && !isCancelled();
                         ++i
                            ) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.url;

                        boolean isItemPlaying = audioItem.matches(nowPlayingItem);

                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);
                            if (item.downloaded) {
                                if (!(storageAvailable
                                        && owner.isCachedFileAvailable(item.localPath))) {
                                    // The file is no longer available
                                    owner.audioCacheService.setItemDownloaded(
                                            url, false
                                    );
                                    needsUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable
                                        && owner.isCachedFileAvailable(item.localPath)) {
                                    // The file is still available
                                    owner.audioCacheService.setItemDownloaded(
                                            url, true
                                    );
                                } else {
                                    // The file is no longer available
                                    owner.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.NONE
                                    );
                                }
                                needsUpdate = true;
                            }

                            // Handle pending downloads
                            CacheItem.CacheState state = item.state;
                            // item.state is the value read from the record fetched before the
                            // updates above.
                            if (allowDownload
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(audioItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isItemPlaying)) {
                                // A row keeps a playing or streaming mark only while the service
                                // plays this list and that row is its current item.
                                owner.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.STOPPED
                                );
                                needsUpdate = true;
                            }
                        }

                        if (playingPlaylist && isItemPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.STREAMING
                                    );
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PLAYING
                                    );
                                }
                            } else {
                                // A service that is neither playing nor paused leaves the row's
                                // status unchanged and asks for no redraw.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.PAUSED
                                );
                            }
                            needsUpdate = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    final int playlistSize = owner.playlist.size();
                    for (int i = 0;
                         i < playlistSize && !isCancelled();
                         ++i
                            ) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.url;
                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);
                            if (item.downloaded) {
                                if (storageAvailable
                                        && owner.isCachedFileAvailable(item.localPath)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable
                                        && owner.isCachedFileAvailable(item.localPath)) {
                                    owner.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.NONE
                                    );
                                }
                            }
                            needsUpdate = true;
                        }
                    }
                }
            }

            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needsUpdate) {
            // The redraw is skipped after cancellation or when nothing changed.
            if (!isCancelled() && needsUpdate && owner.recyclerView != null) {
                // Force the list view to redraw
                RecyclerView.Adapter adapter
                        = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call; without it nothing is updated. When the service
        // holds this list, the bar is enabled and, if the player is ready, its maximum is the
        // duration, the position and total time are shown, the title comes from the service if
        // none is set, and progressUpdater is scheduled while playing. In every other case the
        // controls reset to zero and no_track, the blinking stops and the rows redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.isReady()) {
                        seekBar.setMax(audioService.getDuration());
                        if (trackTitleText == null || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int seekPosition = audioService.getCurrentPosition();
                        String timeDisplay = "0:00"; //$NON-NLS-1$
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            timeDisplay = TimeFormatter.format(seekPosition);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(timeDisplay);

                        seekPosition = audioService.getDuration();
                        timeDisplay = "0:00"; //$NON-NLS-1$
                        if (seekPosition != -1) {
                            timeDisplay = TimeFormatter.format(seekPosition);
                        }
                        setTotalTime(timeDisplay);

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // A new listener replaces the previous one on each call; only user-driven
                    // changes seek, and the time text follows the thumb even if the service has
                    // moved to another list since.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress,
                                boolean fromUser) {
                            if (fromUser && (Audio521299.this.audioService != null)) {
                                if (Audio521299.this.isPlayingCurrentPlaylist()) {
                                    Audio521299.this.audioService.seekTo(progress);
                                }
                                Audio521299.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                    return;
                }
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop any previous timers
            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetTimeBlink() {
        // Stops blinking and leaves the time visible, but only once the time view has been cached;
        // before that the timer is left as it is.
        if (timeBlinkTimer != null) {
            if (currentTimeText != null) {
                timeBlinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }
}
