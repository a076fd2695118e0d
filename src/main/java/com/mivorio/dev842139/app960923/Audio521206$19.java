/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521206$19 implements Runnable {
    final Audio521206 audio;

    Audio521206$19(Audio521206 audio521206) {
        this.audio = audio521206;
    }

    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
