package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573482InfoFailedRunnable
implements Runnable {

final Audio573482 this$0;

Audio573482InfoFailedRunnable( Audio573482 audio )
{
	this$0 = audio;
}

@Override
public final void run()
{
	this$0.removeDialog(3);
	// Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
	Toast
	.makeText(this$0, R.string.unable_to_get_track_info, 1)
	.show();
}
}
