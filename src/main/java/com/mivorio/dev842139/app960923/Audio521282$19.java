/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521282$19 implements Runnable {
	
	final Audio521282 audio;
	
	Audio521282$19(Audio521282 audio2) {
		audio = audio2;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
