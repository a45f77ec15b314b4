/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio573479 owner;

    TrackInfoErrorRunnable(Audio573479 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
