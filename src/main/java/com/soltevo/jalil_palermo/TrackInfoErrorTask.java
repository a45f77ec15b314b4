/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {

    final Audio573484 audio;

    TrackInfoErrorTask(Audio573484 service) {

        this.audio = service;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
