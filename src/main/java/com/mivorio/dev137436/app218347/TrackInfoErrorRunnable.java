/*
 * When run, removes dialog 3 from the given activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev137436.app218347;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final MivorioActivity radio;

    TrackInfoErrorRunnable(final MivorioActivity radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
