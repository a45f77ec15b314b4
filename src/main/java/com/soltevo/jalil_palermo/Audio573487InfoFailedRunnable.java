package com.soltevo.jalil_palermo;

import android.widget.Toast;

// Referenced classes of package com.soltevo.jalil_palermo:
//            Audio573487

final class Audio573487InfoFailedRunnable
    implements Runnable
{

    Audio573487InfoFailedRunnable(Audio573487 audio573487)
    {
        this$0 = audio573487;
    }

    /**
     * Closes dialog 3 and reports failure in a toast; duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio573487 this$0;
}
