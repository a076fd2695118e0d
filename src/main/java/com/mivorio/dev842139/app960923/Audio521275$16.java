/*
 * Passes audio-detail callbacks for one captured AudioItem to Audio521275. Stream info goes to
 * Audio521275.onTrackInfoLoaded together with the item. A details status string is stored only for
 * arg values -3 and -1.
 */
package com.mivorio.dev842139.app960923;

final class Audio521275$16
        implements AudioPlayer.AudioDetailsListener {

    final Audio521275 audio;
    final AudioItem item;

    Audio521275$16(Audio521275 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo)
    {
        Audio521275.onTrackInfoLoaded(audio, item, shoutcastInfo);
    }

    @Override
    public final void onDetailsStatus(final String status, int arg)
    {
        // Any other arg leaves audio.detailsStatus unchanged.
        if(arg == -3 || arg == -1)
            audio.detailsStatus = status;
    }
}
