/*
 * Passes a StreamInfoTask outcome to the activity. onLoaded hands the result, which is null after
 * a failure, to showTrackInfo with the stored item; onError runs just before that null call.
 */
package com.mivorio.dev137436.app218347;

final class Radio68567_TrackLookupListener
		implements StreamInfoTask.AudioLoadCallback {
	final Radio68567 activity;
	final AudioItem item;

	Radio68567_TrackLookupListener(Radio68567 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the url on the activity. Other codes are ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
