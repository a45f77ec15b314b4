/*
 * Runnable for a failed track-info fetch: it closes the activity's dialog 3 and shows a long toast
 * with the unable-to-get-track-info text.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573471InfoFailedRunnable implements Runnable {
    final Audio573471 activity;

    Audio573471InfoFailedRunnable(Audio573471 object) {
        this.activity = object;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
