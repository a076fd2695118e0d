package com.mivorio.dev842139.app960923;

/**
 * Hears the result of a live stream's status lookup, or a text telling why it failed.
 */
public interface ShoutcastInfoListener {
    void getData(ShoutcastInfo data);

    void showMessageBox(String message);
}
