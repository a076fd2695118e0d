/*
 * Opens the track-info dialog for one track with only its title and description, blanking artist,
 * album, year and Shoutcast fields, as the null-result path in Audio521305$17 does.
 */
package com.mivorio.dev842139.app960923;

final class Audio521305$18 implements Runnable
{
	final Audio521305 owner;
	final AudioItem track;

	Audio521305$18(Audio521305 audio, AudioItem item)
	{
		owner = audio;
		track = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.notifyDataSetChanged();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateUiForTrackInfo();
		owner.showingTrackInfo = true;
		owner.initializeTrackInfoDialog();
		owner.showDialog(2);
	}
}
