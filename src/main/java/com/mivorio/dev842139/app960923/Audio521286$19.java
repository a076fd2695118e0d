package com.mivorio.dev842139.app960923;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
final class Audio521286$19 implements Runnable {
    final Audio521286 activity;

    Audio521286$19(Audio521286 audio521286) {
        this.activity = audio521286;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
