/*
 * Receives track info for one AudioItem and fills the outer Audio521215's detail fields, blanking
 * artist, album and genre when the info is null. It removes dialog 3 first and shows dialog 2
 * last.
 */
package com.mivorio.dev842139.app960923;

final class Audio521215$17 implements TrackInfoCallback {
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	this.this$0.removeDialog(3);
	Audio521215.access$5300(this.this$0);
	this.this$0.detailTitle = this.item.title;
	if (trackInfo != null) {
		this.this$0.detailArtist = trackInfo.artist;
		this.this$0.detailAlbum = trackInfo.album;
		this.this$0.detailGenre = trackInfo.genre;
	}
	else {
		this.this$0.detailArtist = "";
		this.this$0.detailAlbum = "";
		this.this$0.detailGenre = "";
	}
	
	// Notes are always cleared and the description always comes from the item, never from the
	// track info.
	this.this$0.detailNotes = "";
	this.this$0.detailDescription = this.item.description;
	Audio521215.access$5100(this.this$0);
	this.this$0.detailsAvailable = true;
	Audio521215.access$5500(this.this$0);
	this.this$0.showDialog(2);
}

	final Audio521215 this$0;
	final AudioItem item;
	Audio521215$17(Audio521215 paramAudio521215, AudioItem paramAudioItem) {
		this.this$0 = paramAudio521215;
		this.item = paramAudioItem;
	}
}
