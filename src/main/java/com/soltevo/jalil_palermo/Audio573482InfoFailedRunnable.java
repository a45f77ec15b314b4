/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573482InfoFailedRunnable
implements Runnable {

final Audio573482 activity;

Audio573482InfoFailedRunnable( Audio573482 audio )
{
	this.activity = audio;
}

@Override
public final void run()
{
	activity.removeDialog(3);
	// Closes dialog 3 first.
	Toast
	.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	.show();
}
}
