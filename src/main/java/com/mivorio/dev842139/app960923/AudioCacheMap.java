package com.mivorio.dev842139.app960923;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table: for each remote URI, its CacheItem and the name of its file in the cache
 * directory. Past maxSize entries the least recently used one is dropped and its file deleted.
 * Every access locks the map, so the saver can write it while the service changes it.
 */
public class AudioCacheMap {
    /**
     * Called after the map has deleted a cached file itself, on eviction.
     */
    public interface DeleteListener {
        void onDelete(String key, String fileName, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean evict = size() > maxSize;
                if (evict) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
                return evict;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            File file = new File(item.filePath);
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(key, item.fileName, success);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void name(CacheItem item, String fileName) {
        item.fileName = fileName;
        item.filePath = new File(getDirectory(), fileName).getAbsolutePath();
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * The folder of the cached files, in the app's private storage; shared by every cache.
     */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        notifyStatus(key, state);
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The absolute path of the key's file, or "" while it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        name(item(key), fileName);
    }

    /**
     * The URI's last path segment with every character but letters, digits, '.', '_' and '-'
     * made '_'; a number is put in front while another key holds that name. For example,
     * "http://host/a/My Song.mp3?x=1" gives "My_Song.mp3".
     */
    public synchronized String generateFileName(String uri) {
        String base = uri.replaceAll("[?#].*$", "");
        base = base.substring(base.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() > 100) {
            base = base.substring(base.length() - 100);
        }
        if (base.length() == 0 || base.startsWith(".")) {
            base = "audio" + base;
        }
        String fileName = base;
        for (int n = 1; isNameTaken(uri, fileName); n++) {
            fileName = n + "_" + base;
        }
        return fileName;
    }

    private boolean isNameTaken(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in every entry of the other map; its entries replace this map's for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * The index file: one line per entry, least recently used first, with the tab-separated
     * key, file name, downloaded flag and state.
     */
    synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.state.name() + "\n");
            }
        }
    }

    /**
     * Adds the entries of an index file written by writeTo.
     */
    synchronized void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Bad cache index line: " + line);
                }
                CacheItem item = item(fields[0]);
                if (fields[1].length() > 0) {
                    name(item, fields[1]);
                }
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
            }
        }
    }
}
