/*
 * Closes dialog 3 on the Audio521299 activity and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521299$TrackInfoFailedRunnable implements Runnable {
    final Audio521299 audio;

    Audio521299$TrackInfoFailedRunnable(Audio521299 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
