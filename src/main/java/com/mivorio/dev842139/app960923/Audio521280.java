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
import android.support.v4.content.ContextCompat;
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

public class Audio521280
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker themeChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Set in onCreate; onStart registers all three receivers through it, so onCreate must run
     * before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppTitles, and share text uses it when it
     * falls back to the app title.
     */
    int accentColor = -1;
    /**
     * Last text sent to the title label. It is stored even when the label view cannot be found, is
     * saved across recreation, and is compared with the no_track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    /**
     * With pendingPermissionItem, carries a ringtone request across the confirm dialog, the system
     * settings screen and the permission callback. It holds the context-menu group (1, 2 or 3),
     * not the ringtone type, and -1 means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast
     * already on screen instead of stacking a second one.
     */
    private Toast toast = null;
    /**
     * Colour for play, pause, prev, next and the time and title text; applyToolbarColors replaces
     * the initial value from the toolbar theme.
     */
    private int toolbarIconColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from the toolbar theme's accent.
     */
    private int indicatorColor = -536870913;
    /**
     * Set when the player connection succeeds and cleared in onDestroy; it is null until binding
     * completes.
     */
    private AudioService audioService;
    /**
     * With serviceBinding, keeps onStart from binding twice: a bind starts only when neither is
     * set, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These menu switches all start true; the context menu and its handler read them to decide
     * which entries to add and act on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; background
     * track-info callbacks use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * trackInfoScrollY and the trackInfo strings below are the content of dialog 2; they are saved
     * in onSaveInstanceState and restored in onCreate so the dialog reappears unchanged after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are loading behind dialog 3; saved as a parcelable so onPrepareDialog
     * can start the load again after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be read off the main thread; a live-stream uri equal to it makes
     * isNewTrackInfo return false, so the station lookup is skipped and empty station info is
     * shown.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager; it decides whether onStop saves the list
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private int lastRotationIndex = -1;
    private boolean lastRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should show but the options menu has not been built yet;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set only for lists that need
     * expansion.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's own list; when the service already holds the same playlist,
     * onServiceConnected swaps in the service's instance so both share the current index and
     * state.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * by the first place that can play it and then reset.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private CacheRequest pendingTask;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistCacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When the player service connects, this stores it, refreshes the controls, and then either
     * adopts the service's copy of the same playlist or gives the service this one if it has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds only a reference to the service, so this can yield null; the checks
            // below allow for that.
            Audio521280.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio521280.this.serviceBound = true;
            Audio521280.this.refreshPlaybackUi();
            // A paused service on this playlist makes the elapsed time blink at once, without
            // waiting for a state broadcast.
            if (Audio521280.this.audioService != null && Audio521280.this.isPlayingThisPlaylist()
                    && Audio521280.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio521280.this.startTitleBlink();
            }
            if (Audio521280.this.playlist != null && Audio521280.this.audioService != null) {
                Playlist playlist = Audio521280.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Same playlist: the service's instance replaces the local one so the list
                    // shows the service's current track and state.
                    if (Audio521280.this.playlist.isSamePlaylist(playlist)) {
                        Audio521280.this.playlist = playlist;
                        // Reset before any play request so the service starts from the index in
                        // the play intent rather than an earlier start index.
                        Audio521280.this.audioService.startTrackIndex = 0;
                        Audio521280.this.audioService.setResetPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio521280.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes this activity's list.
                    Audio521280.this.audioService.setPlaylist(Audio521280.this.playlist);
                    Audio521280.this.audioService.startTrackIndex = 0;
                    Audio521280.this.audioService.setResetPosition(false);
                }
                // The explicit index from the intent wins over the generic pending flag; both are
                // cleared afterwards so the track plays only once per launch.
                if (Audio521280.this.autoPlayTrackIndex >= 0) {
                    Audio521280.this.playTrack(Audio521280.this.autoPlayTrackIndex);
                    Audio521280.this.autoPlayTrackIndex = -1;
                    Audio521280.this.autoPlayPending = false;
                } else if (Audio521280.this.autoPlayPending) {
                    Audio521280.this.playTrack(0);
                    Audio521280.this.autoPlayPending = false;
                }
            }
            // Run last so the icons reflect any modes the adopted service playlist brought in.
            Audio521280.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy.
            Audio521280.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file and then merges this screen's own cache file into it;
            // mergeAndDelete suggests the separate file is folded in and removed.
            Audio521280.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio521280.this.cacheServiceBound = true;
            Audio521280.this.audioCacheService.selectCache("audio_cache.dat");
            Audio521280.this.audioCacheService.mergeAndDelete("Audio521280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingTask is dropped with the connection.
            Audio521280.this.cacheServiceBound = false;
            Audio521280.this.pendingTask = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeText != null) {
                // Visibility 0 shows and 4 hides while keeping layout space, so flipping the flag
                // on each tick makes the time flash without the controls shifting.
                int visibility = titleBlinkVisible ? 0 : 4;
                currentTimeText.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            // Polls the service position once a second. It reposts itself only while the service
            // reports playing, so pausing or stopping ends the loop and refreshPlaybackUi must
            // start it again.
            if (Audio521280.this.audioService != null) {
                if (Audio521280.this.seekBar != null) {
                    int position = Audio521280.this.audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (position != -1) {
                        Audio521280.this.seekBar.setProgress(position);
                        Audio521280.this.setCurrentTimeText(Audio521280.formatTime(position));
                    } else {
                        Audio521280.this.seekBar.setProgress(position);
                        Audio521280.this.setCurrentTimeText("0:00");
                    }
                    if (Audio521280.this.audioService.isPlaying()) {
                        Audio521280.this.seekBar.postDelayed(Audio521280.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path exists; any missing piece counts as not cached.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * From API 23 changing system sounds needs the user's write-settings grant; earlier releases
     * grant it at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the share text for one item. Details in brackets follow the title in artist, album,
     * year order, joined by commas: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
     * album "B" only gives "Song (B)". A remote item appends a space and its uri; an item without
     * a title uses its uri alone. The result is wrapped in the listening_to string, with an empty
     * argument for a null item.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * the JSON file afterwards. The new empty playlist with this screen's key, modes and class
     * name as id is passed through the manager's static setter before the service starts.
     * Completion arrives as a PLAYLIST_EXPANDED broadcast, and the refresh item shows progress
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio521280_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio521280/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio521280_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521280_track_files);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521280_track_titles);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521280_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521280_track_types);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521280_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Mode 0 is private; this file stores the REPEAT_MODE and PLAYLIST_MODE keys here, under a
     * name shared with other audio screens.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev842139.app960923.AudioActivity", 0);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels and throws for any other value, so callers
     * must turn context group 3 into type 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only phone type 0, meaning no
        // radio, returns false.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Collapsing the action view ends the progress display; the deferred flag is cleared so a
     * later menu build does not show it again.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog then shows empty
     * station info instead of starting a network lookup.
     */
    private boolean isNewTrackInfo(String trackInfo) {
        if (trackInfo == null) return false;
        if (trackInfo.equals(this.lastBadHtml)) return false;
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expansion. onCreate and onRestart pass one day (86400000 ms); onCreate passes 0 when a
     * track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.LOAD", null, this, Audio521280_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521280_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * With station info, the title becomes the item title, two line breaks and the station name,
     * and the station section lists status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Null or empty info leaves the plain title and an empty station
     * section. Artist, album and year are always cleared, so those rows are hidden in the dialog.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String description;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = info.getStreamName().length() > 0
                    ? item.title + newline + newline + info.getStreamName() : item.title;
            description = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            description = "";
        }
        this.trackInfoShoutcast = description;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first so a bundle saved later will not restart the load,
     * then posts the swap from progress dialog 3 to info dialog 2 through uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler == null) return;
        Runnable r = new Runnable(){

            @Override
            public final void run() {
                Audio521280.this.removeDialog(3);
                Audio521280.this.setShoutcastTrackInfo(item, info);
                Audio521280.this.trackInfoScrollY = 0;
                Audio521280.this.showingTrackInfo = true;
                Audio521280.this.showDialog(2);
                Audio521280.this.isNewTrackInfo(item.uri);
            }
        };
        this.uiHandler.post(r);
    }

    /**
     * Records the request, then checks storage permission. Without it, a rationale dialog or a
     * direct permission request is shown, with the menu group used as the request code so
     * onRequestPermissionsResult can map it back. With it, the ringtone is set at once and the
     * pending fields are cleared.
     */
    private void requestStorageThenSetRingtone(int type, int index) {
        this.pendingPermissionGroup = type;
        this.pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and asks for the permission; -2, the negative
                        // button, and any other value drop the pending request. The same listener
                        // gets both buttons, so this switch is what tells them apart.
                        switch (which) {
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio521280.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionGroup);
                                return;
                            }
                            case -2: 
                        }
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521280.this.pendingPermissionGroup = -1;
                        Audio521280.this.pendingPermissionItem = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Group 3 is the alarm entry and maps to ringtone type 4; groups 1 and 2 match their
        // types.
        switch (type) {
            default: {
                break;
            }
            case 1: {
                this.setRingtone(index, 1);
                break;
            }
            case 2: {
                int n = 2;
                this.setRingtone(index, n);
                break;
            }
            case 3: {
                int n = 4;
                this.setRingtone(index, n);
            }
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the user to grant write-settings in the system screen; the result comes back to
     * onActivityResult as request code 50, which continues with the storage step.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int index) {
        this.pendingPermissionGroup = type;
        this.pendingPermissionItem = index;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default: {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        return;
                    }
                    case -1: {
                        // The package uri opens the settings page for this app directly rather
                        // than a list of apps.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        String string = String.valueOf("package:") + "com.mivorio.dev842139.app960923";
                        intent.setData(Uri.parse(string));
                        Audio521280.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: 
                }
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio521280.this.pendingPermissionGroup = -1;
                Audio521280.this.pendingPermissionItem = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded list to the service while keeping the track it is on. When the service
     * holds a different version of the same playlist, its current track is located in the new list
     * and that index is set; a different playlist entirely leaves the service alone. The service's
     * playback state is then copied onto the new list before it is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffleSeed();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    // A playlist with another identity belongs to another screen, so the service
                    // keeps it and this method returns without touching it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when it still points at the item
                    // the service reports as current.
                    int index = servicePlaylist.currentIndex();
                    // Find the service's current track in the new playlist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by uri, so a track whose other fields
                            // changed during reload is still found.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startTrackIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped the cached reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Stops the blinker and leaves the time visible, so it is not stuck hidden on an off tick.
     */
    private void resetTitleBlink() {
        if (this.titleBlinker == null) return;
        if (this.currentTimeText == null) return;
        this.titleBlinker.stop();
        this.currentTimeText.setVisibility(0);
    }

    /**
     * Reads the index written by saveListPosition, defaulting to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs == null) return;
        int scrollIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager == null) return;
        this.layoutManager.scrollToPosition(scrollIndex);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index. commit writes at once, so the values are on disk
     * before the activity goes into the background.
     */
    private void saveListPosition() {
        LinearLayoutManager lm = this.layoutManager;
        if (lm == null) return;
        int index = lm.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", index);
        if (this.playlist != null) {
            String string = this.playlist.playbackState.name();
            editor.putString("playerState", string);
            editor.putInt("currentTrack", this.playlist.currentIndex());
        }
        editor.commit();
    }

    /**
     * The list is handed over through the manager's static setter before the service starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.action.SAVE", null, this, Audio521280_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.FILENAME", "Audio521280_playlist.json");
        Audio521280_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText == null) return;
        this.currentTimeText.setText(currentTime);
    }

    /**
     * Applies the mode to the service, the local list, the icon and the shared preferences, so
     * later getRepeatMode calls return it. A null or empty message shows no toast, as with the
     * options-menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String string = mode.name();
                editor.putString("REPEAT_MODE", string);
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * Checks run in order and each failure shows a long toast and stops: no external storage, no
     * playlist, invalid index, live stream, and a phone ringtone on a device without telephony. On
     * success SetRingtoneService gets the item, the playlist folder and the type; its result comes
     * back as a local broadcast.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), 1).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (item.streamType.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), 1).show();
            return;
        }
        if (!this.hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        Intent svc = new Intent(this, SetRingtoneService.class);
        svc.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_ITEM", item);
        svc.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        svc.putExtra("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(svc);
    }

    /**
     * Shuffles the local list when turning shuffle on. The service's list is shuffled too unless
     * it matches the local list; with no local list it is always shuffled. The mode is saved under
     * PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService == null ? null : this.audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = this.playlist != null ? !playlist.matches(this.playlist) : true;
                if (shouldShuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String string = mode.name();
                editor.putString("PLAYLIST_MODE", string);
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText == null) return;
        this.totalTimeText.setText(totalTime);
    }

    /**
     * statusText is updated before the view lookup so the text survives in the saved bundle even
     * when the label is missing.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText == null) return;
        this.trackTitleText.setText(title);
    }

    /**
     * Both buttons share onYes, which switches on the button id; cancelling by back or outside
     * touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Before the menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady and replayed when onCreateOptionsMenu runs.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Null or empty messages are ignored; the single toast is reused so quick taps replace the
     * text.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service is on this
     * playlist; otherwise the play button shows. 8 removes a button from layout and 0 shows it, so
     * exactly one is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay;
        if (playing) {
            boolean bl = this.isPlayingThisPlaylist();
            showPlay = bl;
        } else {
            showPlay = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPlay) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPlay) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * scroll row. Auto-play runs only when the service is active, or paused on a different
     * playlist; the intent index is cleared either way so it is tried once.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio521280));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        if (this.autoPlayTrackIndex >= 0) {
            boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isActive() || this.audioService.isPaused() && !sameList) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isActive() || this.audioService.isPaused() && !sameList) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * OFF uses the indicator colour and both active modes end tinted with the icon colour, because
     * the shared filter at the end of the method replaces the one set for ALL_TRACKS. Unknown
     * modes fall back to the plain icon in the indicator colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) return;
        int color;
        switch (mode) {
            case OFF: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.indicatorColor;
                break;
            }
            case ONE_TRACK: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.toolbarIconColor;
                break;
            }
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.toolbarIconColor;
                break;
            }
            default: {
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only changes the tint to the icon colour;
     * SEQUENTIAL and unknown modes use the indicator colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) return;
        int color;
        switch (mode) {
            case SEQUENTIAL: {
                shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.indicatorColor;
                break;
            }
            case SHUFFLE: {
                color = this.toolbarIconColor;
                break;
            }
            default: {
                shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 means derive the icon colour from the theme's toolbar_theme attribute; when that
     * attribute is missing the previous colour stays. The indicator colour starts equal to the
     * icon colour and becomes the theme's accent when a toolbar theme exists. The colours are then
     * applied to every control in the music bar.
     */
    private void applyToolbarColors(int toolbarIconColor) {
        if (toolbarIconColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarIconColor = ThemeUtils.getToolbarIconColor(ThemeUtils.themeStyle(this, toolbarThemeResId));
                this.toolbarIconColor = toolbarIconColor;
            }
        } else {
            this.toolbarIconColor = toolbarIconColor;
        }
        this.indicatorColor = this.toolbarIconColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.indicatorColor = ThemeUtils.getToolbarAccentColor(ThemeUtils.themeStyle(this, toolbarThemeResId), this.toolbarIconColor);
        }
        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarIconColor);
        }
        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.toolbarIconColor);
        }
        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime == null) return;
        totalTime.setTextColor(this.toolbarIconColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio521280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String string = "Audio".toLowerCase();
        string = String.valueOf(string) + "_event";
        return string;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saved preferences come first. getSavedRepeatMode falls back to OFF when the key is missing,
     * so the list and service values are used only when the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        // valueOf throws if the stored string is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same order as getRepeatMode: saved preference, defaulting to SEQUENTIAL, then list, service
     * and SEQUENTIAL only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen started from requestWriteSettingsThenSetRingtone. A
        // grant leads on to the storage step with the saved group and index; a refusal drops them.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                    this.requestStorageThenSetRingtone(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the local list to the service and starts its play action at the list's current
     * index. Prev and next go to the service when it is on this list; otherwise they only move the
     * local cursor and redraw the rows. The shuffle indicator toggles, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            // The list is handed over before the intent so the index in TRACK_INDEX refers to this
            // list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrackIndex = 0;
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
            play.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            this.startService(play);
            Audio521280.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                // MANUAL marks the move as a user step, which may differ from automatic advance at
                // the end of a track when repeat modes apply.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        switch (this.getRepeatMode()) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved dialog and menu state, then gets
     * the list: loaded by the manager service when it needs expansion, or built right away from
     * resource arrays. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio521280_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 lets the inflated layout keep the id from its own layout file.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppTitles.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending track item also counts as restoring, so the playlist load below is asked
            // with a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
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
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, a new request is not sent; a finished
        // broadcast will deliver the list.
        if (!Audio521280_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio521280_track_types, R.array.Audio521280_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day (86400000 ms) for a normal start; 0 when a track-info dialog is being
                // restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built here from the four resource arrays and
                // shown at once, without waiting for any service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio521280/playlist_9";
                Playlist.PlaylistBuilder tracks = builder.withTracks(this, R.array.Audio521280_track_files,
                        R.array.Audio521280_track_titles, R.array.Audio521280_track_descriptions,
                        R.array.Audio521280_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.playlistId = this.getClass().getName();
                this.playlist = tracks.build();
                this.updatePlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed, since there is no bundle to restore them
            // from.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio521280_track_types, R.array.Audio521280_track_files);
            }
            if (Audio521280_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotationIndex = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the icon colour from the theme; onToolbarSwatchReady
        // later calls it again with a real colour.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track details and clears showingTrackInfo when closed by button or cancel.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running load. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(cancelListener).create();
            }
            case 3: 
        }
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                // Cancelling also clears pendingTrackItem so a later save does not restart the
                // load, and removeDialog discards the dialog so it is rebuilt next time.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    Audio521280.this.trackInfoTask = null;
                    Audio521280.this.pendingTrackItem = null;
                    Audio521280.this.removeDialog(3);
                }
            }
        };
        progress.setOnCancelListener(cancelListener);
        return progress;
    }

    /**
     * Share is always shown as an action when enabled. The refresh item exists only for lists that
     * need expansion, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 shows the item as an action button always, never in the overflow.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling stops a track-info load whose callback would otherwise post dialog changes for a
     * finished activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int playlistIndex) {
        // Negative indices are ignored.
        if (playlistIndex < 0) {
            return;
        }
        this.playTrack(playlistIndex);
        Audio521280.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the playlist index as its item id and its action as the group: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads them
     * back that way. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(playlistIndex)) return;
        AudioItem audioItem = this.playlist.getItem(playlistIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareMenuEnabled) return;
        menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Returns true for handled items and otherwise asks the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio521280.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's current title unless it is the no_track
                // placeholder, adding the uri for remote items; with no service track it describes
                // the list's current item; with nothing it names the app.
                String trackLabel = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        trackLabel = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    trackLabel = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = trackLabel.length() == 0
                        ? this.getString(R.string.listening_to, AppTitles.getAppTitle(this, this.accentColor)) : trackLabel;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the playlist index and the group is the action. Group 6 opens the track-info
     * progress dialog, 1 to 3 start the ringtone steps, and 4 shares the item. Groups 11 to 19 act
     * on the cache and player: download then play, download, cancel, play, pause, stop, rewind to
     * 0 and delete. Download and delete go through the cache service when bound, or a start intent
     * when not.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    // Dialog 3 starts the load in onPrepareDialog, which reads pendingTrackItem;
                    // it must be set first.
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Without write-settings access the user is first sent to the system screen;
                    // the storage step follows from onActivityResult.
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetRingtone(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSetRingtone(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetRingtone(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSetRingtone(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetRingtone(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSetRingtone(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackLabel = this.describeItem(audioItem);
                            String shareText = trackLabel.length() == 0
                                    ? this.getString(R.string.listening_to, AppTitles.getAppTitle(this, this.accentColor)) : trackLabel;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.streamType.isLive()) {
                    return true;
                }
                // The play and load PendingIntents get different request codes so the system does
                // not merge them.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev842139.app960923.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_MANAGER_PREFIX", Audio521280_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev842139.app960923.extra.TITLE", title);
                }
                // The play intent carries a load request for the saved JSON list, so the service
                // can restore the playlist if it starts without one.
                Intent loadIntent = Audio521280_PlaylistManager.createLoadIntent(this, "Audio521280_playlist.json");
                playIntent.putExtra("com.mivorio.dev842139.app960923.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playService == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
                if (this.audioCacheService != null) {
                    // Once the file is cached, the cache service fires playService to start
                    // playback of this index.
                    this.audioCacheService.queueDownload(audioItem.uri, false, true, playService);
                } else {
                    Intent download = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.uri);
                    download.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", true);
                    download.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY_INTENT", playService);
                    this.startService(download);
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent download = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev842139.app960923.extra.AUTOPLAY", false);
                            this.startService(download);
                            return true;
                        }
                        this.audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14: 
            case 15: {
                this.playTrack(itemId);
                break;
            }
            case 16: {
                // Pause and stop act only when the service is on this list and the item is its
                // current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                    this.audioService.startTrackIndex = 0;
                    this.audioService.setResetPosition(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                    this.audioService.startTrackIndex = 0;
                    this.audioService.setResetPosition(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the playing track the service seeks to 0 and the saved cache position is
                    // reset; for another track only the saved position is reset, which needs the
                    // cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
                        this.audioService.startTrackIndex = 0;
                        this.audioService.setResetPosition(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.savePosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.savePosition(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev842139.app960923.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev842139.app960923.extra.FROM_URI", audioItem.uri);
                            this.startService(delete);
                            return true;
                        }
                        this.audioCacheService.deleteFile(audioItem.uri);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        Audio521280.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Saves the scroll row and list state on every pause; lastRotation is cleared here and set
     * again by onRetainCustomNonConfigurationInstance when the pause comes from a configuration
     * change.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.lastRotation = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section's heading, divider and text
     * are hidden when its value is empty. Dialog 3 starts the background load: station info for
     * live streams, asset metadata for assets, file metadata otherwise. Each path ends by
     * replacing dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View infoView = this.trackInfoView;
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descHeading = infoView.findViewById(R.id.description_heading);
                View descLine = infoView.findViewById(R.id.description_line);
                TextView descText = (TextView)infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(0);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(0);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(0);
                        final ScrollView scroller = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restore the saved scroll position once the layout is done.
                            scroller.post(new Runnable(){

                                @Override
                                public final void run() {
                                    // Posting runs after layout, when the scroll view knows its
                                    // content height, so the saved offset can be reached.
                                    scroller.scrollTo(0, Audio521280.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(8);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(8);
                    }
                    if (descText != null) {
                        descText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams have no file tags, so station status is fetched from the stream
                // uri; a uri equal to lastBadHtml gets empty info at once.
                if (item.streamType.isLive()) {
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoTask.ShoutcastListener listener = new TrackInfoTask.ShoutcastListener(){

                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                Audio521280.this.showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener(){

                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        // The callback clears the task before posting, so the saved bundle no
                        // longer holds the item while the dialog is swapped.
                        Audio521280.this.trackInfoTask = null;
                        Audio521280.this.pendingTrackItem = null;
                        if (Audio521280.this.uiHandler == null) return;
                        Audio521280.this.uiHandler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio521280.this.removeDialog(3);
                                // Falls back to the list title when the file has no title tag.
                                Audio521280.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                Audio521280.this.trackInfoArtist = artist;
                                Audio521280.this.trackInfoAlbum = album;
                                Audio521280.this.trackInfoYear = year;
                                Audio521280.this.trackInfoShoutcast = "";
                                Audio521280.this.trackInfoDescription = item.description;
                                Audio521280.this.trackInfoScrollY = 0;
                                Audio521280.this.showingTrackInfo = true;
                                Audio521280.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String trackPath = item.uri;
                        String folder = this.playlist.folder;
                        // Asset paths are relative to the playlist folder: folder "sounds" and uri
                        // "a.mp3" give "sounds/a.mp3"; a null or empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // An unreadable asset still ends in dialog 2, showing only the list title
                        // and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio521280.this.removeDialog(3);
                                    Audio521280.this.setShoutcastTrackInfo(item, null);
                                    Audio521280.this.trackInfoScrollY = 0;
                                    Audio521280.this.showingTrackInfo = true;
                                    Audio521280.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a cancelled load, so the progress dialog is just
            // removed.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio521280.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the saved shuffle and repeat modes in their radio submenus each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem checkedItem = shuffleModeMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = repeatModeMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups sent by requestStorageThenSetRingtone;
     * group 3 maps to alarm type 4. A first result of 0 means granted. The pending fields are
     * cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Only lists from the manager need this. A list left expanded but unsaved is expanded again,
     * while a saved one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.resume();
        PlaylistStatus status = Audio521280_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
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
        // Called on configuration changes after onPause has cleared the flag, so true here marks a
        // rotation-style restart.
        this.lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view, since trackInfoScrollY is updated only
     * here and when a dialog opens.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with flag 1, which creates the service if needed. The receivers are
     * registered only when null, matching onStop, which unregisters and clears them. The controls
     * are refreshed right away with whatever service state exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startService = new Intent("com.mivorio.dev842139.app960923.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
            this.bindService(startService, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app960923.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app960923.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expanded list unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers, and drops the cached label and seek bar so the
     * next refresh finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio521280_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the list's current index, then plays only when the adapter has an item at that index
     * and the service is bound. The title label reference is dropped so the refresh sets the new
     * title. When not bound, binding with the play intent makes onServiceConnected refresh the
     * controls later.
     */
    private void playTrack(int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(playlistIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrackIndex = 0;
            this.audioService.setResetPosition(false);
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("com.mivorio.dev842139.app960923.extra.TRACK_INDEX", playlistIndex);
            this.startService(play);
            this.trackTitleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(play, this.playerConnection, 1);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * With the service on this list, the seek bar is enabled and sized to the track, the title is
     * refreshed only if the label is uncached, empty or shows no_track, and the once-a-second
     * updater starts while playing. Otherwise every control is reset to the no-track state and the
     * rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitleText(this.audioService.getTrackTitle());
                }
                int pos = this.audioService.getPosition();
                String currentTime;
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    currentTime = TimeFormatter.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTimeText(currentTime);
                int totalTime = this.audioService.getDuration();
                this.setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the time
                    // label follows the thumb either way.
                    if (fromUser && Audio521280.this.audioService != null) {
                        if (Audio521280.this.isPlayingThisPlaylist()) {
                            Audio521280.this.audioService.seekTo(value);
                        }
                        Audio521280.this.setCurrentTimeText(Audio521280.formatTime(value));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            };
            this.seekBar.setOnSeekBarChangeListener(seekBarListener);
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitleText(this.getString(R.string.no_track));
        this.resetTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch, so the control bar keeps its background; the title colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(titleColor);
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
     * Applies playlist manager results. A loaded or expanded list keeps the saved modes, is synced
     * into the service, and is attached to it only when the service exists and holds no list or
     * the same one. PLAYLIST_NOT_LOADED falls back to expansion, and an expansion error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service already on another screen's playlist is left alone.
                if (Audio521280.this.audioService == null
                        || Audio521280.this.audioService.getPlaylist() != null && !Audio521280.this.audioService.getPlaylist().isSamePlaylist(Audio521280.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio521280.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521280.this.getShuffleMode();
                Playlist playlist = Audio521280_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio521280.this.playlist = playlist;
                    Audio521280.this.playlist.repeatMode = repeatMode;
                    Audio521280.this.playlist.shuffleMode = shuffleMode;
                    Audio521280.this.syncServicePlaylist(Audio521280.this.playlist);
                    Audio521280.this.updatePlaylistView();
                    Audio521280.this.updateModeIcons();
                    // Loaded lists are saved again right away; expanded lists were saved by the
                    // manager itself.
                    Audio521280.this.savePlaylist();
                    if (attachToService) {
                        Audio521280.this.audioService.setPlaylist(Audio521280.this.playlist);
                        Audio521280.this.audioService.startTrackIndex = 0;
                    }
                    Audio521280.this.refreshPlaybackUi();
                    if (Audio521280.this.audioService != null && Audio521280.this.isPlayingThisPlaylist()
                            && Audio521280.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio521280.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio521280.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio521280.this.audioService == null
                        || Audio521280.this.audioService.getPlaylist() != null && !Audio521280.this.audioService.getPlaylist().isSamePlaylist(Audio521280.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio521280.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521280.this.getShuffleMode();
                Playlist playlist = Audio521280_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio521280.this.playlist = playlist;
                    Audio521280.this.playlist.repeatMode = repeatMode;
                    Audio521280.this.playlist.shuffleMode = shuffleMode;
                    Audio521280.this.syncServicePlaylist(Audio521280.this.playlist);
                    Audio521280.this.updatePlaylistView();
                    Audio521280.this.updateModeIcons();
                    if (attachToService) {
                        Audio521280.this.audioService.setPlaylist(Audio521280.this.playlist);
                        Audio521280.this.audioService.startTrackIndex = 0;
                    }
                }
                // Hidden even when no list came back, so the progress does not spin forever.
                Audio521280.this.hideRefreshItem();
                return;
            }
            if (!"com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app960923.Audio521280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app960923.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio521280.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows player broadcasts on the controls, but only while the service plays this screen's
     * list. Preparing and Playing show pause and stop the blink, Stopped resets the bar and blanks
     * the title, and Paused shows play and starts the blink; every state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio521280.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app960923.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app960923.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio521280.this.audioService != null) {
                            Audio521280.this.setTrackTitleText(Audio521280.this.audioService.getTrackTitle());
                        }
                        Audio521280.this.updatePlayPauseButtons(true);
                        Audio521280.this.resetTitleBlink();
                        if (Audio521280.this.seekBar != null) {
                            Audio521280.this.seekBar.setProgress(0);
                        }
                        Audio521280.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio521280.this.resetSeekBar();
                        Audio521280.this.updatePlayPauseButtons(false);
                        Audio521280.this.resetTitleBlink();
                        if (Audio521280.this.statusText != null
                                && !Audio521280.this.statusText.equals(Audio521280.this.getString(R.string.no_track))) {
                            Audio521280.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio521280.this.refreshPlaybackUi();
                        Audio521280.this.updatePlayPauseButtons(true);
                        Audio521280.this.resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio521280.this.updatePlayPauseButtons(false);
                        Audio521280.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio521280.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app960923.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521280.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app960923.extra.SEEK_POSITION", 0);
                    Audio521280.this.seekBar.setProgress(seekPosition);
                    Audio521280.this.setCurrentTimeText(Audio521280.formatTime(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev842139.app960923.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.NOW_PLAYING_TEXT");
                if (trackText != null && trackText.length() != 0) {
                    // A stopped service keeps the blank title set on Stopped instead of showing
                    // stale text; an empty text shows no_track.
                    if (Audio521280.this.audioService != null
                            && Audio521280.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio521280.this.statusText != null
                            && !Audio521280.this.statusText.equals(Audio521280.this.getString(R.string.no_track))) {
                        trackText = "";
                    }
                } else {
                    trackText = Audio521280.this.getString(R.string.no_track);
                }
                Audio521280.this.setTrackTitleText(trackText);
                return;
            }
            if (!"com.mivorio.dev842139.app960923.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app960923.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app960923.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio521280.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist track with the files on disk and the player state.
    final class PlaylistCacheSyncTask
    extends AsyncTask {
        /**
         * The activity whose list and services are reconciled; the loop reads its fields from the
         * background thread.
         */
        Audio521280 activity;

        /**
         * For each track known to the cache: a downloaded flag whose file is gone, or caching not
         * allowed, is cleared; a DOWNLOADED state without the flag is confirmed when the file
         * exists or reset to NONE. QUEUED tracks start downloading when allowed, and a PLAYING or
         * STREAMING mark on any other track becomes STOPPED. The current track gets STREAMING,
         * PLAYING or PAUSED from the player. Without a player only the file checks run. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updatedAny = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAllowed = CachePolicy.isCacheAllowed();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    updatedAny = false;
                    // Cancellation is checked on each pass so onStop can stop a long list early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameItem(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                                        this.activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }
                            if (isSamePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreamingTrack()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its state.
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                updatedAny = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    updatedAny = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedAny = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updatedAny;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedAny = (Boolean)result;
            if (!this.isCancelled() && updatedAny && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
