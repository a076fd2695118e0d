/*
 * Fills the track-info fields of Audio521299 when info for one AudioItem arrives: closes dialog 3,
 * stops the track-info service, takes title and description from the item and artist, album and
 * year from the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521299$TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio521299 audio;

    Audio521299$TrackInfoLoadedCallback(Audio521299 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTrackInfoService();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setLabelResources();
        audio.showingTrackInfo = true;

        audio.removeTrackInfoDialog();
        audio.showDialog(2);
    }
}
