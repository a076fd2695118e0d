/*
 * Fills the owner's track-info fields from a lookup result for one track, using blank strings when
 * the result is null, then opens the track-info dialog.
 */
package com.mivorio.dev842139.app960923;

final class Audio521305$17 implements TrackInfoCallback
{
	final Audio521305 owner;
	final AudioItem track;

	Audio521305$17(Audio521305 audio, AudioItem item)
	{
		owner = audio;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.notifyDataSetChanged();
		owner.trackInfoTitle = track.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// The fields are set before updateUiForTrackInfo and initializeTrackInfoDialog so both
		// read the new values before showDialog runs.
		owner.updateUiForTrackInfo();
		owner.showingTrackInfo = true;
		owner.initializeTrackInfoDialog();
		owner.showDialog(2);
	}
}
