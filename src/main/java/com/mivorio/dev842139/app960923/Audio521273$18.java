package com.mivorio.dev842139.app960923;

/**
 * Opens the dialog using only the item's title and description. Artist, album, year and Shoutcast
 * text stay blank.
 */
final class FallbackTrackInfoRunnable implements Runnable
{
	final Audio521273 outer;
	final AudioItem item;

	FallbackTrackInfoRunnable(Audio521273 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// dismiss the track info progress dialog
		outer.removeDialog(3);

		// fall back on track info stored in playlist
		outer.resetTrackInfoFields();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";	
		outer.trackInfoShoutcast = "";				
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();

		// display the track info dialog
		outer.showDialog(2);
	}
}
