package com.mivorio.dev842139.app960923;

/**
 * How a track is reached: a file bundled in the app's assets, a file on the device, a remote file
 * played while it downloads, or a live stream with no end.
 */
public enum StreamType {
    ASSET, FILE, STREAM, LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
