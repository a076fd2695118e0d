package com.mivorio.dev842139.app960923;

// Referenced classes of package com.mivorio.dev842139.app960923:
//            Audio521310, AudioItem

final class Audio521310$16
    implements AudioListener.AudioDetailsListener
{
    final Audio521310 audio;
    final AudioItem item;

    Audio521310$16(Audio521310 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetails(ShoutcastInfo info)
    {
        // Passes along the item that requested the details, so they are applied to that item.
        audio.processShoutcastInfo(item, info);
    }

    /**
     * Any other code is ignored, and lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String details, int code)
    {
        // Keep the details for the -3 and -1 error codes
        if (code == -3 || code == -1)
            audio.lastBadHtml = details;
    }
}
