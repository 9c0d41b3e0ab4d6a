/*
 * Fills the Radio68569 track-info fields from the AudioItem and the received metadata, then closes
 * the loading dialog's state and shows the track-info dialog.
 */
package com.mivorio.dev137436.app218347;

final class TrackInfoReadyCallback implements MetadataListener {
    final Radio68569 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio68569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(Radio68569.DIALOG_TRACK_LOADING);
        radio.clearTrackInfoState();
        radio.infoTitle = item.title;

        // Null metadata blanks artist, album and year rather than keeping earlier values;
        // clearTrackInfoState runs first either way.
        if (metadata != null) {
            radio.infoArtist = metadata.artist;
            radio.infoAlbum = metadata.album;
            radio.infoYear = metadata.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }

        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.infoShowing = true;
        radio.updatePlaybackUi();
        radio.showDialog(Radio68569.DIALOG_TRACK_INFO);
    }
}
