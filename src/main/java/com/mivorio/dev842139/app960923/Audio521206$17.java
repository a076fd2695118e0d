/*
 * Handles the track-info result for one AudioItem. It closes dialog 3 and resets the screen's
 * track state. Artist, album and genre come from the result, or become blank when it is null. The
 * URL and image come from the item. It then marks the info loaded, refreshes playback and shows
 * dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521206$17 implements TrackInfoCallback {
    final Audio521206 audio;
    final AudioItem item;

    Audio521206$17(Audio521206 audio521206, AudioItem audioItem) {
        this.audio = audio521206;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio521206.clearTrackState(this.audio);
        // These assignments come after clearTrackState, so they are the values updateTrackFields
        // reads.
        this.audio.trackUrl = this.item.url;
        if (trackInfo != null) {
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
            this.audio.genre = trackInfo.genre;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.genre = "";
        }
        this.audio.comment = "";
        this.audio.imageUrl = this.item.imageUrl;
        Audio521206.updateTrackFields(this.audio);
        // Set before refreshPlaybackState so that call runs with the info marked loaded.
        this.audio.trackInfoLoaded = true;
        Audio521206.refreshPlaybackState(this.audio);
        this.audio.showDialog(2);
    }
}
