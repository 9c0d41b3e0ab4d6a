/*
 * Handles metadata for one AudioItem by removing dialog 3 and setting the title and description
 * from the item. Artist, album and year come from the metadata, or are empty strings when the
 * metadata is null. It then refreshes the views and the playback UI and shows dialog 2.
 */
package com.mivorio.dev137436.app218347;

final class TrackInfoMetadataCallback implements MetadataListener {

    private final Radio68568 radio;
    private final AudioItem item;

    TrackInfoMetadataCallback(final Radio68568 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null metadata still opens the dialog, just with the title and description only.
        if(null != metadata) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }

}
