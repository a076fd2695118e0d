package com.mivorio.dev842139.app960923;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen's playlist, the one being played and the order they are played in. The
 * activity, the playback service and the playlist manager share one instance.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * The track type of an entry that is an M3U list of tracks.
     */
    private static final String M3U = "m3u";

    /**
     * The owner screen's class name: the playlist's identity.
     */
    public String id;
    /**
     * The asset folder its bundled tracks sit in, which is also its name.
     */
    public String folder;
    public String description;
    public String album;
    public String artist;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Indexes of the items in the order they are played: as listed, or shuffled.
     */
    private final int[] order;
    /**
     * Whether a shuffled order has been drawn; a playlist set to shuffle draws one when first stepped.
     */
    private boolean orderDrawn;
    private int currentIndex = -1;
    /**
     * When the tracks were gathered; kept in the file, so re-saving does not make it younger.
     */
    private long created;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Tells whether the resource arrays hold an entry that needs expanding by the playlist manager
     * before it can be played: an M3U list on the network (type m3u), whose tracks are read from
     * it. Every other track type (asset, file, stream, live) is played as written.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (M3U.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to check: a playlist is consistent from the time it is built.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean matches(Object o) {
        return this == o;
    }

    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getLocation(i), other.getLocation(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        return getItem(index).location;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).location, location)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order. The list as shown keeps its order.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        orderDrawn = true;
    }

    /**
     * Steps to the next track in play order (shuffled when the shuffle mode says so). Past the
     * last one it wraps to the first only when repeating all tracks. Repeating one track is the
     * player's business at a track's end; a step asked for always moves on.
     */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /**
     * Steps back in play order; before the first track it wraps to the last only when repeating
     * all tracks.
     */
    public void moveToPrevious() {
        step(-1);
    }

    private void step(int by) {
        int count = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && !orderDrawn) {
            shuffle();
        }
        int position = -1;
        for (int i = 0; i < count; i++) {
            if ((shuffled ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        position += by;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS || count == 0) {
                return;
            }
            position = position < 0 ? count - 1 : 0;
        }
        currentIndex = shuffled ? order[position] : position;
    }

    /**
     * Gathers a playlist's tracks and settings; build() makes the playlist.
     */
    public static class PlaylistBuilder {
        /**
         * The asset folder, which becomes the playlist's folder.
         */
        public String name;
        /**
         * Becomes the playlist's id.
         */
        public String playlistId;
        /**
         * Where the tracks come from. Only the app's resource arrays exist, so the playlist
         * keeps no record of it.
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String album;
        public String artist;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        /**
         * Adds a track for each entry of the four parallel string arrays.
         */
        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds a track for each entry, until cancelled. A type is a StreamType's name in any case:
         * asset, file, stream or live; or m3u, whose entry adds the tracks its list names.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (M3U.equalsIgnoreCase(types[i].trim())) {
                    addListed(files[i], descriptions[i]);
                    continue;
                }
                StreamType type = StreamType.valueOf(types[i].trim().toUpperCase(Locale.ROOT));
                items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
            }
            running = false;
            return this;
        }

        /**
         * Adds a remote track for each address the M3U list at the URL names, titled by its
         * #EXTINF line or else by the address. A list that cannot be read adds none.
         */
        private void addListed(String url, String description) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
                String title = null;
                String line;
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(title != null ? title : line, line, description, StreamType.STREAM));
                        title = null;
                    }
                }
            } catch (IOException e) {
                Log.w("Playlist", "Cannot read the list " + url, e);
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.folder = name;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.created = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file among the app's private files.
     */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        /**
         * Set from another thread to stop a load; a save always runs to its end.
         */
        public volatile CancelReason cancelReason;
        /**
         * When the loaded playlist's tracks were gathered, in epoch milliseconds.
         */
        public long lastModified;

        private final Playlist playlist;
        private Playlist loaded;
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /**
         * True when the last load gave no playlist.
         */
        public boolean hasError() {
            return loaded == null;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        public Playlist getPlaylist(Context context) {
            return loaded;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            reading = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                    builder.description = json.optString("description", null);
                    builder.album = json.optString("album", null);
                    builder.artist = json.optString("artist", null);
                    builder.imageUrl = json.optString("imageUrl", null);
                    JSONArray tracks = json.getJSONArray("items");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        AudioItem item = new AudioItem(track.optString("title", null), track.optString("location", null),
                                track.optString("description", null), StreamType.valueOf(track.getString("type")));
                        item.artist = track.optString("artist", null);
                        item.album = track.optString("album", null);
                        item.year = track.optString("year", null);
                        builder.items.add(item);
                    }
                    Playlist result = builder.build();
                    result.created = lastModified = json.getLong("created");
                    loaded = result;
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                reading = false;
            }
        }

        /**
         * Writes to a temporary file first and then renames it, so a load never sees half a file.
         */
        public void save(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.folder);
                json.put("description", playlist.description);
                json.put("album", playlist.album);
                json.put("artist", playlist.artist);
                json.put("imageUrl", playlist.imageUrl);
                json.put("created", playlist.created);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("location", item.location);
                    track.put("description", item.description);
                    track.put("type", item.streamType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                File file = context.getFileStreamPath(filename);
                File temporary = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                if (!temporary.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }
    }
}
