/*
 * Runs an audio player screen that lists a playlist built from string-array resources or loaded
 * through Audio521273_PlaylistManager, and drives playback by starting a bound AudioService with
 * action intents. On connect, the activity either hands its playlist to the service or adopts the
 * service's matching copy; playlist-manager broadcasts later swap in loaded or expanded playlists.
 * Local broadcasts from the service keep the seek bar, title, play/pause buttons and paused-time
 * blink current. Context-menu actions set a track as ringtone, notification or alarm after the
 * write-settings and storage permission steps, share text, show track-info dialogs and drive the
 * download cache service. Shuffle and repeat modes are kept in a private preferences file and
 * pushed to both the activity's and the service's playlists.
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
 * Audio player screen: playlist, playback controls, track info and sound actions.
 */
public class Audio521273 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about the key "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Set only from a real swatch in onToolbarSwatchReady and painted onto the controls bar there.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitleText, even when the title view is missing. It
     * survives recreation through instance state, and several paths compare it with
     * R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected only clears serviceBound,
     * so this reference stays set until onDestroy nulls it; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    /**
     * Set when cacheConnection connects. Each cache action checks it and, when it is null, starts
     * AudioCacheService with an equivalent intent instead, except stop-caching, which then does
     * nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog each time
     * the dialog is shown, and read by onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, restored after layout in onPrepareDialog and
     * reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by applyShoutcastInfo or restored from instance state.
     * onPrepareDialog shows a row only when its string is non-empty; the title falls back to a "no
     * title" text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; cleared when the fetch
     * finishes, fails or is cancelled. It is saved as a Parcelable, and after recreation a
     * non-null value is treated as "track info visible".
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; cancelled from the progress dialog's cancel listener and
     * from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so a write from a background thread is visible to the UI thread. When a live
     * stream's uri equals this value, differsFromLastBadHtml returns false and onPrepareDialog
     * shows empty info instead of starting a network fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when some track in the resource arrays needs expanding. That switches the screen to the
     * load/expand/save cycle through the playlist manager, instead of building a fixed playlist in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshTrackList or onServiceConnected to start track 0 once both a playlist and the
     * service exist. Each consumer clears it so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needRefreshAction kept it in the menu; null
     * otherwise, which makes showRefreshAction defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * reads it to expand the action late. Saved in instance state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown. onPrepareDialog fills the dialog only when
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be replaced by the service's instance in onServiceConnected
     * or by a loaded one in PlaylistManagerReceiver, so other code must not keep an older
     * reference to it.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects, because nothing can serve it afterwards.
     */
    private CacheRequest pendingCacheRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles. Share text uses it to look up
     * the app title.
     */
    int defaultArtRes = -1;

    /**
     * With pendingRequestValue, carries one sound-setting request across the write-settings screen
     * and the storage permission prompt. The code is one of the
     * PERMISSIONS_REQUEST_EXTERNAL_STORAGE_* constants, the value is a playlist position, and -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private StreamType streamType = StreamType.STREAM;

    /**
     * One reused Toast, so a new shuffle or repeat message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColor, which onCreate calls. colorActive tints the controls and
     * any mode that is on; colorInactive tints the shuffle and repeat indicators when their mode
     * is off.
     */
    private int colorActive = -536870913;
    private int colorInactive = -536870913;

    /**
     * serviceBound and serviceBindPending together stop onStart and playTrackAt from binding
     * twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These menu flags start true and nothing in this class changes them; they gate which sound
     * and share entries the menus offer.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick will apply to the current-time view; it flips on every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so runnables posted from background task callbacks run on that
     * thread and can touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It takes precedence over
     * autoPlayPending, and onServiceConnected or refreshTrackList resets it to -1 after the first
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Shuffle and repeat modes live in this named file. List position and playback state go to
     * getPreferences, which is a separate file, so the two sets of keys never mix.
     */
    private static final String PREFS_FILE = "com.mivorio.dev842139.app960923.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each read must use the same
     * constant as its write, or the value comes back as null, false or 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_REFRESHING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Milliseconds between seek-bar refreshes while playback runs.
     */
    private static final int PROGRESS_UPDATE_DELAY = 1000;

    /**
     * Context-menu group ids. onCreateItemContextMenu stores the action in the group id and the
     * playlist position in the item id, and onContextItemSelected switches on the group, so these
     * values must stay distinct.
     */
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_STREAM = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION = 2;
    private static final int MENU_ITEM_SET_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_CACHE = 11;
    private static final int MENU_ITEM_MULTI_CACHE = 12;
    private static final int MENU_ITEM_STOP_CACHING = 13;
    private static final int MENU_ITEM_REMOVE_FROM_CACHE = 19;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The request codes double as the sound type: 1 is ringtone, 2 notification and 3 alarm, both
     * in saveWithStoragePermission and in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_1 = 1;
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_2 = 2;
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_3 = 3;

    /**
     * Request code for the system write-settings screen; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Class for interacting with the main interface of the service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // service; the reference's get() may yield null, which later checks handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service is playing at the moment of connecting.
            updatePlaybackUi();

            // Resumes the blink when the screen reattaches to paused playback of its own playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Transfer the activity playlist into the service, or adopt the service's copy if it is the same one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives the activity's playlist. startIndex 0 and autoStart
                // false keep the service from starting playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track from the launching intent wins over the generic start-at-0
                // request; both flags are cleared so the auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn last so they reflect modes from preferences or the adopted
            // playlist.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            // On every connection the cache file is selected first, then mergeAndDelete is called
            // with the screen-specific file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio521273_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            pendingCacheRequest = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the current-time view between visible and invisible;
            // stopTitleBlink stops the timer and forces it back to visible so a stop never leaves
            // it hidden.
            TextView title = currentTimeView;
            if (title != null) {
                int visibility = titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
                title.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time text from the service, then reschedules itself every
     * PROGRESS_UPDATE_DELAY ms only while the service is playing, so the loop ends by itself on
     * pause or stop. updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // onStop nulls seekBar, so a tick arriving after onStop ends the loop here.
                if (seekBar == null) {
                    return;
                }

                String currentTime = "0:00";
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position. ProgressBar clamps -1 to its
                // minimum, so the bar shows the start while the text stays "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(currentTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521273_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the shared checker reports "material" as
        // reachable.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its color; the accent is
     * always forwarded, and applyToolbarColor treats -1 as "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * Empty override without a super call, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521273_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseVisibility toggles them often;
        // every control routes its clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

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

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }

        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtRes == -1) {
            defaultArtRes = AppTitles.getDefaultArtRes(this);
        }

        // Tracks whether a track-info dialog was visible before recreation; that decides below how
        // old a saved playlist may be.
        boolean trackInfoVisible;

        if (savedInstanceState != null) {
            trackInfoVisible = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoVisible;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A parcelled pendingItem means the progress dialog was up when the activity was
            // destroyed, so it counts as visible too.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoVisible = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved title text back on the title view before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(STATE_REFRESHING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoVisible = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // broadcast updates the screen later.
        if (!Audio521273_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if any of the tracks need expanding
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio521273_track_types, R.array.Audio521273_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist if it is older than one day, or always while track info is shown
                requestPlaylistLoad((!showingTrackInfo && !trackInfoVisible) ? 86400000L : 0L);
            } else {
                // A fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions and types), with the shuffle and repeat modes read from
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio521273/playlist_5";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                        R.array.Audio521273_track_files,
                        R.array.Audio521273_track_titles,
                        R.array.Audio521273_track_descriptions,
                        R.array.Audio521273_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Sets up the adapter now. The service is usually not bound yet, so any auto-play
                // waits for onServiceConnected.
                refreshTrackList();
            }
        } else { // There's a PlaylistManager operation in progress
            // On a fresh launch during a running operation the flags are recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio521273_track_types, R.array.Audio521273_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner when the running operation is an expansion; the refresh item may
            // not exist yet, in which case the request is deferred.
            if (Audio521273_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the banner ad
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme colors before any swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again once the parent signals its delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);
    }

    /**
     * Works out the active and inactive control colors and tints every control. Example: with
     * color -1 and no toolbar theme attribute, colorActive keeps its previous value, colorInactive
     * copies it, and both are applied unchanged.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                colorActive = color;
            }
        } else {
            colorActive = color;
        }
        colorInactive = colorActive;

        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // When a toolbar theme exists, the inactive color is a tint derived from the active
            // one.
            colorInactive = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarTheme), colorActive);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(colorActive);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(colorActive);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch to the active color when a mode is on.
        ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(colorActive);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the `which` argument.
        // Dismissing with back fires only the cancel listener, so callers pass both to clear their
        // pending state.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
     * is not live, and, for ringtones, that the device has a phone. Each failure shows a toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through broadcasts.
     */
    private void setAsSound(int index, int soundType) {
        if (!isStorageMounted()) {
            // getSoundTypeLabel throws for any value other than the three RingtoneManager types;
            // every caller here passes one of those.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams can't be saved
                if (item.stream.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Alarms and notifications are OK without a phone, ringtones are not
                if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. The Track info entry needs a real item, since its
        // header shows the item title; the sound and share entries depend on their flags, and
        // ringtone also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_ITEM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ITEM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // External storage must be mounted read-write; a read-only mount fails this check too.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns "audio_event": "Audio" is lowercased, then '_' and "event" are appended.
     */
    private static String getEventAction() {
        String key = "Audio";
        return key.toLowerCase() + '_' + "event";
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that matches this one, whatever the actual
        // playback state is.
        return audioService != null
                && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns the stored repeat mode. loadRepeatMode returns null only when getPrefs does, and
     * only then do the playlist, the service and finally OFF serve as fallbacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode: stored mode first, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // The stored name must be a RepeatMode constant; any other string makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored name must match a ShuffleMode constant, or valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing before the current-time view has been looked up; otherwise it stops the timer
     * and forces the view visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the app can write system settings without asking; from API 23 the user must
        // grant it in system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then explains it in a dialog. OK opens the system write-settings screen,
     * whose return reaches onActivityResult with REQUEST_WRITE_SETTINGS and resumes the storage
     * step using the stored values. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestResultValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestResultValue;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS expects a "package:" Uri naming
                                // this app, so the screen opens on its entry.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app960923"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Runs the storage-permission step for one sound request. If permission is granted, the sound
     * is set at once. Otherwise the request is stored and the permission is requested, after an
     * explanation dialog when the platform says one is due; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void saveWithStoragePermission(int requestCode, int requestResultValue) {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestResultValue;

        // See if we have permission to write to external storage.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the request code so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio521273.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // With permission already held, the request code picks the sound type and
                // requestResultValue is the playlist position.
                case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_1:
                    setAsSound(requestResultValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_2:
                    setAsSound(requestResultValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_3:
                    setAsSound(requestResultValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending values are cleared only on this immediate path; the prompt paths clear them
            // when the result or a cancel arrives.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * The grant is tied back to the track through pendingRequestValue, which
     * saveWithStoragePermission stored. A denied or empty result sets nothing, and the pending
     * pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play always pushes the activity's playlist to the service, even if the service held
        // another one, and starts from the playlist's current index, or 0 when there is no
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, it moves the track itself; otherwise only the
            // local index moves and the rows are redrawn so the highlight follows.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {  // Need to adjust the current track or the display might not be current.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {  // Need to adjust the current track or the display might not be current.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the stored
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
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
        }
    }

    /**
     * Null or empty messages are ignored, which lets menu callers pass null to stay silent.
     */
    private void showToast(String message) {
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

    /**
     * Applies the mode to the service and the playlist, redraws the icon and commits it to
     * preferences synchronously, so getRepeatMode sees the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unknown mode get the plain icon in the inactive color; ONE_TRACK gets the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling each when SHUFFLE
     * is chosen, then redraws the icon and commits the mode to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service's playlist isSameAs the activity's, it was already shuffled
                    // above, so it is not shuffled a second time.
                    if (!servicePlaylist.isSameAs(playlist)) { // service playlist not already shuffled
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches it to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, set when the menu was built; -1 marks items
        // that did not come from this screen's menu.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        int groupId = item.getGroupId();
        Intent intent;
        Intent loadIntent;
        PendingIntent pendingIntent;

        switch (groupId) {
            case MENU_ITEM_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Writing system settings is checked first, and the storage permission step
                    // comes after it; the position rides along so the right track is used at the
                    // end.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_1, position);
                    } else {
                        saveWithStoragePermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_1, position);
                    }
                }
                break;
            case MENU_ITEM_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_2, position);
                    } else {
                        saveWithStoragePermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_2, position);
                    }
                }
                break;
            case MENU_ITEM_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_3, position);
                    } else {
                        saveWithStoragePermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_3, position);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String subject = buildNowPlayingText(selectedItem);
                            // When the built text is empty, a "listening to" line with the app
                            // title is shared instead.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppTitles.getAppTitle(this, defaultArtRes));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_ITEM_CACHE:
                if (playlist != null) {
                    int startIndex = position;
                    selectedItem = playlist.getItem(startIndex);
                    if (selectedItem != null) {
                        // Only cacheable, non-live tracks can be downloaded.
                        if (selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
                            // Download the track and start playing it once the download is done
                            int requestCode = IdGenerator.next();

                            Playlist thisPlaylist = playlist;
                            String title = selectedItem.title;

                            // This PLAY intent is what the cache service fires when the download
                            // completes. It names the track, the playlist id and the manager's
                            // action prefix, so the service can start the right track.
                            loadIntent = new Intent("com.mivorio.dev842139.app960923.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", startIndex);
                            loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                            if (thisPlaylist != null) {
                                loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio521273_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.TITLE", title);
                            }

                            // Attach the load intent as an extra on the service intent
                            Intent intent2 = Audio521273_PlaylistManager
                                    .createLoadIntent(this, "Audio521273_playlist.json");
                            loadIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), intent2, 0));

                            pendingIntent = PendingIntent.getService(this, requestCode,
                                    loadIntent, 0);
                            if (pendingIntent != null) {
                                // Service is already connected
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download with no auto-play, falling back to a DOWNLOAD intent when the
            // cache service is not connected.
            case MENU_ITEM_MULTI_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Removes the track's file from the cache, directly or through a DELETE intent.
            case MENU_ITEM_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; with none, nothing happens.
            case MENU_ITEM_STOP_CACHING:
                if (playlist != null) {
                    if (cacheService != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case MENU_ITEM_PLAY:
            case MENU_ITEM_STREAM:
                playTrackAt(position);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case MENU_ITEM_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen
                // position is available.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // When the service holds this playlist, the service seeks its current track to 0; in
            // both cases the cached progress of the chosen item is reset when the cache service is
            // connected. The rows are redrawn only if one of these happened.
            case MENU_ITEM_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the click as consumed, even when its guards skipped the
        // action.
        return true;
    }

    /**
     * Starts playback of the given track through the audio service.
     */
    private void playTrackAt(int index) {
        // The playlist index moves even when nothing can be played. The item comes from the
        // adapter, so an index outside the adapter leaves itemToPlay null and nothing starts;
        // without a service, nothing starts either.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem itemToPlay = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(index);
        }

        if (itemToPlay != null) {
            if (audioService != null) {
                // The service is handed this playlist first, so TRACK_INDEX in the intent refers
                // to the same list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi replace the title with the
                // service's, and setTrackTitleText looks the view up again.
                trackTitleView = null;

                // When not yet bound, the play intent itself is used for binding, and
                // onServiceConnected refreshes the controls once the connection is made.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call, since onStop nulls it, and returns when the layout has
     * none. When the service holds this playlist, it syncs duration, position, title and buttons
     * and starts the progress loop; otherwise it resets everything to "0:00" and the no-track
     * text.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it has not been written yet or shows the
                // no-track text, so an error message set earlier is kept.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getTitle());
                }

                String currentTime;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                // A duration of -1 means unknown and is shown as "0:00".
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_DELAY);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags matter: they seek the service
            // when it holds this playlist and always update the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                    if (fromuser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();

            // The rows are redrawn so their playback state matches a screen with no active track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseVisibility(boolean playMode) {
        // The pause button shows only when playback runs for this playlist; otherwise the play
        // button shows. Example: playMode true while the service plays another list still shows
        // Play.
        boolean currentPlaylist = playMode && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current-time, total-time and title setters look their view up lazily and skip silently
     * when the layout lacks it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is recorded before the view check, so the saved state reflects the intended
        // text even without a view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Managed dialogs are created once per id, then onPrepareDialog runs before each show.
     * removeDialog forces a rebuild the next time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).a()
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Registers an empty playlist carrying the current modes with the manager through its static
     * setter, then sends EXPAND with the four resource ids, the JSON file name and a save-after
     * flag. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio521273_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio521273/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();  // Transfer current modes
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio521273_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521273_track_files);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521273_track_titles);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521273_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521273_track_types);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521273_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or defers it until the menu item exists.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.action.LOAD",
                null, this, Audio521273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521273_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.action.SAVE",
                null, this, Audio521273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521273_playlist.json");
        // The static handoff must happen before startService so the manager saves this playlist.
        Audio521273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter or points the existing one at the current playlist, restores the scroll
     * position, then handles any pending auto-play if the service is known.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio521273));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). Example: autoPlayTrack 3
                // with the service paused on another list plays track 3, while a playing service
                // is left alone; either way the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returning here leaves autoPlayPending unchanged, which is already false.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        // The share item is pinned to the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service's title and uri when it has a track, else from
                // the playlist's current item, and falls back to the app title when both give
                // nothing.
                String subject = "";
                // If the service is active, use it
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && (!title.equals(getString(R.string.no_track)))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += item1.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    subject = buildNowPlayingText(item1);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppTitles.getAppTitle(this, defaultArtRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                break;
            // The list position is saved before expanding so refreshTrackList can scroll back to
            // it afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle entries set the mode silently and still report not-handled, so the
            // parent's onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                found = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                found = false;
                break;
            // The repeat entries need a playlist; without one they fall through to the parent.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    found = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                found = false;
                break;
        }

        if (!found) {
            return super.onOptionsItemSelected(item);
        }
        return found;
    }

    /**
     * Resets the seek bar and the current-time text to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * GETTING_TRACK_INFO starts the background fetch that fits the item; TRACK_INFO copies the
     * trackInfo* fields into the dialog view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried by uri unless that uri equals lastBadHtml, in which
                    // case empty info is shown at once.
                    if (item.stream.isLive()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoCallback callback =
                                    new ShoutcastInfoCallback(this, item);
                            AudioListener task = new AudioListener(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
                        // Bundled assets are read through an AssetFileDescriptor; other items are
                        // read by uri with FileTrackInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String fileUri = item.uri;
                                String filePath = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder keeps "a.mp3".
                                if (filePath != null && !"".equals(filePath)) {
                                    fileUri = filePath + '/' + fileUri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileUri);

                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Being asked to show the progress dialog with no item posts a runnable that
                    // handles the missing item.
                    if (handler != null) {
                        handler.post(new TrackInfoMissingRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    boolean boundValues;

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each of the five rows (artist, album, year, stream info, description) shows
                    // its heading, divider and text only when its string is non-empty, and hides
                    // all three otherwise.
                    boundValues = trackInfoArtist != null && trackInfoArtist.length() > 0;

                    if (boundValues) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    boundValues = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                    if (boundValues) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    boundValues = trackInfoYear != null && trackInfoYear.length() > 0;

                    if (boundValues) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    boundValues = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                    if (boundValues) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    boundValues = trackInfoDescription != null && trackInfoDescription.length() > 0;

                    if (boundValues) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // text; before layout there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
        }
    }

    boolean differsFromLastBadHtml(String uri) {
        // False for a null uri or one equal to lastBadHtml; with lastBadHtml null, every non-null
        // uri differs.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the trackInfo* fields for a stream. With info, the title becomes the item title plus
     * two line separators and the station name, if any, and the stream text holds five lines:
     * status, listeners, peak, maximum and bitrate. Otherwise the stream text is empty. Artist,
     * album and year are always cleared, so those rows are hidden.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = java.lang.System.getProperty("line.separator");

            // Set the title in the dialog
            if (shoutcastInfo.getStationName().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getStationName();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(
                    shoutcastInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newLine
                    + getString(
                    R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners)
                    + newLine
                    + getString(
                    R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)
                    + newLine
                    + getString(
                    R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state right away, then posts the UI work to the handler. The progress
     * dialog is removed first, and showingTrackInfo is set before showDialog because
     * onPrepareDialog fills the view only when it is true.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Make sure the progress dialog is gone
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyShoutcastInfo(item, shoutcastInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: the permission is checked again directly, since the settings
        // screen reports no grant result.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Resumes only when both pending values survived; a denial clears them.
                    if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                        saveWithStoragePermission(pendingRequestCode, pendingRequestValue);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (-1, no such row, becomes 0) and, with a playlist, its
     * playback state and current index, using commit so the write finishes before the method
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int selPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selPosition == -1) {
                selPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, selPosition);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int position = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = subMenu.findItem(selectedId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                submenuItem = subMenu.findItem(selectedId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands, a
        // SAVED status reloads a playlist up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio521273_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with retained state; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESHING, refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    private boolean isCachedOnDisk(String fileName) {
        // A file counts as cached only when the cache service is connected, the name is non-empty
        // and the file exists at the service's path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and, when the
     * service is known, with the item that is playing. It returns whether any record changed, so
     * onPostExecute redraws only then. activity must be assigned before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio521273 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean refreshDisplay = false;

            if (playlist != null && activity.cacheService != null) {
                // Roll through all the items in the playlist and make sure that the cache
                // status is accurate
                boolean checkExternal = CachePolicy.allowsCacheReuse();
                boolean allowQueuedDownloads = CachePolicy.allowsQueuedDownload();

                if (activity.audioService != null) {
                    // The audio service is active, so also sync the state of the playing item
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is the comparison item, and the
                    // current-item branches below need currentPlaylist as well.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A pinned item whose file is missing is marked not downloaded.
                            if (cacheItem.pinned) {
                                // Make sure the file is still there
                                if (!(checkExternal && activity.isCachedOnDisk(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    refreshDisplay = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkExternal && activity.isCachedOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshDisplay = true;
                            }

                            // Reads the state from the cacheItem fetched above.
                            CacheItem.CacheState status = cacheItem.state;

                            // Queued downloads are restarted when the policy allows it and the
                            // item is cacheable and not live.
                            if (allowQueuedDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.stream.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshDisplay = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED, matching
                        // what the service reports.
                        if (currentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                refreshDisplay = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                refreshDisplay = true;
                            }
                        }
                    }
                } else { // Audio service not active, so only check the downloaded files
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (checkExternal && activity.isCachedOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkExternal && activity.isCachedOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshDisplay = true;
                        }
                    }
                }
            }

            return refreshDisplay;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean refreshDisplay) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            if (!isCancelled() && refreshDisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream type is read from preferences on every start.
        streamType = PodcastPreferences.getStreamType(this);

        // Binds once per visible period with the START action; serviceBindPending blocks a second
        // bind before onServiceConnected arrives.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev842139.app960923.audio.action.START", null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service is doing, if it is already
        // connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable && !Audio521273_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets serviceBindPending so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Cached views are dropped so they are looked up again after restart; this also ends the
        // progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's local broadcasts: state changes, position updates, now-playing
            // text and errors. Broadcasts are ignored unless the service holds this playlist.
            String action = intent.getAction();

            // Only broadcasts for our own playlist matter
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the service title and the pause button and resets the
                    // position; Stopped resets the bar and clears the title unless it already
                    // shows no-track; Playing does a full refresh, which restarts the progress
                    // loop; Paused shows Play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playback state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the current track title, but not if stopped
                String text = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. While the service is stopped, any other
                // text is replaced by an empty title, unless the title already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitleText(text);
            } else if ("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app960923.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for RINGTONE_SET and ERROR; onReceive only compares the action
            // and changes no state.
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app960923.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager's results: loaded, not loaded, expanded, saved or
            // error.
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because the check compares the service's
                // list with the old playlist. Modes are read first for the same reason, so the
                // stored modes carry over to the new list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio521273_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio521273_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for the activity to do
            } else if ("com.mivorio.dev842139.app960923.Audio521273.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // triggers a reaction, which hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    /**
     * Collapses the refresh action if it exists and clears the deferred request in every case.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Expands the action at once when the item exists. Otherwise it records the request, and
     * onCreateOptionsMenu calls back here once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true; // shown once the menu item exists
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state
    void adoptPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The comparison uses the playlist field, which both callers have just set to
                // loadedPlaylist. A service list that neither equals it nor matches it is left
                // alone: the method returns without touching the service.
                if (!servicePlaylist.equalsPlaylist((Object) playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only if it still points at the service's
                    // current item. Otherwise the item is searched in the loaded list, first as an
                    // object and then by uri, and -1 means not found.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the loaded list leaves that list's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied so the rows
                // show the right state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        // Redraws both indicators from the stored modes, the same values getShuffleMode and
        // getRepeatMode give elsewhere.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * Builds the "listening to" text. With a title, any artist, album and year are added in
     * parentheses, then the uri when the item shows it; without a title, only the uri is used.
     * Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". Album alone
     * gives "Intro (Live)". A null item gives an empty description.
     */
    private String buildNowPlayingText(AudioItem item) {
        String description = "";

        if (item != null) {
            String originalDescription = "";
            if (item.title != null && item.title.length() > 0) {
                originalDescription = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    originalDescription += " (";
                    if (hasArtist) {
                        originalDescription += artist;
                        if (hasAlbum) {
                            originalDescription += ", " + album;
                        }
                        if (hasYear) {
                            originalDescription += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            originalDescription += album;
                            if (hasYear) {
                                originalDescription += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                originalDescription += year;
                            }
                        }
                    }
                    originalDescription += ")";
                }

                if (item.showsUri()) {
                    if (originalDescription.length() > 0) {
                        originalDescription += " ";
                    }
                    originalDescription += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    originalDescription = item.uri;
                }
            }

            description = originalDescription;
        }

        // The description is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, description);
    }
}
