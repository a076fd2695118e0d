/*
 * Runnable that shows the details dialog for an AudioItem with only its title and description. It
 * leaves album, artist, year and comment empty and follows the same steps as the null-info path of
 * Audio521294$17.
 */
package com.mivorio.dev842139.app960923;

final class Audio521294$18 implements Runnable {
	final Audio521294 activity;
	final AudioItem item;

	Audio521294$18(Audio521294 output, AudioItem input) {
		this.activity = output;
		this.item = input;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio521294.access$5300(this.activity);
		
		activity.detailsTitle = this.item.title;
		activity.detailsAlbum = "";
		activity.detailsArtist = "";
		activity.detailsYear = "";
		activity.detailsComment = "";
		activity.detailsDescription = this.item.description;
		Audio521294.access$5100(this.activity);
		activity.detailsDialogShown = true;
		Audio521294.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
