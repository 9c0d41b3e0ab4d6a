package com.mivorio.dev137436.app218347;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio68566 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio68566 r, final AudioItem item) {
        radio = r;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display sequence as MetadataCallback but with no metadata, so artist, album, year
        // and stream fields are always cleared before dialog 2 opens.
        radio.removeDialog(3);
        Radio68566.access$5200(radio);
        Radio68566.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio68566.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
