/*
 * Opens the track-info display without any lookup result: only the item's title and description
 * are filled in, and artist, album, year and Shoutcast are cleared.
 */
package com.mivorio.dev842139.app960923;

final class Audio521288$18 implements Runnable {
  final Audio521288 audio;
  final AudioItem val$item;

  Audio521288$18(Audio521288 audio2, AudioItem audioItem) {
    this.audio = audio2;
    this.val$item = audioItem;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio521288.access$5300(this.audio);
    this.audio.trackInfoTitle = this.val$item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.val$item.description;
    Audio521288.access$5100(this.audio);
    // These steps run in the same order as in Audio521288$17, so both paths leave the activity in
    // the same state before dialog 2 is shown.
    this.audio.showingTrackInfo = true;
    Audio521288.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
