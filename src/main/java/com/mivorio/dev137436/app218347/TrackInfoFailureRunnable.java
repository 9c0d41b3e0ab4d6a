/*
 * Reports a failed track-info lookup: run removes dialog 3 from the Radio68566 screen and shows a
 * long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev137436.app218347;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio68566 radio;

    TrackInfoFailureRunnable(final Radio68566 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is dismissed before the toast is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
