/*
 * Shows a list of audio tracks with playback controls, plays them through a bound AudioService and
 * manages downloads through a bound AudioCacheService. onCreate either builds the list at once
 * from four resource arrays or asks Audio521310_PlaylistManager to load or expand it in the
 * background. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them. Broadcasts from the service and the manager update the
 * shared fields playlist and audioService and the control views. Shuffle and repeat choices are
 * stored in private preferences and take precedence over the modes held by the list or the
 * service.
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
import java.util.concurrent.TimeUnit;

/**
 * Activity that is itself the click listener for the control buttons and the track click and
 * context-menu listener for PlaylistAdapter, so every user action arrives in onClick,
 * onTrackClick, onTrackMenuCreate or onContextItemSelected. Playback commands go to the service as
 * intents built from its action getters, while list state is changed directly on the shared
 * Playlist objects.
 */
public class Audio521310 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // Dialog ids
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity because it is static. isParentReachable asks it
     * about the "material" key.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * -1 means not yet resolved. onCreate fills it from AppTitles once, and both share paths pass
     * it when they build the fallback text around the app title.
     */
    int defaultAccentColor = -1;
    private int toolbarColor;

    private String statusText;

    /**
     * Remember which sound type and which track a permission request belongs to while the
     * rationale dialog, the system prompt or the write-settings screen is up. A value of -1 in
     * both means nothing is pending. The dialog's cancel paths, onRequestPermissionsResult and a
     * completed apply reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Android Ringtone Support
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
     * icon or removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * True when the resource arrays describe a list that must be expanded through the manager
     * service rather than built directly. It is restored from the saved bundle, keeps the refresh
     * action, makes onRestart reload or re-expand the list, and makes onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the recycler view. It is replaced when the manager broadcasts a loaded or
     * expanded list. On bind it may become the service's own instance when isSameAs matches, after
     * which changes made through either reference affect the same object.
     */
    private Playlist playlist;

    /**
     * Looked up lazily from the inflated controls. updatePlayPauseButtons keeps exactly one of the
     * two visible whenever both exist.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Cancelled and dropped in onStop so no cache reconciliation outlives the visible activity.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. It is also set to null when refresh
     * is not needed, which is why showRefreshAction records a deferred request in
     * progressWhenReady instead of expanding the view.
     */
    private MenuItem refreshItem;

    // Reference to the service
    private AudioService audioService;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    // Handles requests to the service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and the code below checks
            // audioService for null again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the list sync so they reflect whatever the service is
            // already doing. If the service is paused on this list, the current-time label resumes
            // blinking.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // The activity adopts the service's instance when the service already holds a
            // non-empty list that isSameAs this one, so the current index and state are shared.
            // When the service holds no list or an empty one, this list is handed to it. A
            // different non-empty list in the service is left untouched.
            if (playlist != null && audioService != null) {
                // Are we already playing this playlist?
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Sync the playlist with the new playlist from the service
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.prepareStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.prepareStart(false);
                }
                // An explicit AutoPlayTrack index from the launch intent wins over a pending start
                // of track 0. Both markers are cleared afterwards so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else {
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }
            // Icons are refreshed here because, without a stored value, the mode falls back to the
            // list's or the service's mode, and the service is only now available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy, so
            // later calls may still reach the old object.
            serviceBound = false;
        }
    };
    /**
     * serviceBinding stops onStart from binding a second time while a bind is still in flight.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Reference to the service
    private AudioCacheService audioCacheService;

    // Handles requests to the service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Obtained through the same binder pattern as the audio service. The download, delete,
            // cancel and restart menu paths use this reference when it is set and fall back to
            // starting the cache service with intents when it is not.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // "audio_cache.dat" is selected first, and only then is "Audio521310_cache.dat" passed
            // to mergeAndDelete, so the merge runs with the shared file already selected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521310_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the pending request together with the bound flag, so nothing refers to a
            // request made against a disconnected service.
            cacheRequest = null;
        }
    };
    private boolean cacheServiceBound;
    private CacheRequest cacheRequest;

    /**
     * Local broadcasts only, never system-wide. Each receiver field is non-null exactly while its
     * receiver is registered: onStart creates and registers it, and onStop unregisters it and sets
     * the field to null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated once when the info dialog is first created. onPrepareDialog refills its views, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Pixel offset of the info dialog's scroll view. It is saved only while the dialog is showing
     * and is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog. The metadata or stream-info callbacks set these fields before
     * showDialog, and they are saved across recreation so onPrepareDialog can redraw them. A null
     * or empty field hides its heading, rule and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the info dialog is meant to be visible. The OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. The context menu sets it, it is saved as a parcelable so
     * a fetch can start again after recreation, and it is cleared once the result is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * When true, the next service connection or list refresh starts track 0, as long as no
     * AutoPlayTrack index is waiting.
     */
    private boolean startPlaybackPending;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private static final String STATUS_TEXT = "StatusText";
    /**
     * State for the next blink tick. It flips every tick, so two ticks make one full blink.
     */
    private boolean progressVisible = false;
    /**
     * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * shows the spinner once refreshItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh menu item. It is set only for expandable lists and is restored from the
     * bundle.
     */
    private boolean needRefreshAction;

    /**
     * Created on the thread that constructs the activity. The track-info callbacks post through it
     * to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, either on service connect or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Url last reported as unusable by the stream-info task. isNewHtml skips fetching for that
     * same url and shows empty info instead. It is saved in the bundle, and it is written straight
     * from the callback rather than through the handler.
     */
    volatile String lastBadHtml;

    /**
     * Refreshes the seek bar and current time once a second and reposts itself only while the
     * service reports playing. For example, a position of -1 gives progress -1, which SeekBar
     * clamps to 0, and the label shows "0:00". Polling ends on pause, on stop, or when onStop
     * clears seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int val = audioService.getPosition();
                    if (val != -1) {
                        seekBar.setProgress(val);
                        setCurrentTime(TimeFormatter.format(val));
                    }
                    else {
                        seekBar.setProgress(val);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the parent activity class names from the activity_000_classes string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, restores saved dialog and refresh state, and sets up the list in one
     * of two ways. An expandable list is requested from the manager service and arrives later by
     * broadcast. Any other list is built synchronously from four resource arrays. Playback waits
     * for the service bind in onStart.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521310_activity_title);

        // The controls layout is inflated into the stub with NO_ID, so the inflated root keeps its
        // own id. onToolbarSwatchReady later looks it up as R.id.music_controls to paint the
        // background.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The same listener serves all six controls, and any button missing from the layout is
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the layout manager that the recycler view will use
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppTitles.getDefaultAccentColor(this);
        }

        // Set when a fetch was in progress at save time. Like an open info dialog, it makes the
        // loader below receive a maximum age of 0 instead of one day.
        boolean isRestoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys match those written in onSaveInstanceState exactly. With a null bundle, as on a
            // fresh launch, every field keeps its default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isRestoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status line is written back to the title view at once, before any service
            // state arrives.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // With no load or expand running, an expandable list is loaded through the playlist
        // manager, and anything else is built right away from the resource arrays.
        if (!Audio521310_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521310_track_types, R.array.Audio521310_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, which is 86,400,000 ms. When the info dialog was
                // showing or being fetched, 0 is passed instead.
                loadPlaylist((showingTrackInfo || isRestoringTrackInfo) ? 0 : TimeUnit.DAYS.toMillis(1));
            }
            else {
                // The key gives the list its identity. The arrays are read in the order files,
                // titles, descriptions, types, and the modes come from preferences. The adapter is
                // set immediately, because no manager broadcast will arrive for this path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio521310/playlist_18";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                                R.array.Audio521310_track_files,
                                R.array.Audio521310_track_titles,
                                R.array.Audio521310_track_descriptions,
                                R.array.Audio521310_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load or expand is already running, for example after a rotation. On a fresh
            // launch, whether the list is expandable is recomputed, and the same value is stored
            // in needRefreshAction. A restored launch keeps the bundle's values.
            if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio521310_track_types, R.array.Audio521310_track_files);
            // An expand still in progress means the refresh spinner should show.
            if (Audio521310_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are placed in the content layout now, and again when the base class calls
        // onDelayedAdLoad.
        AdManager.loadInto(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load the saved JSON list, passing duration as the maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, which swaps in the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long duration) {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.action.LOAD", null, this, Audio521310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521310_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521310_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is read from the
     * live view only while that dialog is showing. Otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * A toolbarColor of -1 means the swatch supplied no color, so the controls background stays
     * unchanged. The toolbar text color then becomes the accent for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * For -1, the accent comes from the resolved toolbar theme. Any other value is used as it is.
     * The inactive color is the theme's toolbar shade of that accent and tints shuffle and repeat.
     * If no theme resolves (id 0), activeColor keeps its previous value and inactiveColor equals
     * it.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int id = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, id));
            }
        }
        else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getToolbarShade(ThemeUtils.loadTheme(this, id), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Starting colors used until applyThemeColors assigns theme colors. The shuffle and repeat
     * icon updates read them for their tint.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Binds the audio service once per start cycle and registers the three local receivers. Each
     * receiver is registered only when its field is null, so repeated starts without a stop never
     * register it twice. The controls are then drawn from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app960923.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 here, whatever playerType holds.
            intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback notifications from the service. AudioServiceReceiver acts only while the
            // service plays this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the bind has not completed yet, this shows the idle state. The connection callback
        // redraws the controls once the service arrives.
        updatePlayerUi();
    }

    /**
     * Applies only to expandable lists. An EXPANDED status expands the list again. A SAVED status
     * reloads the saved file with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio521310_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list the manager has not saved yet, cancels the cache pass, unbinds the
     * service, unregisters all receivers and collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio521310_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping seekBar makes positionUpdater stop reposting, since it checks seekBar first.
        // The title view is looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, the player state and the current track every time the
        // activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // An unfinished metadata fetch is cancelled before the activity goes away, so its callback
        // does not try to show a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change. The base class
        // still provides the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the result of requestPermissions called from applySoundWithPermission. On a grant
     * it applies the sound to the index kept in pendingItemIndex. Codes outside 1 to 3 go to the
     * superclass. The pending fields are cleared after every code, whether the result was a grant,
     * a denial or a cancellation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Requires WRITE_EXTERNAL_STORAGE before a sound is set. Without it, either a rationale dialog
     * is shown, whose OK requests the permission with the remembered code, or the permission is
     * requested directly. In both cases the call returns with the pending fields still set, for
     * onRequestPermissionsResult to use. With the permission, the sound is set at once and the
     * fields are cleared.
     */
    private void applySoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the captured
                                        // requestCode, so the result comes back under whatever
                                        // code is pending when OK is pressed.
                                        ActivityCompat.requestPermissions(Audio521310.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Codes other than the three request codes set nothing but still clear the pending fields.
        switch(requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50. onActivityResult checks again and continues to the
     * storage permission step. Cancel or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app960923"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, and the caller tells them apart by BUTTON_POSITIVE
     * and BUTTON_NEGATIVE. Dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Checks, in this order: storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone is set only on a phone-capable device. Each failure
     * shows a long toast and returns. For example, index -1 fails hasIndex and gives the
     * could-not-get-item toast. On success, the item, the list folder and the type go to
     * SetRingtoneService.
     */
    private void setSystemSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.hasIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If writing is now allowed
        // and a request is pending, the flow moves on to the storage permission. Otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Inflates the options menu. The share item is either pinned with its icon or removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * through progressWhenReady is expanded now that refreshItem exists.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items so they match the current modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS marks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for items marked done. The shuffle items leave done false and also reach
     * the superclass, as do the repeat items when no list is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the expand, because the returned list replaces
            // the adapter's data and restoreListPosition reads the saved index.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            // Prefers the service's current track: the listening_to text with the title when the
            // title is non-empty and is not the no-track placeholder, then the url for remote
            // items. Without a service track, the list's current item is described. An empty
            // result falls back to listening_to around the app title.
            case R.id.share: {
                String targetText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        targetText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (targetText.length() > 0) targetText += " ";
                            targetText += currentItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    targetText = describeNowPlaying(playlist.getCurrent());
                }

                String shareText = (targetText.length() == 0) ? getString(R.string.listening_to, AppTitles.getAppTitle(this, defaultAccentColor)) : targetText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            // Sends the service's stop action when bound. The item counts as handled even when
            // unbound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            }
        }

        return done || super.onOptionsItemSelected(item);
    }

    /**
     * The group id picks the action, and the item id is the track index set in onTrackMenuCreate.
     * NO_POSITION, which is -1, and unknown groups go to the superclass. Handled groups always
     * return true, even when a null playlist or service meant nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != RecyclerView.NO_POSITION) {

            Intent intent;

            switch (item.getGroupId()) {
                // Two permission layers. First write-settings through the settings screen, then
                // storage through applySoundWithPermission. The track index is carried across both
                // in pendingItemIndex.
                case MENU_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                }

                case MENU_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                }

                case MENU_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                }

                // Storing the item before showDialog matters. onPrepareDialog for the progress
                // dialog reads pendingTrackItem to start the fetch, and if it is null there the
                // dialog is simply removed.
                case MENU_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Shares one track's description built by describeNowPlaying. A missing list or
                // item gives a toast instead of a share sheet.
                case MENU_SHARE: {
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String targetText = describeNowPlaying(audioItem);

                                String shareText = (targetText.length() == 0) ? getString(R.string.listening_to, AppTitles.getAppTitle(this, defaultAccentColor)) : targetText;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Play and resume take the same path: the track is made current and the service is
                // told to play it.
                case MENU_PLAY:
                case MENU_RESUME: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Acts only when the service holds a list that isSameAs this one and the list
                // reports the index as editable. Then the service's pause action is sent.
                case MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Are we already playing this playlist?
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSameAs(p) && playlist.isEditable(index)) {
                            audioService.startIndex = 0;
                            audioService.prepareStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        // Are we already playing this playlist?
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSameAs(p) && playlist.isEditable(index)) {
                            audioService.startIndex = 0;
                            audioService.prepareStart(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Resets the track's stored progress to 0 in the cache service. When the service
                // is playing this list and the index is editable, playback is also moved to
                // position 0. The list is redrawn only when one of these resets happened.
                case MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        // Are we already playing this playlist?
                        boolean reset = false;
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSameAs(p) && playlist.isEditable(index)) {
                            audioService.startIndex = 0;
                            audioService.prepareStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Downloads only downloadable, non-live items. It uses the bound cache service
                // directly, or, when unbound, starts the cache service with a DOWNLOAD intent with
                // AUTOPLAY false.
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                // Prepares a play request for this index and passes it along with the download.
                // Non-downloadable or live items are ignored.
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so a new one does not match and reuse an earlier one for a
                                // different track.
                                int reqCode = IdGenerator.next();

                                Playlist p = playlist;
                                String title = audioItem.title;

                                // The play intent carries the list id, the manager prefix, the
                                // title when non-empty, and a PendingIntent that reloads the saved
                                // JSON list.
                                Intent playIntent = new Intent("com.mivorio.dev842139.app960923.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                                if (p != null) playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_ID", p.id);
                                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX", Audio521310_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TITLE", title);

                                Intent loadIntent = Audio521310_PlaylistManager.getLoadIntent(this, "Audio521310_playlist.json");
                                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // If no PendingIntent can be made, the user gets a toast and no
                                // download starts.
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // Bound: download(url, false, true, autoPlayIntent). Unbound:
                                    // a DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Works only while the cache service is bound, because there is no intent fallback
                // for cancelling.
                case MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, such as a Wi-Fi-only
     * device, returns false. This hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches the control buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands this list to the service and starts at the list's current index,
            // or at 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, previous goes through the service.
                // Otherwise only the local list's current index moves and the rows redraw, without
                // starting playback. Next below follows the same rule.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms the new mode in a short
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and confirms the
                // new mode in a toast.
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
                }
            }
        }
    }

    @Override
    public void onTrackClick(final int index) {
        // A negative index, such as NO_POSITION from a row being removed, is ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu, with the track index as item id and the action as group. Nothing
     * is added for an index outside the list. The info entry appears only when the item exists,
     * and the ringtone entry only on phone-capable devices.
     */
    @Override
    public void onTrackMenuCreate(ContextMenu menu, int index) {
        if (playlist != null && playlist.hasIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isPhoneCapable()) {
                    menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Joins the non-empty parts as title (artist, album, year) with comma separators, adds the url
     * after a space for remote items, and uses just the url when there is no title. The result is
     * then wrapped in listening_to. For example, title "Song" with only album "Live" gives "Song
     * (Live)", and artist "Band" with no album or year gives "Song (Band)".
     */
    private String describeNowPlaying(AudioItem item) {

        String targetText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String innerText;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotYear = false;

                if (artist != null && artist.length() > 0) {
                    gotArtist = true;
                }
                if (album != null && album.length() > 0) {
                    gotAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    gotYear = true;
                }
                if (gotArtist || gotAlbum || gotYear) {
                    innerText = title + " (";
                    if (gotArtist) {
                        innerText += artist;
                        if (gotAlbum) {
                            innerText += ", " + album;
                        }
                        if (gotYear) {
                            innerText += ", " + year;
                        }
                    }
                    else {
                        if (gotAlbum) {
                            innerText += album;
                            if (gotYear) {
                                innerText += ", " + year;
                            }
                        }
                        else {
                            if (gotYear) {
                                innerText += year;
                            }
                        }
                    }
                    innerText += ")";
                }
                else {
                    innerText = title;
                }
                if (item.isRemote()) {
                    targetText = innerText;
                    if (targetText.length() > 0) targetText += " ";
                    targetText += item.url;
                }
                else {
                    targetText = innerText;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    targetText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, targetText);
    }

    /**
     * SHOWING inflates the info layout once and keeps it in trackInfoView. Its OK or cancel clears
     * showingTrackInfo so a saved state will not reopen it. GETTING is an indeterminate progress
     * dialog. Cancelling it stops a running fetch and removes the dialog, so it is rebuilt fresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog){
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For SHOWING, each
     * optional section (artist, album, year, stream stats, description) is shown with its heading
     * and rule only when its text is non-empty. For GETTING, preparing the dialog is what starts
     * the fetch.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string rather than a blank
                    // heading.
                    String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the description has been laid out.
                        // ScrollView limits scrollTo to its content size, so scrolling earlier
                        // could lose the restored offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                // Live streams fetch stream info with AudioListener, unless this url was the last
                // one reported bad, in which case empty info is shown at once.
                if (pendingTrackItem.streamType.isLive()) {
                    if (isNewHtml(pendingTrackItem.url)) {
                        // Captured as final so the callbacks show info for this item even after
                        // pendingTrackItem has changed.
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver() {
                            @Override
                            public void setTrackInfo(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void reportBadHtml(String url) {
                                lastBadHtml = url;
                            }
                        };
                        AudioListener audioListener = new AudioListener(trackInfoReceiver);
                        // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        trackInfoTask = audioListener;

                        audioListener.execute(item.url);
                    }
                    else {
                        showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Items other than live streams read their tag metadata. A packaged asset is
                    // read through an AssetFileDescriptor, and anything else is read from its url
                    // as a file path.
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    MetadataReceiver metadataReceiver = new MetadataReceiver() {
                        @Override
                        public void setMetadata(final Metadata data) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackTitle = item.title;
                                        trackArtist = data.artist;
                                        trackAlbum = data.album;
                                        trackYear = data.year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOWING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (pendingTrackItem.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(metadataReceiver);
                        trackInfoTask = metadataTask;

                        try {
                            String baseFileName = pendingTrackItem.url;
                            String baseFolder = playlist.folder;
                            // The asset path is the list folder joined with the item url. For
                            // example, folder "tracks" and url "a.mp3" give "tracks/a.mp3", and an
                            // empty or null folder gives "a.mp3".
                            String fileName = (baseFolder != null && !"".equals(baseFolder)) ? baseFolder + "/" + baseFileName : baseFileName;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                            metadataTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileMetadataTask = new FileTrackInfoTask(metadataReceiver);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(pendingTrackItem.url);
                    }
                }
            }
            else {
                // With no pending item, for example when the fetch was cancelled before
                // recreation, the progress dialog is removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state right away, then on the handler replaces the progress dialog with the
     * info dialog. Artist, album and year are blanked, and the item's own description is kept.
     * isNewHtml is called again at the end with the item url.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // With stream info present, the title gets the stream description after a
                    // blank line. The stats block lists, one per line: online or offline, current
                    // of total listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String newline = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getDescription();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Any non-zero onlineStatus counts as online.
                        shoutcast = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from the last one reported bad. A null url counts as
     * not new, so a live item without a url goes straight to empty info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A named private store holding the shuffle and repeat choices, separate from
     * getPreferences(0), which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev842139.app960923.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode readStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        return mode;
    }

    /**
     * The stored mode wins. The fallback chain of playlist, then service, then SEQUENTIAL is used
     * only when the stored read returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Scrolls back to the saved first fully visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * NO_POSITION, which happens when no row is fully visible, is saved as 0. The list's player
     * state name and current index are stored with it. commit writes synchronously, so the values
     * are on disk before the activity is paused.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a list exist and the service's list isSameAs this one.
     * The controls, seek listener and AudioServiceReceiver all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                return playlist.isSameAs(p);
            }
        }
        return false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new list, then
     * restores the scroll position. With a bound service, an AutoPlayTrack index, or else a
     * pending start of track 0, plays only when the service is active, or paused on a different
     * list. Both markers are consumed whether or not playback started.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Create an adapter specifying the content and layout files to be used by each item
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio521310));
        }
        else {
            // Set a new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (startPlaybackPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            else {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                startPlaybackPending = false;
                autoPlayTrack = -1;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays a matching list
    private void syncWithServicePlaylist(Playlist p) {
        // When the service's list is not equal to the current playlist field but isSameAs the new
        // one, the new list's current index follows the service. The service's index is kept if it
        // still points at the playing item; otherwise the item is looked up by identity and then
        // by url. For example, the service at index 3 playing X, with X at 5 in the new list,
        // gives index 5. A list that is neither equal nor same returns without any change.
        if (audioService != null && p != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.refresh();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(p)) {
                        return;
                    }
                    int oldIndex = audioServicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = p.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = p.indexOfUri(audioItem.url);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }
                    if (p.hasIndex(oldIndex)) p.setCurrentIndex(oldIndex);
                }
                // The new list takes the service's playback state, then becomes the service's
                // list.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Passes the manager a freshly built list with this screen's key and modes through
     * setCurrentPlaylist, along with the four resource array ids and the JSON file name, and asks
     * it to save after expanding. The spinner stays up until the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING branch hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521310_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio521310/playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio521310_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521310_track_files);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521310_track_titles);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521310_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521310_track_types);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521310_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The list goes to the manager through its static current-playlist slot. The intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.action.SAVE", null, this, Audio521310_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521310_playlist.json");
        Audio521310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when the service is playing this list. Otherwise the play button
     * shows, so exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        boolean playingThis = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playingThis = true;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with the active color. Other modes
     * reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list. The service's list is shuffled
     * separately only when there is no local list or it does not match this one. The mode is then
     * saved so getShuffleMode returns it from now on, and an optional toast confirms it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.matchesPlaylist(playlist)) {
                    p.shuffle();
                }
            }
        }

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
     * ONE_TRACK swaps to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
     * drawable, told apart by the inactive and active tints.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, this list, the icon and the stored preference, in that order. A null
     * message skips the toast, as used by the menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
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
     * Only MEDIA_MOUNTED counts. A read-only or missing card returns false and blocks setting
     * sounds.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queueing
     * several toasts.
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
     * Sets the list's current index. Playback starts only when the adapter has an item at that
     * index and the service is bound. In that case the service gets this list and a play action
     * with the index. When the bound flag is false, the same intent is also used to bind again;
     * otherwise the controls are redrawn.
     */
    private void playTrack(final int index) {

        // Tell the player what track to play
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Only start tracks the adapter knows about
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            // Tell the service what track to play
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.prepareStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes updatePlayerUi take the new track's title from the
            // service, since it checks for a null title view.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The text is kept in statusText so it survives recreation. The state and text broadcasts
     * compare against it to decide whether to blank the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTime(String title) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * leaves the label visible, whatever state the last blink left it in.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service is playing this list, the bar is
     * enabled and set from the duration and position, the title is filled when unknown or a
     * placeholder, and one-second polling starts while playing. Otherwise everything resets to
     * "0:00" with the no-track title, blinking stops and the rows redraw. A duration of -1 shows
     * "0:00".
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeString;
                    int val = audioService.getPosition();
                    if (val != -1) {
                        seekBar.setProgress(val);
                        timeString = TimeFormatter.format(val);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    duration = audioService.getDuration();
                    timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list is playing. The polling's
                // own setProgress calls therefore never send a seek back to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh view when the menu item exists. Otherwise it sets progressWhenReady so
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        progressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and also drops any deferred request, so a later menu creation does not
     * show it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles cache records with the files on disk for each track, resumes
     * queued downloads, and corrects the playing, streaming and paused marks. It returns whether
     * any record changed, and onPostExecute then redraws the list unless the task was cancelled.
     * It reads the owner's fields from its worker thread.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads owner's fields at once.
         */
        Audio521310 owner;

        @Override
        protected Object doInBackground(Object... objects) {
            boolean doNotify = false;

            // Needs both a list and a bound cache service. Without the audio service, only the
            // file checks in the second loop run.
            if (owner.playlist != null && owner.audioCacheService != null) {

                // What's the download/caching policy?
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadEnabled = CachePolicy.isDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays a different list, the current item is
                    // AudioItem.empty(). isCurrentPlaylist is then false, so the current-track
                    // branch below never runs.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // Checking isCancelled on every iteration lets onStop's cancel end the pass
                    // early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

                            // Is this item in the cache?
                            if (owner.audioCacheService.hasItem(url)) {

                                CacheItem item = owner.audioCacheService.getCacheItem(url);

                                // A pinned item whose file cannot be found is marked not
                                // downloaded. When caching is disabled, itemFileExists stays
                                // false, so every pinned item in the list loses its downloaded
                                // mark.
                                if (item.pinned) {
                                    // Is the file actually there?
                                    boolean itemFileExists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(item.fileName));
                                            itemFileExists = file.exists();
                                        }
                                    }
                                    if (!itemFileExists) {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        doNotify = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is the file actually there?
                                    boolean itemFileExists = false;
                                    // For items marked DOWNLOADED, a file that is present confirms
                                    // the downloaded mark, and a missing one resets the state to
                                    // NONE. doNotify is set in both cases.
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(item.fileName));
                                            itemFileExists = file.exists();
                                        }
                                    }
                                    if (itemFileExists) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doNotify = true;
                                }

                                CacheItem.CacheState state = item.state;

                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        owner.audioCacheService.downloadFile(audioItem.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Reset items marked as playing or streaming that are not the current track
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // Only the service's current track may stay marked as
                                        // playing or streaming. Any other marked track becomes
                                        // STOPPED.
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        doNotify = true;
                                    }
                                }
                            }

                            // Update current track status.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Mark the current item as either playing or streaming
                                if (owner.audioService.isPlaying()) {
                                    // The streaming flag chooses STREAMING over PLAYING. A service
                                    // that is neither playing nor paused leaves the mark
                                    // unchanged.
                                    owner.audioCacheService.setItemStatus(url, owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    doNotify = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    doNotify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pinned and DOWNLOADED file checks run.
                    // No playback marks change and no queued downloads resume.
                    int trackCount = owner.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (owner.audioCacheService.hasItem(url)) {

                                CacheItem item = owner.audioCacheService.getCacheItem(url);

                                if (item.pinned) {
                                    // Is the file actually there?
                                    boolean itemFileExists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(item.fileName));
                                            itemFileExists = file.exists();
                                        }
                                    }
                                    if (!itemFileExists) {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        doNotify = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is the file actually there?
                                    boolean itemFileExists = false;
                                    if (cacheEnabled && owner.audioCacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(item.fileName));
                                            itemFileExists = file.exists();
                                        }
                                    }
                                    if (itemFileExists) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doNotify = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            return doNotify;
        }

        @Override
        protected void onCancelled() {

        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(Object o) {
            // The result is a Boolean from doInBackground. The redraw is skipped when the pass was
            // cancelled or changed nothing.
            boolean doNotify = (Boolean) o;
            if (!isCancelled() && doNotify) {
                // Refresh list
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this list. STATE_CHANGED updates the
     * controls for the new state and redraws the rows. POSITION_CHANGED moves the seek bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title with fallbacks. ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the pause button and rewinds the display to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // After a stop, the title is blanked unless it already shows the no-track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Pausing starts the time label blinking. Playing, Preparing and Stopped each
                    // stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(action)) {
                // Only moves the seek bar and label when a seek bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String tt = TimeFormatter.format(seekPosition);
                    setCurrentTime(tt);
                }
            }
            else if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no-track placeholder. Non-empty text is
                // blanked while the service is stopped and the current status is something other
                // than the placeholder, so stale text does not reappear after a stop.
                String message = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT");

                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            }
            else if ("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app960923.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (message != null) setTrackTitle(message);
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
            String action = intent.getAction();

            if (!"com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app960923.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's list, keep the current shuffle and repeat modes,
     * sync it with the service, refresh the view and icons, and hand it to the service when the
     * service had no list or one that matched the old list. LOADED also saves the list and redraws
     * the controls. EXPANDED hides the spinner even when no list was taken. NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // First, check if we are already playing these tracks
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before playlist is replaced, so any fallback to the list's mode uses the
                // old list. The modes are then copied onto the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take control of the new list
                Playlist p = Audio521310_PlaylistManager.takePlaylist();
                // takePlaylist may return null, in which case the current list and controls stay
                // unchanged.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // See if we can match the new tracks to what we've already got playing
                    syncWithServicePlaylist(playlist);

                    // Notify the list adapter
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the saved file
                    savePlaylist();

                    // isCurrentPlaylist was computed against the old list before the swap, so a
                    // service that was playing the old version of this list now gets the new one.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // If the service was already paused on this list, the time label resumes
                    // blinking after the controls are redrawn.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // First, check if we are already playing these tracks
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take control of the new list
                Playlist p = Audio521310_PlaylistManager.takePlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // See if we can match the new tracks to what we've already got playing
                    syncWithServicePlaylist(playlist);

                    // Notify the list adapter
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app960923.Audio521310.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, hiding the spinner that expandPlaylist
                // showed. Any other status is ignored. valueOf throws if the extra names no
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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
