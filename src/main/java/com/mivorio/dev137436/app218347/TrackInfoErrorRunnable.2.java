package com.mivorio.dev137436.app218347;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio68569 radio;

    TrackInfoErrorRunnable(Radio68569 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
