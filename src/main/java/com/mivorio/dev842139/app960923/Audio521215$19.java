/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521215$19 implements Runnable {
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio521215 this$0;
	Audio521215$19(Audio521215 paramAudio521215) {
		this.this$0 = paramAudio521215;
	}
}
