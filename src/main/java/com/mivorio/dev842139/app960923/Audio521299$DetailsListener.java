/*
 * Passes the result of a details load for one AudioItem to its Audio521299: success shows the
 * description, and an error keeps the bad HTML only for codes -3 and -1.
 */
package com.mivorio.dev842139.app960923;

final class Audio521299$DetailsListener implements AudioDetailsLoader.AudioDetailsListener {
    final AudioItem item;
    final Audio521299 audio;

    Audio521299$DetailsListener(Audio521299 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onDetailsError(String lastBadHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = lastBadHtml;
    }

    @Override
    public final void onDetailsLoaded(ShoutcastInfo shoutcastInfo) {
        audio.showDescription(item, shoutcastInfo);
    }
}
