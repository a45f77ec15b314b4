package com.soltevo.jalil_palermo;

import android.widget.Toast;

final class Audio573489ToastRunnable implements Runnable {

    final Audio573489 this$0;

    Audio573489ToastRunnable(Audio573489 audio573489) {
        this$0 = audio573489;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before the toast, so the failure message is not left behind it.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
