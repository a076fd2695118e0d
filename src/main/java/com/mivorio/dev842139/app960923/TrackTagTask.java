package com.mivorio.dev842139.app960923;

/**
 * A lookup of a track's ID3 tag: it reports the tag, or null for none, to the listener, and a
 * failure as a readable message.
 */
public abstract class TrackTagTask<P> extends TrackInfoTask<P> {
    private final AudioTrackListener listener;

    TrackTagTask(AudioTrackListener listener) {
        this.listener = listener;
    }

    @Override
    void found(Object info) {
        listener.getData((ID3TagInfo) info);
    }

    @Override
    void failed(String message) {
        listener.showMessageBox("Could not read the track's tags: " + message);
    }
}
