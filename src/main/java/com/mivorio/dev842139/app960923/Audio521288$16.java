/*
 * Passes Shoutcast details for one audio item back to the Audio521288 instance and, for error
 * codes -3 and -1 only, keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev842139.app960923;

final class Audio521288$16 implements ShoutcastInfoRequest.AudioDetailsListener {
  final Audio521288 audio;
  final AudioItem item;

  Audio521288$16(Audio521288 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo result) {
    Audio521288.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Other error codes leave lastBadHtml unchanged.
    if (errorCode == -3 || errorCode == -1) {
      this.audio.lastBadHtml = html;
    }
  }
}
