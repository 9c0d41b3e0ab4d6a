/*
 * Runnable that removes dialog 3 of its Radio68565 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev137436.app218347;

import android.widget.Toast;

final class Radio68565_TrackInfoErrorRunnable implements Runnable {
    final Radio68565 activity;

    Radio68565_TrackInfoErrorRunnable(Radio68565 radio68565)
    {
        activity = radio68565;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
