package com.mivorio.dev137436.app218347;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio68569 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio68569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.updateTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
