/*
 * Listener for a ShoutcastInfoTask, bound to one Audio521270 and AudioItem. It passes the info and
 * the item to access$3300, and on failure codes -3 or -1 it stores the failing URL in errorUrl.
 */
package com.mivorio.dev842139.app960923;

final class Audio521270$16 implements ShoutcastInfoTask.AudioDetailsListener {
    final Audio521270 audio;
    final AudioItem item;

    Audio521270$16(Audio521270 audio21, AudioItem audioItem) {
        audio = audio21;
        item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio521270.access$3300(audio, item, info);
    }

    @Override
    public final void onFailure(String url, int w) {
        if (w == -3 || w == -1) {
            audio.errorUrl = url;
        }
    }
}
