/*
 * Closes the loading dialog and shows a long toast saying the track info could not be read; no
 * track-info field on the activity changes.
 */
package com.mivorio.dev137436.app218347;

import android.widget.Toast;

final class Radio68567_TrackInfoErrorRunnable
		implements Runnable {
	final Radio68567 activity;

	Radio68567_TrackInfoErrorRunnable(Radio68567 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Radio68567.DLG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
