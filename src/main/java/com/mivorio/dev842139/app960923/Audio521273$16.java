/*
 * Forwards the outcome of a Shoutcast info request for one AudioItem to Audio521273: loaded info
 * goes to onTrackInfoLoaded, and error text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev842139.app960923;

final class TrackDetailsListener implements ShoutcastInfoRequest.AudioDetailsListener
{
	final Audio521273 outer;
	final AudioItem item;

	TrackDetailsListener(Audio521273 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo info)
	{
		outer.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String error, int iconType)
	{
		// keep the error text only for these two error codes
		if (iconType == -3 || iconType == -1)
		{
		outer.lastBadHtml = error;
}
	}
}
