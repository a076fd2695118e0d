/*
 * Holds one status reading of a live stream: listener counts, an online value, the bitrate and the
 * stream's title.
 */
package com.mivorio.dev842139.app960923;

/**
 * A live stream's status as its server's status page tells it. none() is the shared empty one.
 */
public class ShoutcastInfo {
    /**
     * The single instance that none() returns on every call, with every count zero and an empty
     * title.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Unlike the package-visible counts, the title is read through getStreamTitle.
     */
    private final String streamTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
