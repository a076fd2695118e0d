/*
 * Passes the results of an AudioDetailsTask for one AudioItem back to its Audio521278 activity.
 * Shoutcast info goes to access$3300 along with the item, and for error codes -3 and -1 the error
 * text is kept in lastBadHtml.
 */
package com.mivorio.dev842139.app960923;

final class Audio521278$16
	implements AudioDetailsTask.AudioDetailsListener
{

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		Audio521278.access$3300(activity, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}

	Audio521278$16(Audio521278 audio521278, AudioItem audioitem)
	{
		activity = audio521278;
		item = audioitem;
	}

	final Audio521278 activity;
	final AudioItem item;
}
