/*
 * Fills the outer Audio521215's detail fields from the AudioItem alone, leaving artist, album,
 * genre and notes blank. It follows the same steps as the track-info callback does when that info
 * is null, then shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521215$18 implements Runnable {
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio521215.access$5300(this.this$0);
		this.this$0.detailTitle = this.item.title;
		this.this$0.detailArtist = "";
		this.this$0.detailAlbum = "";
		this.this$0.detailGenre = "";
		this.this$0.detailNotes = "";
		this.this$0.detailDescription = this.item.description;
		Audio521215.access$5100(this.this$0);
		this.this$0.detailsAvailable = true;
		Audio521215.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

	final Audio521215 this$0;
	final AudioItem item;
	Audio521215$18(Audio521215 paramAudio521215, AudioItem paramAudioItem) {
		this.this$0 = paramAudio521215;
		this.item = paramAudioItem;
	}
}
