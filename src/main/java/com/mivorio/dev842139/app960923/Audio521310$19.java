/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev842139.app960923:
//            Audio521310

final class Audio521310$19
    implements Runnable
{
    final Audio521310 audio;

    Audio521310$19(Audio521310 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, com.mivorio.dev842139.app960923.R.string.unable_to_get_track_info, 1).show();
    }
}
