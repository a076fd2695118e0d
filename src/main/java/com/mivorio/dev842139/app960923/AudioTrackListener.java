package com.mivorio.dev842139.app960923;

/**
 * Hears the result of a track's tag lookup: the tag (null when the track has none), or a text
 * telling why it could not be read.
 */
public interface AudioTrackListener {
    void getData(ID3TagInfo data);

    void showMessageBox(String message);
}
