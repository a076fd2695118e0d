package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the index file of that name, in the app's
 * private files. Started as a foreground service; reports SAVED, CANCELLED (no such map) or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev842139.app960923.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on the channel AudioCacheService
     * creates before it starts them.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                map.writeTo(getFileStreamPath(fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.mivorio.dev842139.app960923.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
