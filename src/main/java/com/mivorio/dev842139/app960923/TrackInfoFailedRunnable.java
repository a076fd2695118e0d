/*
 * Removes dialog 3 on the outer object and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Audio521276 a) { outer = a; }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio521276 outer;
}
