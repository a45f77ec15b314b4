/*
 * Reports a track-info failure to the user as a long toast, with the Audio573464 activity serving
 * as the toast's context.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573464InfoFailedRunnable implements Runnable {
  final Audio573464 audio;

  Audio573464InfoFailedRunnable(Audio573464 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
