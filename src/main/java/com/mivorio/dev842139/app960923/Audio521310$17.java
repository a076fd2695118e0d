/*
 * Receives the result of a track info request for one item. It removes dialog 3, copies the item's
 * title and description, and takes artist, album and year from trackInfo, or blanks them when it
 * is null. It then clears the Shoutcast text, refreshes the info text and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

// Referenced classes of package com.mivorio.dev842139.app960923:
//            Audio521310, AudioItem

final class Audio521310$17
    implements TrackInfoCallback
{
    final Audio521310 audio;
    final AudioItem item;

    Audio521310$17(Audio521310 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with only the title and description filled.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
