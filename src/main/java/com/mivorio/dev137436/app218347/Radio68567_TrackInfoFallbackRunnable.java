/*
 * Shows track info without any looked-up tags. After closing the loading dialog and resetting
 * state, it keeps the item's title and description and blanks artist, album, year and shoutcast.
 * It then refreshes the views, marks the info as shown and opens the track-info dialog.
 */
package com.mivorio.dev137436.app218347;

final class Radio68567_TrackInfoFallbackRunnable
		implements Runnable {
	final Radio68567 activity;
	final AudioItem item;

	Radio68567_TrackInfoFallbackRunnable(Radio68567 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Radio68567.DLG_GET_TRACK_INFO);
		activity.resetTrackInfo();
		activity.updatePlayerUi();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Radio68567.DLG_TRACK_INFO);
	}
}
