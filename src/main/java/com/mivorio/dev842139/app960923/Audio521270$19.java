/*
 * Removes dialog 3 from the bound Audio521270 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521270$19 implements Runnable {
    final Audio521270 audio;

    Audio521270$19(Audio521270 audio21) {
        audio = audio21;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
