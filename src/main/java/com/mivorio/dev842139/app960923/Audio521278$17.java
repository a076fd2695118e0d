/*
 * Fills the activity's track-info fields for one AudioItem and shows dialog 2 after removing
 * dialog 3. The title and description come from the item, artist, album and year come from the
 * result or become empty when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev842139.app960923;

final class Audio521278$17
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio521278.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio521278.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio521278.access$5500(activity);
		activity.showDialog(2);
	}

	Audio521278$17(Audio521278 audio521278, AudioItem audioitem)
	{
		activity = audio521278;
		item = audioitem;
	}

	final Audio521278 activity;
	final AudioItem item;
}
