/*
 * Runnable that fills the same info fields as the track-info callback for one item but with no
 * song data, dismissing dialog 3 first and showing dialog 2 last.
 */
package com.mivorio.dev842139.app960923;

final class Audio521290$18 implements Runnable {
	final Audio521290 outer;
	final AudioItem item;
	Audio521290$18(Audio521290 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		// Dismiss progress dialog
		outer.removeDialog(3);
		
		// Set info on modal dialog
		Audio521290.access$5300(outer);
		outer.infoItemTitle = item.title;
		
		// No song information
		outer.infoArtist = "";
		outer.infoTitle = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		
		outer.infoItemDescription = item.description;
		Audio521290.access$5100(outer);
		outer.trackInfoShown = true;
		Audio521290.access$5500(outer);
		outer.showDialog(2);
	}
}
