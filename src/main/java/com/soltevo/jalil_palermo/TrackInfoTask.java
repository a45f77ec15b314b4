package com.soltevo.jalil_palermo;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A screen keeps the running one in a field of this type, so that
 * cancelling the progress dialog or destroying the screen can cancel(true) it; a cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
