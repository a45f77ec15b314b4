/*
 * Closes dialog 3 on the given Audio573490 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573490InfoFailedRunnable implements Runnable {
    final Audio573490 audio;

    Audio573490InfoFailedRunnable(Audio573490 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
