/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2, in the same order as ShowTrackInfoRunnable.
 */
package com.mivorio.dev842139.app960923;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio521280 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio521280 owner,
    		  AudioItem item) {
        this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);

		Audio521280.access$5300(owner);
		
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from the previous
		// track are not left behind.
		if (trackInfo != null) {
		    owner.trackInfoArtist = trackInfo.artist;
		    owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio521280.access$5100(owner);
		owner.showingTrackInfo = true;
		
		Audio521280.access$5500(owner);

		owner.showDialog(2);
	}
}
