/*
 * Runnable that follows the same sequence as the track-info callback but with no track info.
 * Artist, album, genre and comment are always blank. The item supplies only the URL and image.
 */
package com.mivorio.dev842139.app960923;

final class Audio521206$18 implements Runnable {
    final Audio521206 audio;
    final AudioItem item;

    Audio521206$18(Audio521206 audio521206, AudioItem audioItem) {
        this.audio = audio521206;
        this.item = audioItem;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Audio521206.clearTrackState(this.audio);
        this.audio.trackUrl = this.item.url;
        // Blank strings rather than null, matching the null-result case of the callback.
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.genre = "";
        this.audio.comment = "";
        this.audio.imageUrl = this.item.imageUrl;
        Audio521206.updateTrackFields(this.audio);
        this.audio.trackInfoLoaded = true;
        Audio521206.refreshPlaybackState(this.audio);
        this.audio.showDialog(2);
    }
}
