package com.mivorio.dev842139.app960923;

// Referenced classes of package com.mivorio.dev842139.app960923:
//            Audio521310, AudioItem

final class Audio521310$18
    implements Runnable
{
    final Audio521310 audio;
    final AudioItem item;

    Audio521310$18(Audio521310 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same fields as the null-trackInfo path of the track info callback.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
