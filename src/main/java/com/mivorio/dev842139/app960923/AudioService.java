package com.mivorio.dev842139.app960923;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service's first form: only its playback states and the playlist manager's hooks.
 * The playback service itself (issue 6) replaces it.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Called on the playlist manager's worker thread when a saved playlist was read back fresh.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called on the playlist manager's worker thread when the playlist with this one's id was
     * expanded into a new one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
