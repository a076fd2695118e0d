/*
 * Shows track info built from the item alone: closes dialog 3 and the loading dialog, takes title
 * and description from the item with artist, album, year and Shoutcast blank, refreshes the views,
 * then prepares and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio521276 a, AudioItem i) { outer = a; item = i; }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio521276.dismissLoadingDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio521276.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio521276.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final Audio521276 outer;
    final AudioItem item;
}
