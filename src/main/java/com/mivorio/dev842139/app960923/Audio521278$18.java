/*
 * Shows the activity's track-info dialog for one AudioItem with no looked-up details. It uses the
 * item's title and description and leaves artist, album, year and Shoutcast empty, the same as the
 * TrackInfo callback does with a null result.
 */
package com.mivorio.dev842139.app960923;

final class Audio521278$18
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio521278.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio521278.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio521278.access$5500(activity);
		activity.showDialog(2);
	}

	Audio521278$18(Audio521278 audio521278, AudioItem audioitem)
	{
		activity = audio521278;
		item = audioitem;
	}

	final Audio521278 activity;
	final AudioItem item;
}
