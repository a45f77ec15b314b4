/*
 * Reports a failed track info request for the outer screen by removing its dialog 3 and showing a
 * long toast; dialog 2 is never opened here.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573477InfoFailedRunnable implements Runnable {
    final Audio573477 outer;

    Audio573477InfoFailedRunnable(Audio573477 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed on this path too.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
