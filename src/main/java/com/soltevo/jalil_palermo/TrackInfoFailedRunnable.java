/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  private final Audio573480 audio;

  TrackInfoFailedRunnable(Audio573480 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {

    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
