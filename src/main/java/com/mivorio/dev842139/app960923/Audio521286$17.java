package com.mivorio.dev842139.app960923;

/**
 * Callback that fills the activity's track fields from a TrackInfo, then swaps dialog 3 for dialog
 * 2. A null TrackInfo leaves the artist, album and genre empty.
 */
final class Audio521286$17 implements TrackInfoCallback {
    final Audio521286 activity;
    final AudioItem item;

    Audio521286$17(Audio521286 audio521286, AudioItem audioItem) {
        this.activity = audio521286;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev842139.app960923.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio521286.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is always cleared and the location always comes from the item, whatever the
        // TrackInfo holds.
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audio521286.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        Audio521286.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
