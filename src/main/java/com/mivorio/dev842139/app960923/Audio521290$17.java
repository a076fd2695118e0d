/*
 * Handles a track-info result for one item: it dismisses dialog 3, fills the outer object's info
 * fields from the item and the track info, marks track info as shown, and opens dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521290$17 implements TrackInfoCallback {
	final Audio521290 outer;
	final AudioItem item;
	Audio521290$17(Audio521290 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss progress dialog
		outer.removeDialog(3);
		
		// Set info on modal dialog
		Audio521290.access$5300(outer);
		outer.infoItemTitle = item.title;
		// A null result leaves artist, title and album blank instead of keeping earlier values.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoTitle = trackInfo.title;
			outer.infoAlbum = trackInfo.album;
		} else {
			outer.infoArtist = "";
			outer.infoTitle = "";
			outer.infoAlbum = "";
		}
		// The comment field is cleared in both cases.
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		Audio521290.access$5100(outer);
		outer.trackInfoShown = true;

		Audio521290.access$5500(outer);
		
		// Show modal
		outer.showDialog(2);
	}
}
