/*
 * Shows the track dialog for the captured item without fetched details. It resets the fields,
 * keeps only the item's title and description, closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio544325$18
    implements Runnable
{

    final Audio544325 this$0;
    final AudioItem val$item;

    Audio544325$18(Audio544325 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio544325.resetTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio544325.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio544325.hideProgressDialog(this$0);
        this$0.showDialog(2);
    }
}
