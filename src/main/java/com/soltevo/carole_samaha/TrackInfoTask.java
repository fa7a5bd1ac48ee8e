package com.soltevo.carole_samaha;

import android.os.AsyncTask;

/**
 * A background read of a track's info (a file's tags or a live stream's status) that a screen
 * keeps while it runs, so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
