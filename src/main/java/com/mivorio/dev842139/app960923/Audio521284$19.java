/*
 * Runnable that removes dialog id 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521284$19 implements Runnable {

	final Audio521284 this$0;

	Audio521284$19(Audio521284 paramAudio521282) {
		this.this$0 = paramAudio521282;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
