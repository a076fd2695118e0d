/*
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio544325$19
    implements Runnable
{

    final Audio544325 this$0;

    Audio544325$19(Audio544325 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
