/*
 * Does the same steps as the track info callback for the same item, but with no track info:
 * artist, album, genre and subtitle are always cleared before the info is marked loaded and dialog
 * 2 is shown.
 */
package com.mivorio.dev842139.app960923;

final class Audio521270$18 implements Runnable {
    final Audio521270 audio;
    final AudioItem item;

    Audio521270$18(Audio521270 audio21, AudioItem audioItem) {
        audio = audio21;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio521270.access$5300(audio);
        audio.url = item.url;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.subtitle = "";
        audio.thumbnailUrl = item.thumbnailUrl;
        Audio521270.access$5100(audio);
        audio.infoLoaded = true;
        Audio521270.access$5500(audio);
        audio.showDialog(2);
    }
}
