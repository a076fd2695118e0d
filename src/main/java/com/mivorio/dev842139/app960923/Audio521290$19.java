/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521290$19 implements Runnable {
	final Audio521290 outer;
	Audio521290$19(Audio521290 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
