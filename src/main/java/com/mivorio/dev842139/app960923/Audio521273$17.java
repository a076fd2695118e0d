/*
 * Receives track info for one AudioItem on behalf of Audio521273. It closes dialog 3, fills the
 * track info fields and refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio521273 outer;
	final AudioItem item;

	TrackInfoLoadCallback(Audio521273 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// dismiss the track info progress dialog
		outer.removeDialog(3);

		// prepare album info dialog
		outer.resetTrackInfoFields();
		// Title and description always come from the playlist item, whatever the lookup returned.
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// A null result leaves artist, album and year blank, so the dialog still opens with
			// the item's own text.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// display album info popup
		outer.showDialog(2);
	}
}
