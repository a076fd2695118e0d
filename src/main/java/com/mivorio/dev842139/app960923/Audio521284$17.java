/*
 * Callback that removes dialog id 3, copies the item's title and description plus the track's
 * artist, album and genre into Audio521284's info fields, sets showTrackInfo and shows dialog id
 * 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521284$17 implements TrackInfoCallback {

	final Audio521284 this$0;
	final AudioItem item;

	Audio521284$17(Audio521284 paramAudio521282, AudioItem paramAudioItem) {
		this.this$0 = paramAudio521282;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		Audio521284.access$5300(this.this$0);
		this.this$0.infoTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with artist, album and genre blank.
		if (paramTrackInfo != null) {
			this.this$0.infoArtist = paramTrackInfo.artist;
			this.this$0.infoAlbum = paramTrackInfo.album;
			this.this$0.infoGenre = paramTrackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";

		this.this$0.infoDescription = this.item.description;
		Audio521284.access$5100(this.this$0);
		this.this$0.showTrackInfo = true;
		Audio521284.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
