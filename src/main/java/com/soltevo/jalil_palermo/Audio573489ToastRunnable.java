/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573489ToastRunnable implements Runnable {

    final Audio573489 activity;

    Audio573489ToastRunnable(Audio573489 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
