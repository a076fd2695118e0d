/*
 * Fills Audio521268's detail fields from a received TrackInfo for one AudioItem, then opens dialog
 * 2. Before that, it removes dialog 3 and stops the track-info request.
 */
package com.mivorio.dev842139.app960923;

final class TrackInfoHandler implements TrackInfoCallback {
	final Audio521268 audio;
	final AudioItem item;
	
	TrackInfoHandler(Audio521268 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.detailTitle = item.title;
		if (trackInfo != null) {
			audio.detailArtist = trackInfo.artist;
			audio.detailAlbum = trackInfo.album;
			audio.detailGenre = trackInfo.genre;
		} else {
			// A null TrackInfo still opens the dialog, just with artist, album and genre left
			// blank.
			audio.detailArtist = audio.detailAlbum = audio.detailGenre = "";
		}
		audio.detailComment = "";
		audio.detailDescription = item.description;
		audio.updateTrackDetails();
		audio.showingDetails = true;
		// Here the dialog is prepared after the detail fields are set. ShowEmptyTrackRunnable
		// prepares it before setting them.
		audio.prepareDetailsDialog();
		audio.showDialog(2);
	}
}
