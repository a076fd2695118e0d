/*
 * Drives the Audio521276 screen end to end under Robolectric: it is opened from MainActivity's
 * list, plays through the AudioService built in setUp, and its playlist takes its last tracks from
 * an M3U list served by a local HTTP server. Started services are only recorded by the shadow
 * application, so run() delivers each recorded start intent and idles the loopers until nothing
 * new is started. Screens opened by open() and services built by run() are kept in fields so
 * tearDown can take them down. The static helpers read the RecyclerView's rows, and pick() and
 * click() act on them.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio521276Test {
    /**
     * The application that assets, shadows and services are taken from throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers keyed by class name; run() reuses an entry when one exists and builds
     * one otherwise, and tearDown destroys each of them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every screen open() builds, so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<Audio521276>> screens = new ArrayList<>();
    private HttpServer server;
    /** The M3U list the playlist's last entry names, as this machine serves it. */
    private String episodes = "#EXTM3U\n#EXTINF:60,First Episode\nhttp://127.0.0.1:8001/first.mp3\n";
    /**
     * Start id for each delivered command, pre-incremented so the first one is 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The device's part: each asset track plays for a minute.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"morning_tone.mp3", "evening_tone.mp3"}) {
            AssetFileDescriptor file = app.getAssets().openFd("Audio521276/playlist_7/" + name);
            // MediaInfo(60000, 0) makes each asset track last 60 000 ms with no preparation delay,
            // which is where the seek bar maximum and "1:00" in the playback test come from.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            file.close();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
        server.createContext("/episodes.m3u", exchange -> {
            // The body is encoded on each request, so a change to episodes between fetches is what
            // the next fetch returns.
            byte[] body = episodes.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built and created up front and stored under its class name, so run() sends commands to
        // this instance instead of building a second one.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        // Any bindService to AudioService receives the binder of this same instance, so the screen
        // talks to the service that run() feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio521276> screen : screens) {
            // Steps each screen through the rest of its lifecycle in Android's order before the
            // services go.
            screen.pause().stop().destroy();
        }
        // Services are destroyed only after every screen has been taken down.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
    }

    /** Runs what was started, as Android would: services' commands, their worker threads and what they post. */
    private void run() {
        // Bounded at 10 rounds: a command can post work that starts further services, and if
        // starts are still pending after the tenth round the method returns anyway.
        for (int round = 0; round < 10; round++) {
            // Background loopers are idled before the main one, so results they post to the main
            // thread run in the same round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            // Nothing was started since the last check, so all work is done.
            if (intent == null) {
                return;
            }
            // Delivers every start recorded this round; a service named for the first time is
            // built by reflection, and a class that cannot be found fails the test.
            do {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
                // Called directly with flags 0, as a start with no redelivery or retry.
                service.get().onStartCommand(intent, 0, ++startId);
            } while ((intent = shadowOf(app).getNextStartedService()) != null);
        }
    }

    /** Opens the screen as the launcher does, with a tap on its title. */
    private Audio521276 open() {
        // Opens the screen the way a user would: MainActivity is set up, the row at Audio521276's
        // index in SCREENS is clicked, and the activity is built from the intent the launcher
        // started, so it gets the launcher's extras. run() then lets the playlist loading started
        // by the screen finish before the screen is returned.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(Audio521276.class));
        ActivityController<Audio521276> screen = Robolectric.buildActivity(Audio521276.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(screen);
        run();
        return screen.get();
    }

    private static ViewGroup rows(Audio521276 screen) {
        // The RecyclerView's first child is treated as the group whose children are the track
        // rows; tests index those children as tracks, 0 being Morning Tone.
        return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String titles(Audio521276 screen) {
        // Joins each row's title with "; " including a trailing one, e.g. "Morning Tone; Evening
        // Tone; ".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows(screen).getChildCount(); i++) {
            text.append(text(rows(screen).getChildAt(i), R.id.row_title)).append("; ");
        }
        return text.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawable the row shows for its track's state, 0 for none. */
    private static int state(Audio521276 screen, int index) {
        Drawable drawable = ((ImageView) rows(screen).getChildAt(index).findViewById(R.id.row_state)).getDrawable();
        // getCreatedFromResId gives the resource id the drawable was loaded from, which tests
        // compare with R.drawable ids.
        return drawable != null ? shadowOf(drawable).getCreatedFromResId() : 0;
    }

    /** Long-presses the track's row and picks the item of its context menu with this title. */
    private void pick(Audio521276 screen, int index, int title) {
        // The long press opens the row's context menu as an AlertDialog whose list holds
        // MenuItems; the item is matched by its title text, and no run() follows, so callers run
        // commands themselves.
        rows(screen).getChildAt(index).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(title))) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title));
    }

    private void click(Audio521276 screen, int id) {
        // run() follows the click so that any service command the button triggers has been handled
        // before the test asserts.
        screen.findViewById(id).performClick();
        run();
    }

    @Test
    public void playlistShowsItsTracks() {
        Audio521276 screen = open();
        // Expected order: the two asset tones, Local Radio, then First Episode, titled by the
        // #EXTINF line of the served list.
        assertEquals("Morning Tone; Evening Tone; Local Radio; First Episode; ", titles(screen));
        assertEquals("A short test tone to start the day.", text(rows(screen).getChildAt(0), R.id.row_description));
    }

    @Test
    public void tappingATrackPlaysItAndPauseNextAndPreviousWork() {
        Audio521276 screen = open();
        // Before any track is chosen, the controls show the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        rows(screen).getChildAt(0).performClick();
        run();
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals("Morning Tone", text(controls, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // 60000 is the duration registered in setUp, and "1:00" is the same 60 s in m:ss.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(controls, R.id.time_total));
        // While playing, the row shows the play-arrow drawable; after the pause it shows the pause
        // drawable.
        assertEquals(R.drawable.ic_play_arrow_black_24dp, state(screen, 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Advances 2500 ms of simulated time; 2500 / 1000 = 2 whole seconds, shown as "0:02".
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(controls, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp, state(screen, 0));

        click(screen, R.id.next);
        assertEquals("Evening Tone", text(controls, R.id.track_title));
        // After next, row 0 shows no drawable (0) and row 1 takes the play arrow.
        assertEquals(0, state(screen, 0));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, state(screen, 1));
        click(screen, R.id.prev);
        assertEquals("Morning Tone", text(controls, R.id.track_title));
    }

    @Test
    public void aTrackThatCantBePlayedLeavesItsMessage() {
        // Registers an IOException for First Episode's URL, so playing row 3 fails and the title
        // area shows the failure message instead of the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8001/first.mp3"), new IOException("unreadable"));
        Audio521276 screen = open();
        rows(screen).getChildAt(3).performClick();
        run();
        assertEquals("Unable to play First Episode", text(screen.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndAreKeptWhenTheScreenIsRebuilt() {
        Audio521276 screen = open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before any menu choice is kept as the "off" look to compare against.
        ColorFilter off = shuffle.getColorFilter();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Shuffle on and repeat single leave both indicators with the same "on" filter, and repeat
        // switches to the repeat-one icon.
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // recreate destroys the old activity, so after run() the test reads the rebuilt instance
        // from the controller and expects the same indicators.
        screens.get(0).recreate();
        run();
        screen = screens.get(0).get();
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsTheTagsArtistAlbumAndYear() throws Exception {
        Audio521276 screen = open();
        pick(screen, 0, R.string.audio_context_menu_track_info);
        ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
        run();
        Dialog info = ShadowDialog.getLatestDialog();
        // Artist, album and year are expected to match the tags of Morning Tone's file.
        assertEquals("Mivorio Studio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        // Turned while a lookup runs: Android shows the waiting dialog (id 3) again before the
        // playlist is reloaded, and the rebuilt screen looks the track up again.
        info.dismiss();
        pick(screen, 0, R.string.audio_context_menu_track_info);
        screens.get(0).recreate();
        screen = screens.get(0).get();
        screen.showDialog(3);
        ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
        run();
        assertEquals("Mivorio Studio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneReachesTheServiceWhenSettingsMayBeWrittenAndAsksWhenNot() {
        // Mounted external storage, the storage permission and an allowed WRITE_SETTINGS app op
        // are set together before the ringtone request, which is confirmed by the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Audio521276 screen = open();
        pick(screen, 0, R.string.audio_context_menu_ringtone);
        run();
        assertEquals("Morning Tone is now your ringtone", ShadowToast.getTextOfLatestToast());

        // With the app op now errored, the same menu item brings up the permission request dialog
        // instead of a toast.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the button posted run before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app through a "package:" URI.
        assertEquals("package:com.mivorio.dev842139.app960923", settings.getDataString());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audio521276 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share text falls back to "Audio player".
        assertEquals("Listening to Audio player", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rows(screen).getChildAt(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from row 1's context menu names that row's track, not the one that is playing.
        pick(screen, 1, R.string.audio_context_menu_share);
        run();
        assertEquals("Listening to Evening Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsThePlaylist() {
        Audio521276 screen = open();
        // The first new entry has no #EXTINF line, so the playlist shows its URL as the title; the
        // second entry is titled Third Episode.
        episodes = "#EXTM3U\nhttp://127.0.0.1:8001/second.mp3\n#EXTINF:30,Third Episode\nhttp://127.0.0.1:8001/third.mp3\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertEquals("Morning Tone; Evening Tone; Local Radio; http://127.0.0.1:8001/second.mp3; Third Episode; ", titles(screen));

        // A list that can't be read adds no track.
        server.stop(0);
        // With the server stopped, the earlier episodes are removed and only the three other
        // tracks are left.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        assertEquals("Morning Tone; Evening Tone; Local Radio; ", titles(screen));
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylist() {
        open();
        // The first open fetches the list; closing that screen and calling run() lets the work
        // that follows the close finish before the second open.
        screens.remove(0).pause().stop().destroy();
        run();
        // The served list is now empty, so First Episode can reach the reopened screen only
        // through the saved playlist, which the status check confirms.
        episodes = "#EXTM3U\n";
        Audio521276 screen = open();
        assertEquals("Morning Tone; Evening Tone; Local Radio; First Episode; ", titles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio521276_PlaylistManager.getStatus(app));
    }
}
