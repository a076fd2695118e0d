/*
 * Fills the track-info fields of Audio521288 when a track lookup finishes, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the result.
 */
package com.mivorio.dev842139.app960923;

final class Audio521288$17 implements TrackInfoCallback {
  final Audio521288 audio;
  final AudioItem val$item;

  Audio521288$17(Audio521288 audio2, AudioItem audioItem) {
    this.audio = audio2;
    this.val$item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.audio.removeDialog(3);
    Audio521288.access$5300(this.audio);
    this.audio.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (result != null) {
      this.audio.trackInfoArtist = result.artist;
      this.audio.trackInfoAlbum = result.album;
      this.audio.trackInfoYear = result.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.val$item.description;
    Audio521288.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio521288.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
