/*
 * Fills Audio521282's track info fields from the loaded info and from the item's title and
 * description, refreshes through its access methods, marks track info as shown, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521282$17 implements TrackInfoCallback {

	final Audio521282 audio;
	final AudioItem item;
	
    Audio521282$17(Audio521282 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio521282.access$5300(audio);

        audio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked, but the title and description are
        // still shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio521282.access$5100(audio);

        audio.showingTrackInfo = true;
        Audio521282.access$5500(audio);
        audio.showDialog(2);
    }
	
}
