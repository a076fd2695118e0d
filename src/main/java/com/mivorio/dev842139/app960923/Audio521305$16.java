/*
 * Forwards loaded Shoutcast details for one track to its owner and, for error codes -1 and -3
 * only, records the failed url there.
 */
package com.mivorio.dev842139.app960923;

final class Audio521305$16 implements AudioDetailsLoader.AudioDetailsListener
{
	final Audio521305 owner;
	final AudioItem track;

	Audio521305$16(Audio521305 audio, AudioItem item)
	{
		owner = audio;
		track = item;
	}

	@Override
	public final void onDetailsLoaded(ShoutcastInfo info)
	{
		owner.showShoutcastInfo(track, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			owner.lastFailedUrl = url;
	}
}
