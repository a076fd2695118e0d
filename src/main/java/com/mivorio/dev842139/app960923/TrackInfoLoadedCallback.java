/*
 * Handles a track-info lookup result by closing dialog 3 and the loading dialog, storing the
 * item's title and description plus artist, album and year from the result, and then refreshing
 * the views and preparing and showing dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio521276 a, AudioItem i) { outer = a; item = i; }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio521276.dismissLoadingDialog(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, as TrackInfoFallbackRunnable does;
        // the Shoutcast field is blank either way.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before the views refresh and the dialog is prepared, so both show the
        // new values.
        Audio521276.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio521276.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final Audio521276 outer;
    final AudioItem item;
}
