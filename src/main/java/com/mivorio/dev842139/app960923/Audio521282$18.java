/*
 * Shows track info when no details could be fetched, using only the item's title and description
 * with every other field blank, following the same dialog and refresh steps as the
 * TrackInfoCallback given null info.
 */
package com.mivorio.dev842139.app960923;

final class Audio521282$18 implements Runnable {

	final Audio521282 audio;
	final AudioItem item;
	
    Audio521282$18(Audio521282 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
    public final void run() {
        audio.removeDialog(3);
        Audio521282.access$5300(audio);

        //Fill in known details for display
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio521282.access$5100(audio);

        audio.showingTrackInfo = true;
        Audio521282.access$5500(audio);
        audio.showDialog(2);
    }
	
}
