/*
 * Fills the owner's track-info fields from the AudioItem alone, with empty artist, album, year and
 * shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio521280 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio521280 owner,
    		  AudioItem item) {
        this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio521280.access$5300(owner);
		owner.trackInfoTitle = item.title;;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";			
		owner.trackInfoDescription = item.description;
		Audio521280.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio521280.access$5500(owner);
				
		owner.showDialog(2);
	}
}
