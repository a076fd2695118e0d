/*
 * Receives Shoutcast info for one item and forwards it to the outer Audio521210; on error it
 * stores the message only for codes -3 and -1 and ignores any other code.
 */
package com.mivorio.dev842139.app960923;

/**
 * Handler for retrieving detailed info about an item.
 */
final class Audio521210$16 implements ShoutcastInfoTask.AudioDetailsListener {
    final Audio521210 this$0;
    final AudioItem val$item;

    Audio521210$16(Audio521210 paramAudio521210, AudioItem paramAudioItem) {
        this$0 = paramAudio521210;
        val$item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo paramShoutcastInfo) {
        this$0.onShoutcastInfoLoaded(val$item, paramShoutcastInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
        {
            this$0.lastErrorMessage = paramString;
        }
    }
}
