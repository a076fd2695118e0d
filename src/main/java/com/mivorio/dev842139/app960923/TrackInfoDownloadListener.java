/*
 * Forwards track-info download results to the outer object: loaded Shoutcast info goes to
 * showTrackInfo with the item, error codes -3 and -1 store the message in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev842139.app960923;

final class TrackInfoDownloadListener implements AudioListener.AudioDetailsListener {
    TrackInfoDownloadListener(Audio521276 a, AudioItem i) { outer = a; item = i; }
    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item,shoutcastInfo);
    }
    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)  {
            outer.lastBadHtml = s;
        }
    }

    final Audio521276 outer;
    final AudioItem item;
}
