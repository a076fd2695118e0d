/*
 * Tests AudioService directly through start commands on its controller, with two one-second asset
 * tracks registered for the media player. setUp reaches the service instance through the binder's
 * serviceReference and gives it a two-track playlist; send() delivers one command and idles the
 * main looper. A local receiver records the state, now-playing and error strings the service
 * broadcasts, and the tests assert on their order along with the service's own getters.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev842139.app960923.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Records the first extra present, checked in the order STATE, NOW_PLAYING_TEXT,
     * ERROR_MESSAGE, so each broadcast adds at most one entry.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(PREFIX + "extra." + extra)) {
                    heard.add(intent.getStringExtra(PREFIX + "extra." + extra));
                    return;
                }
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The device's part: each asset track is a second long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"morning_tone.mp3", "evening_tone.mp3"}) {
            AssetFileDescriptor file = context.getAssets().openFd("Audio521276/playlist_7/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            file.close();
        }
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        playlist = playlist(PREFIX + "Audio521276", "morning_tone.mp3");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * The given first file plus evening_tone.mp3 from the asset folder, titled Morning and
     * Evening; the first file lets a test put in one that was never registered.
     */
    private static Playlist playlist(String id, String firstFile) {
        return new Playlist.PlaylistBuilder(id, "Audio521276/playlist_7").addTracks(
                new String[] {firstFile, "evening_tone.mp3"}, new String[] {"Morning", "Evening"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private void send(String action, int index) {
        // TRACK_INDEX -1 marks commands that name no track; every command uses start id 1, and the
        // looper is idled so broadcasts arrive before the asserts.
        controller.withIntent(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsNextPausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        // Playing track 0 broadcasts Preparing, then the title, then Playing, and puts the title
        // in the foreground notification.
        assertEquals(Arrays.asList("Preparing", "Morning", "Playing"), heard);
        assertEquals("Morning", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Morning", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Evening", service.getCurrentTitle());

        // 400 ms into Evening, then pause; another 400 ms while paused does not advance it, so
        // playback resumes at 400.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());

        send(service.getStopAction(), -1);
        // Stop keeps the track loaded with position -1, and the next play starts the same track
        // again from 0.
        assertTrue(service.isLoaded());
        assertEquals(-1, service.getPosition());
        send(service.getPlayAction(), -1);
        assertEquals("Evening", service.getCurrentTitle());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void movesOnAtTrackEndAsRepeatSays() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 1) wraps to index 0 and keeps playing.
        send(service.getPlayAction(), 1);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of track 0 moves to 1, and the end of track 1 stays at 1 with
        // the track still loaded.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isLoaded());
    }

    @Test
    public void backgroundPlayWaitsForItsPlaylistAndReportsAMissingTrack() throws InterruptedException {
        Intent load = new Intent(context, Audio521276_PlaylistManager.class);
        // The play names a playlist id other than the current one and carries a PendingIntent for
        // the loader, so the service starts the loader and broadcasts nothing yet.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "saved")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0))).startCommand(0, 1);
        assertEquals(load.getComponent(), shadowOf((Application) context).getNextStartedService().getComponent());
        assertTrue(heard.isEmpty());

        Playlist saved = playlist("saved", "missing.mp3");
        // The loaded playlist is handed over from another thread; idling the main looper
        // afterwards runs the waiting play, which starts track 1.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(saved));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertSame(saved, service.getPlaylist());
        assertEquals("Evening", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        // Prev goes to track 0, whose file is not one of the two registered in setUp, so the last
        // two broadcasts are Stopped and the error message.
        send(service.getPrevAction(), -1);
        assertEquals("Stopped", heard.get(heard.size() - 2));
        assertEquals("Unable to play Morning", heard.get(heard.size() - 1));
    }
}
