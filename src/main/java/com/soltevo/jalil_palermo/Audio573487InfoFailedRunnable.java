/*
 * Holds just the activity, which run uses both to remove dialog 3 and as the Context of the long
 * failure toast; nothing else is stored.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573487InfoFailedRunnable
    implements Runnable
{

    Audio573487InfoFailedRunnable(Audio573487 activity)
    {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and reports failure in a toast.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio573487 activity;
}
