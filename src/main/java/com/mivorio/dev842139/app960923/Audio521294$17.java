/*
 * Fills the activity's details fields from an AudioItem and its looked-up TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521294$17 implements TrackInfoCallback {
	final Audio521294 activity;
	final AudioItem item;

	Audio521294$17(Audio521294 output, AudioItem input) {
		this.activity = output;
		this.item = input;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio521294.access$5300(this.activity);
		
		activity.detailsTitle = this.item.title;
		// A null TrackInfo blanks album, artist and year rather than failing, which matches the
		// values Audio521294$18 sets.
		if (info != null) {
			activity.detailsAlbum = info.album;
			activity.detailsArtist = info.artist;
			activity.detailsYear = info.year;
		} else {
			activity.detailsAlbum = "";
			activity.detailsArtist = "";
			activity.detailsYear = "";
		}
		// The comment is always cleared, because TrackInfo supplies none here.
		activity.detailsComment = "";
		activity.detailsDescription = this.item.description;
		Audio521294.access$5100(this.activity);
		activity.detailsDialogShown = true;
		
		 Audio521294.access$5500(this.activity);
		 this.activity.showDialog(2);
	}
}
