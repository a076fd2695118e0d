/*
 * Runnable that shows the same track-info dialog id 2 as Audio521284$17, filled only from the
 * item's title and description, with artist, album, genre and comment always blank.
 */
package com.mivorio.dev842139.app960923;

final class Audio521284$18 implements Runnable {

	final Audio521284 this$0;
	final AudioItem item;

	Audio521284$18(Audio521284 paramAudio521282, AudioItem paramAudioItem) {
		this.this$0 = paramAudio521282;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio521284.access$5300(this.this$0);

		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
	
		this.this$0.infoDescription = this.item.description;
		Audio521284.access$5100(this.this$0);
		this.this$0.showTrackInfo = true;
		Audio521284.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
