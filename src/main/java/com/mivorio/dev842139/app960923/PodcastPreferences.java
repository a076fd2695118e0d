package com.mivorio.dev842139.app960923;

import android.content.Context;

/**
 * The user's choices about how remote tracks are played.
 */
public class PodcastPreferences {
    /**
     * How the player reaches remote tracks. No setting offers downloading before playing, so
     * they are always streamed.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
