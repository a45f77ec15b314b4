/*
 * Handles a failed track info request on the host: it closes dialog 3, then tells the user in a
 * long toast.
 */
package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573474InfoFailedRunnable
  implements Runnable
{
  final Audio573474 host;

  Audio573474InfoFailedRunnable(Audio573474 host)
  {
    this.host = host;
  }
  
  @Override
  public final void run()
  {
    this.host.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
