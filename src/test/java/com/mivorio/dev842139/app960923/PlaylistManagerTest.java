/*
 * Drives the playlist manager service through its start intents and checks what it broadcasts
 * locally and what it leaves as the current playlist and status. setUp registers one receiver that
 * records every broadcast in order. run starts an intent on the same service instance, drains the
 * worker and main loopers, and returns the newest broadcast. expand seeds a current playlist and
 * builds an expand request from array resources, and load builds a load request with a maximum
 * age. The tests chain these calls and read the outcome from the broadcasts, getCurrentPlaylist
 * and getStatus.
 */
package com.mivorio.dev842139.app960923;

import static com.mivorio.dev842139.app960923.Audio521276_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The expand-with-save and load intents name the same file, so a load reads back what the
     * expand wrote; getFileStreamPath looks for it among the app's private files.
     */
    private static final String FILE = "Audio521276_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order. run returns the last entry, and the cancel test counts
     * entries to see how many broadcasts one step sent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio521276_PlaylistManager manager;
    /**
     * Pre-incremented before each start, so the ids run 1, 2, 3 and so on across a test, as
     * Android numbers successive starts.
     */
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent is delivered only if the filter holds each category the intent carries, so
        // adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One service instance serves every run of a test, so state such as a held load or a
        // cancel carries from one start to the next.
        manager = Robolectric.setupService(Audio521276_PlaylistManager.class);
    }

    /** Starts the intent as Android does and lets the worker thread and the broadcasts run. */
    private Intent run(Intent intent) {
        manager.onStartCommand(intent, 0, ++startId);
        // The worker's looper is idled first so its work finishes, and then the main looper
        // delivers what it posted. The final get throws if the step sent no broadcast.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expand(boolean save) {
        // The seeded id and folder come back at the head of describe after expanding, so the
        // expand keeps them and only adds the tracks read from the arrays.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.name = "Audio521276/playlist_7";
        seed.playlistId = "Audio521276";
        setCurrentPlaylist(seed.build());
        return new Intent(ACTION_EXPAND, null, app, Audio521276_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio521276_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio521276_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio521276_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio521276_track_types)
                .putExtra(EXTRA_FILENAME, FILE)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, which accepts a file written moments
     * earlier, while 1 makes it stale after a short pause.
     */
    private Intent load(long maxAge) {
        return new Intent(ACTION_LOAD, null, app, Audio521276_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Flattens id, folder and each item's title, location, description and stream type into one
     * string, so two playlist objects can be compared by content.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + " " + playlist.folder);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(" | ").append(item.title).append(", ").append(item.location).append(", ")
                    .append(item.description).append(", ").append(item.streamType);
        }
        return text.toString();
    }

    @Test
    public void expandBuildsFromTheArraysSavesWhenAskedAndLoadReadsItBackFresh() {
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, run(expand(false)).getAction());
        // Without the save flag the expand broadcasts EXPANDED and writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());

        assertEquals(BROADCAST_PLAYLIST_SAVED, run(expand(true)).getAction());
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Audio521276 Audio521276/playlist_7"
                + " | Morning Tone, morning_tone.mp3, A short test tone to start the day., ASSET"
                + " | Evening Tone, evening_tone.mp3, A short test tone to end the day., ASSET"
                + " | Local Radio, http://127.0.0.1:8000/, A live stream served on this machine., LIVE",
                describe(expanded));

        Intent loaded = run(load(86400000L));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Audio521276", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        // The loaded playlist is a new object built from the file, yet describe gives the same
        // text as for the expanded one.
        assertNotSame(expanded, getCurrentPlaylist());
        assertEquals(describe(expanded), describe(getCurrentPlaylist()));
    }

    @Test
    public void loadAndExpandReportMissingStaleAndCancelled() throws Exception {
        // Nothing has been saved yet in this test, so the load reports NOT_FOUND; the status
        // travels as the enum's name in EXTRA_STATUS.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), run(load(86400000L)).getStringExtra(EXTRA_STATUS));

        run(expand(true));
        // The 5 ms pause makes the file older than the 1 ms maximum: written at t and loaded at
        // t+5, 5 > 1 gives STALE.
        Thread.sleep(5);
        Intent stale = run(load(1L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA_STATUS));

        // The cancel comes while the load waits its turn on the (held) worker thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).pause();
            }
        }
        // Called without run, so nothing is idled and the load is still waiting when the cancel
        // arrives.
        manager.onStartCommand(load(0L), 0, ++startId);
        // The cancel's onStartCommand runs before run idles the loopers, so the held load runs
        // only afterwards and ends in an ERROR broadcast with CANCELLED_LOADING.
        Intent cancelled = run(new Intent(ACTION_CANCEL, null, app, Audio521276_PlaylistManager.class));
        assertEquals(BROADCAST_ERROR, cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), cancelled.getStringExtra(EXTRA_STATUS));

        // An expand that comes after the cancel is reported once, as cancelled.
        int before = broadcasts.size();
        run(expand(false));
        // Exactly one broadcast for the expand, and the status it leaves is CANCELLED_EXPANDING.
        assertEquals(1, broadcasts.size() - before);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
    }
}
