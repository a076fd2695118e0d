/*
 * Handles the result of a track-info lookup for one item. It closes dialog 3, clears the track
 * fields and refills them from the item and, if present, the TrackInfo. It then notifies
 * listeners, marks the info ready, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev842139.app960923;

final class Audio521275$17
        implements TrackInfoCallback {

    final Audio521275 audio;
    final AudioItem item;

    Audio521275$17(Audio521275 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio521275.clearTrackInfo(audio);
        audio.trackTitle = item.title;
        // A null result still opens the dialog, showing the item's title and description with
        // empty artist, album and genre.
        if(trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment is always empty, whichever branch ran.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio521275.notifyTrackInfoChanged(audio);
        audio.trackInfoReady = true;
        Audio521275.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
