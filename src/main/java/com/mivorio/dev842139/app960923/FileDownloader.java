package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing answers whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL action cancels
 * the downloads of FROM_URI requested up to its TIMESTAMP, queued or running. The file is
 * written beside TO_PATH and takes its place only when complete.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev842139.app960923.extra.";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app960923.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last cancel request of each URI. Cancels are taken in onStartCommand,
     * as the worker thread is busy with the download they cancel.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent i = new Intent("com.mivorio.dev842139.app960923.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        i.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File part = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
        Intent extras = new Intent();
        String result = "CANCELLED";
        if (!isCancelled(intent)) {
            broadcast(intent, "DOWNLOADING", extras);
            try {
                result = download(intent, part);
            } catch (IOException e) {
                result = "ERROR";
                extras.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        part.delete();
        broadcast(intent, result, extras);
    }

    /**
     * Gives DOWNLOADED once the file is in place, or CANCELLED when a cancel came in between;
     * throws on a failed or refused answer.
     */
    private String download(Intent intent, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(intent)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progress);
                    }
                }
            }
            if (!part.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH")))) {
                throw new IOException("Unable to write " + intent.getStringExtra(EXTRA + "TO_PATH"));
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }
}
