/*
 * Fills the outer Audio544325 track fields once track info arrives. It takes the title and
 * description from the captured item, closes dialog 3, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio544325$17 implements TrackInfoCallback
{

    final Audio544325 this$0;
    final AudioItem val$item;

    Audio544325$17(Audio544325 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio544325.resetTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year blanked.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio544325.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio544325.hideProgressDialog(this$0);
        this$0.showDialog(2);
    }
}
