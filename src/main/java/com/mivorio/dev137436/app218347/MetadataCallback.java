/*
 * Fills the Radio68566 track-info fields once metadata for an item arrives, then replaces dialog 3
 * with dialog 2. The title and description always come from the item. Artist, album and year come
 * from the metadata, or are blanked when it is null.
 */
package com.mivorio.dev137436.app218347;

final class MetadataCallback implements MetadataListener {
    final Radio68566 radio;
    final AudioItem item;

    MetadataCallback(final Radio68566 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackYear = metadata.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Runs after every field is assigned, so the views read the full new set of values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
