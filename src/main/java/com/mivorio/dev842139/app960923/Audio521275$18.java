/*
 * Shows the track-info dialog using only the item's own title and description. It follows the same
 * steps as the null-TrackInfo path of Audio521275$17, with artist, album, genre and comment left
 * empty.
 */
package com.mivorio.dev842139.app960923;

final class Audio521275$18
        implements Runnable {

    final Audio521275 audio;
    final AudioItem item;

    Audio521275$18(Audio521275 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio521275.clearTrackInfo(audio);
        audio.trackTitle = item.title;
        // No lookup result exists on this path, so every field not taken from the item is set to
        // an empty string.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio521275.notifyTrackInfoChanged(audio);
        audio.trackInfoReady = true;
        Audio521275.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
