/*
 * Tests AudioCacheService through its start intents and local broadcasts, and AudioCacheMap's
 * eviction and file naming directly. send() starts a single command, and runUntil() delivers
 * recorded service starts and idles the main looper until a broadcast other than a status change
 * or progress arrives. A receiver registered in the test records each broadcast's short name in
 * said, which send() returns as a space-joined string for the assertions.
 */
package com.mivorio.dev842139.app960923;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev842139.app960923.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Broadcasts heard, each as the action's last dot-separated part plus ":STATUS" when a status
     * extra is present, e.g. "STATUS_CHANGE:QUEUED".
     */
    private final List<String> said = new ArrayList<>();
    private int startId;

    /** Starts each intent the app started on its service, as Android would, until done holds. */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // A real-time budget of 10 s, since downloads run over real HTTP; the 5 ms sleep between
        // polls gives that work time, and a timeout reports what was heard.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; said " + said, System.currentTimeMillis() < end);
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // A service is built once per class name, from the first intent that names it;
                    // later intents reuse the same controller.
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create());
                }
                services.get(name).withIntent(next).startCommand(0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private String send(String action, String extra, String value) throws Exception {
        // Only broadcasts after this point count, so each call sees just its own replies.
        int before = said.size();
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        // Any broadcast that is not a status change or download progress is taken as the final
        // outcome.
        runUntil(() -> said.subList(before, said.size()).stream().anyMatch(s -> !s.matches("STATUS_CHANGE.*|DOWNLOADING")));
        return String.join(" ", said.subList(before, said.size()));
    }

    @Test
    public void downloadsSavesLoadsAndDeletesThroughTheServiceIntents() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] file : new String[][] {{"/song.mp3", "audio/mpeg"}, {"/page.mp3", "text/html; charset=utf-8"}}) {
            server.createContext(file[0], exchange -> {
                // Each path serves its own content type as the body, so the cached song file holds
                // "audio/mpeg", and page.mp3 answers as an HTML page.
                byte[] body = file[1].getBytes();
                exchange.getResponseHeaders().set("Content-Type", file[1]);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : "STATUS_CHANGE SAVED ERROR DOWNLOADED ALREADY_IN_CACHE DELETED DOWNLOADING".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // The regex strips everything up to the last dot, e.g.
                // "…AudioCache.broadcast.SAVED" becomes "SAVED".
                said.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
        try {
            String song = base + "/song.mp3";
            String result = send("DOWNLOAD", "FROM_URI", song);
            // Requires QUEUED status, then a DOWNLOADING at some point, ending in DOWNLOADED.
            assertTrue(result, result.matches(".*:QUEUED .*DOWNLOADING.* DOWNLOADED"));
            AudioCacheService service = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
            File file = new File(service.getFilePath(song));
            // The cached file is named after the URL's last path segment inside the cache
            // directory.
            assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
            assertEquals("audio/mpeg", new String(java.nio.file.Files.readAllBytes(file.toPath())));

            assertEquals("SAVED", send("SAVE_CACHE", "FILENAME", "cacheA"));
            AudioCacheMap saved = AudioCacheService.getCacheMap("cacheA");
            assertEquals("LOADED", send("LOAD_CACHE", "FILENAME", "cacheA"));
            AudioCacheMap loaded = AudioCacheService.getCacheMap("cacheA");
            // Loading replaces the saved map with a new instance that still knows the song and its
            // path.
            assertNotSame(saved, loaded);
            assertTrue(loaded.isCached(song));
            assertEquals(file.getPath(), loaded.getFilePath(song));

            // A second download of a cached URL is answered at once with ALREADY_IN_CACHE, and the
            // service has left the foreground.
            assertEquals("STATUS_CHANGE:READY ALREADY_IN_CACHE", send("DOWNLOAD", "FROM_URI", song));
            assertTrue(shadowOf(service).isForegroundStopped());

            assertEquals("STATUS_CHANGE:READY DELETED", send("DELETE", "FROM_URI", song));
            assertFalse(file.exists());

            String page = base + "/page.mp3";
            result = send("DOWNLOAD", "FROM_URI", page);
            // An HTML answer ends in an error, and with the song deleted above, nothing is left in
            // the cache directory.
            assertTrue(result, result.endsWith("STATUS_CHANGE:ERROR ERROR"));
            assertFalse(new File(service.getCacheDirectory()).list().length > 0);
            services.get(AudioCacheService.class.getName()).destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheMapEvictsTheLeastRecentlyUsedFileAndNamesFilesApart() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of 2, with a listener that records each deletion as "key fileName success".
        AudioCacheMap map = new AudioCacheMap(2, (key, fileName, success) -> deleted.add(key + " " + fileName + " " + success));
        new File(map.getDirectory()).mkdirs();
        // Both URLs end in song.mp3; the second is named "1_song.mp3" so the two files do not
        // collide.
        for (String key : new String[] {"http://a/x/song.mp3", "http://b/y/song.mp3?v=1"}) {
            map.setFileName(key, map.generateFileName(key));
            map.setDownloaded(key, true);
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        assertEquals("1_song.mp3", map.getFileName("http://b/y/song.mp3?v=1"));
        // Reading the first key makes the second the least recently used, so the third key's entry
        // evicts it, deleting its file and reporting success.
        map.getItem("http://a/x/song.mp3");
        map.setStatus("http://c/other.mp3", CacheItem.CacheState.QUEUED);
        assertEquals(List.of("http://b/y/song.mp3?v=1 1_song.mp3 true"), deleted);
        assertFalse(new File(map.getDirectory(), "1_song.mp3").exists());
        assertTrue(map.isCached("http://a/x/song.mp3"));
    }
}
