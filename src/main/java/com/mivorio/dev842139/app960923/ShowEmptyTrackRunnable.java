/*
 * Opens the details dialog for an AudioItem using only its title and description, with artist,
 * album, genre and comment left blank. Before that, it removes dialog 3 and stops any track-info
 * request.
 */
package com.mivorio.dev842139.app960923;

final class ShowEmptyTrackRunnable implements Runnable {
	final Audio521268 audio;
	final AudioItem item;
	
	ShowEmptyTrackRunnable(Audio521268 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.prepareDetailsDialog();
		audio.detailTitle = item.title;
		audio.detailArtist = audio.detailAlbum = audio.detailGenre = audio.detailComment = "";
		audio.detailDescription = item.description;
		audio.updateTrackDetails();
		audio.showingDetails = true;
		audio.showDialog(2);
	}
	
}
