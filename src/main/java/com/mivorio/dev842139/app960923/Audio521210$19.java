/*
 * Removes dialog 3 and shows a long toast saying track info could not be found.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521210$19 implements Runnable {
    final Audio521210 this$0;

    Audio521210$19(Audio521210 paramAudio521210) {
        this$0 = paramAudio521210;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
