/*
 * Removes dialog 3 from the held Audio573486 and shows a long toast saying track info could not be
 * fetched.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573486ErrorRunnable implements Runnable {

    private final Audio573486 audio;

    Audio573486ErrorRunnable(Audio573486 paramAudio) {
        
        audio = paramAudio;
    }

    @Override
    public final void run() {
        
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
