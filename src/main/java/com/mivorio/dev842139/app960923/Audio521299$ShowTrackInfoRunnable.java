/*
 * Shows basic info for one AudioItem: closes dialog 3, stops the track-info service, takes title
 * and description from the item, blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521299$ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio521299 audio;

    Audio521299$ShowTrackInfoRunnable(Audio521299 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoService();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setLabelResources();
        audio.showingTrackInfo = true;
        audio.removeTrackInfoDialog();

        audio.showDialog(2);
    }
}
