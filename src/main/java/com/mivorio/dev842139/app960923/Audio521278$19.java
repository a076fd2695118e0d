/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev842139.app960923;

import android.widget.Toast;

final class Audio521278$19
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio521278$19(Audio521278 audio521278)
	{
		activity = audio521278;
	}

	final Audio521278 activity;
}
