/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the activity.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521294$19 implements Runnable {
	final Audio521294 activity;

	Audio521294$19(Audio521294 output) {
		this.activity = output;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
