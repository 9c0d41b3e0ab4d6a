/*
 * Callback that fills Radio68565's track info fields from an audio item and optional metadata,
 * then replaces dialog 3 with dialog 2. The title and description always come from the item. The
 * fields are pushed to the views with updateTrackInfoFields once they are all set.
 */
package com.mivorio.dev137436.app218347;

/**
 * Shows the track info dialog from the item plus any metadata received.
 */
final class Radio68565_MetadataListener implements MetadataListener {
    final Radio68565 activity;
    final AudioItem item;

    Radio68565_MetadataListener(Radio68565 radio68565, AudioItem audioitem)
    {
        activity = radio68565;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata)
    {
        activity.removeDialog(3);
        // Cleared first so no field from an earlier track survives.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null metadata gives empty strings, not nulls, for artist, album and year.
        if (mediametadata != null)
        {
            activity.trackInfoArtist = mediametadata.artist;
            activity.trackInfoAlbum = mediametadata.album;
            activity.trackInfoYear = mediametadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always empty on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        // The flag is set before updateNowPlayingUi and showDialog(2), so both run with it already
        // true.
        activity.showingTrackInfo = true;
        activity.updateNowPlayingUi();
        activity.showDialog(2);
    }
}
