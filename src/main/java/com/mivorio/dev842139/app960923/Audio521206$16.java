/*
 * Download listener bound to one Audio521206 screen and one AudioItem. Status codes -3 and -1
 * store their message as the screen's error text. A finished load goes to
 * Audio521206.applyLoadResult.
 */
package com.mivorio.dev842139.app960923;

final class Audio521206$16 implements Downloader.DownloadListener2 {
    final Audio521206 audio;
    final AudioItem item;

    Audio521206$16(Audio521206 audio521206, AudioItem audioItem) {
        this.audio = audio521206;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String str, int i) {
        // Any other status code is ignored.
        if (i == -3 || i == -1) {
            this.audio.errorMessage = str;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audio521206.applyLoadResult(this.audio, this.item, loadResult);
    }
}
