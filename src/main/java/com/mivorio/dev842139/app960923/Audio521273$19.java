/*
 * Handles a failed track info fetch: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, using Audio521273 as the context.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio521273 outer;

	TrackInfoErrorRunnable(Audio521273 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		// dismiss the track info progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, 
					   R.string.unable_to_get_track_info, 
					   Toast.LENGTH_LONG).show();
	}
}
