/*
 * Common AsyncTask base of StreamInfoTask and RemoteTrackInfoTask; it adds no members of its own.
 */
package com.mivorio.dev137436.app218347;

import android.os.AsyncTask;

abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
