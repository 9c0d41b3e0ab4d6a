/*
 * Fills the track-info fields of a Radio68568 from the AudioItem alone, keeping the title and
 * description and blanking the other fields, then swaps dialog 3 for dialog 2. clearTrackInfo runs
 * first so that it cannot wipe these values.
 */
package com.mivorio.dev137436.app218347;

final class TrackInfoFallbackRunnable implements Runnable {

    private final Radio68568 radio;
    private final AudioItem item;

    TrackInfoFallbackRunnable(final Radio68568 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
