/*
 * Takes the tags read for an item and fills the activity's track-info fields from them, using
 * empty artist, album and year when no metadata arrives. It closes the loading dialog first and
 * opens the track-info dialog last, after the views and the player UI are refreshed.
 */
package com.mivorio.dev137436.app218347;

final class Radio68567_MetadataListener
		implements MetadataListener {
	final Radio68567 activity;
	final AudioItem item;

	Radio68567_MetadataListener(Radio68567 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// The metadata fields are filled before the views are refreshed, so the dialog shows the
		// new values.
		activity.removeDialog(Radio68567.DLG_GET_TRACK_INFO);
		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;

		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.updatePlayerUi();
		activity.showDialog(Radio68567.DLG_TRACK_INFO);
	}
}
