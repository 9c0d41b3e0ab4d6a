/*
 * Runs when track details can't be looked up. It closes dialog 3, clears the activity's track
 * state and refreshes the playback UI. It then keeps only the item's title and description, blanks
 * the other four fields, pushes them to the views and opens dialog 2.
 */
package com.mivorio.dev137436.app218347;

/**
 * Fallback that shows only title and description, with every other field blanked.
 */
final class Radio68565_TrackInfoFallbackRunnable implements Runnable {
    final Radio68565 activity;
    final AudioItem item;

    Radio68565_TrackInfoFallbackRunnable(Radio68565 radio68565, AudioItem audioitem)
    {
        activity = radio68565;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here the playback UI is refreshed before the fields are filled, unlike the metadata path.
        activity.updateNowPlayingUi();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after all six fields are assigned, so the views get the blanks rather than values
        // left from an earlier track.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
