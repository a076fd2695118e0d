/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521288$19 implements Runnable {
  final Audio521288 audio;

  Audio521288$19(Audio521288 audio2) {
    this.audio = audio2;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // The Audio521288 instance serves as the Context for the toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    
  }
}
