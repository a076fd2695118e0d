/*
 * Listener for a details fetch about one AudioItem, bound to the activity that started it. Loaded
 * details are passed to the activity along with the item. Errors are recorded only for two codes.
 */
package com.mivorio.dev842139.app960923;

final class Audio521286$16 implements ShoutcastInfoFetcher.AudioDetailsListener {
    final Audio521286 activity;
    final AudioItem item;

    Audio521286$16(Audio521286 audio521286, AudioItem audioItem) {
        this.activity = audio521286;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev842139.app960923.ShoutcastInfoFetcher.AudioDetailsListener
    public final void onDetailsLoaded(ShoutcastInfo shoutcastInfo) {
        Audio521286.access$3300(this.activity, this.item, shoutcastInfo);
    }

    @Override // com.mivorio.dev842139.app960923.ShoutcastInfoFetcher.AudioDetailsListener
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message in detailsError; every other code is dropped.
        if (i == -3 || i == -1) {
            this.activity.detailsError = str;
        }
    }
}
