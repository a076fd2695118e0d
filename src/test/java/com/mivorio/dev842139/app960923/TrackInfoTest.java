/*
 * Runs the two track-information lookups as AsyncTasks and reads what they hand to a recording
 * listener. The file lookup is tried on a file with no tag and on a real track cut down to its v1
 * tag. The stream lookup is pointed at a local HTTP server that serves either a comma-separated
 * status line or other text. finish waits for the background work and then runs the listener
 * callback posted to the main thread.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** What a lookup reported. */
    static class Heard implements AudioTrackListener, ShoutcastInfoListener {
        /**
         * Starts as "nothing" rather than null: null after a lookup proves getData was called with
         * null, while "nothing" proves neither getData was called.
         */
        Object data = "nothing";
        String message;

        public void getData(ID3TagInfo data) {
            this.data = data;
        }

        public void getData(ShoutcastInfo data) {
            this.data = data;
        }

        public void showMessageBox(String message) {
            this.message = message;
        }
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends; the result handler is posted to the main
        // looper, so the listener is only called once that looper is idled.
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fileWithoutTagGivesNullAndV1TagIsTheFallback() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // 500 zero bytes carry neither an ID3v2 header at the start nor a v1 tag at the end, so
        // the lookup reports null.
        Files.write(file.toPath(), new byte[500]);
        Heard heard = new Heard();
        FileTrackInfoTask task = new FileTrackInfoTask(heard);
        task.execute(new String[]{ file.getPath() });
        finish(task);
        assertNull(heard.data);

        // The same track with its v2 tag cut off: the v1 tag at its end gives the fields.
        byte[] track;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio521276/playlist_7/evening_tone.mp3")) {
            track = in.readAllBytes();
        }
        // An ID3v2 header is 10 bytes and its size field in bytes 6 to 9 holds 7 bits per byte.
        // For example, bytes 0, 0, 2, 1 give (2 << 7 | 1) = 257, plus 10 for the header, so the
        // tag takes 267 bytes.
        int v2Size = 10 + ((track[6] & 0x7f) << 21 | (track[7] & 0x7f) << 14 | (track[8] & 0x7f) << 7 | (track[9] & 0x7f));
        // Keeps everything after the v2 tag; the v1 tag in the file's last 128 bytes stays and
        // supplies the title and year.
        Files.write(file.toPath(), Arrays.copyOfRange(track, v2Size, track.length));
        task = new FileTrackInfoTask(heard);
        task.execute(new String[]{ file.getPath() });
        finish(task);
        assertEquals("Evening Tone", ((ID3TagInfo) heard.data).getTitle());
        assertEquals("2025", ((ID3TagInfo) heard.data).getYear());
    }

    @Test
    public void statusPageFillsShoutcastInfoAndOtherPageEndsInMessage() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back. The fields map in
        // order to current, online, peak, max, unique and bitrate, and the stream title keeps its
        // own comma.
        HttpServer server = ShoutcastServer.start(0, "2,1,5,100,3,128,Morning Tone, live");
        try {
            Heard heard = new Heard();
            ShoutcastListener task = new ShoutcastListener(heard);
            task.execute(new String[]{ "http://127.0.0.1:" + server.getAddress().getPort() + "/" });
            finish(task);
            ShoutcastInfo info = (ShoutcastInfo) heard.data;
            assertEquals(2, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(5, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(3, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Morning Tone, live", info.getStreamTitle());
        } finally {
            server.stop(0);
        }

        server = ShoutcastServer.start(0, "Server is down");
        try {
            Heard heard = new Heard();
            ShoutcastListener task = new ShoutcastListener(heard);
            task.execute(new String[]{ "http://127.0.0.1:" + server.getAddress().getPort() + "/" });
            finish(task);
            assertEquals("nothing", heard.data);
            // The message is passed as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(heard.message, heard.message.contains("gives no status"));
        } finally {
            server.stop(0);
        }
    }
}
