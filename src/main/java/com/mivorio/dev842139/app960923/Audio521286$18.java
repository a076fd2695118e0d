package com.mivorio.dev842139.app960923;

/**
 * Runnable that fills the activity's track fields from the item alone, with artist, album, genre
 * and comment empty, then swaps dialog 3 for dialog 2. The steps are the same as the
 * null-TrackInfo path of Audio521286$17.
 */
final class Audio521286$18 implements Runnable {
    final Audio521286 activity;
    final AudioItem item;

    Audio521286$18(Audio521286 audio521286, AudioItem audioItem) {
        this.activity = audio521286;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio521286.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audio521286.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        Audio521286.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
