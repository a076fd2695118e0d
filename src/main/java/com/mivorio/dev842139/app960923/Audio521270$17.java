/*
 * Track info callback for one AudioItem. It removes dialog 3, copies the item's URL and thumbnail,
 * sets artist, album and genre from the TrackInfo, or to empty strings when it is null, clears
 * subtitle, marks the info as loaded and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521270$17 implements TrackInfoCallback {
    final Audio521270 audio;
    final AudioItem item;

    Audio521270$17(Audio521270 audio21, AudioItem audioItem) {
        audio = audio21;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio521270.access$5300(audio);
        audio.url = item.url;
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.subtitle = "";
        audio.thumbnailUrl = item.thumbnailUrl;
        Audio521270.access$5100(audio);
        audio.infoLoaded = true;
        Audio521270.access$5500(audio);
        audio.showDialog(2);
    }
}
