/*
 * Passes Shoutcast details fetched for one captured AudioItem to Audio544325.showTrackInfo; on
 * error codes -3 or -1, it stores the error text in the outer lastBadHtml field.
 */
package com.mivorio.dev842139.app960923;

final class Audio544325$16 implements ShoutcastInfoFetcher.AudioDetailsListener
{

    final Audio544325 this$0;
    final AudioItem val$item;

    Audio544325$16(Audio544325 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio544325.showTrackInfo(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
