/*
 * Shows basic track info for an item on one of two screens, chosen by the constructor: exactly one
 * of radio and radio69 is set, and run checks radio69 first. On either screen it removes a dialog,
 * clears the old info and sets only the title and description from the item, blanking the rest. It
 * then refreshes the views and shows the info dialog.
 */
package com.mivorio.dev137436.app218347;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio68566 radio;
    final Radio68569 radio69;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio68566 radio, final AudioItem item) {
        this.radio = radio;
        radio69 = null;
        this.item = item;
    }

    ShowTrackInfoRunnable(Radio68569 radio, AudioItem item) {
        this.radio = null;
        this.radio69 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        if (radio69 != null) {
            run(radio69);
            return;
        }
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike MetadataCallback, the playback UI is refreshed before the fields are filled.
        radio.updatePlaybackUi();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private void run(Radio68569 radio) {
        radio.removeDialog(Radio68569.DIALOG_TRACK_LOADING);
        radio.clearTrackInfoState();
        radio.updatePlaybackUi();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.infoShowing = true;
        radio.showDialog(Radio68569.DIALOG_TRACK_INFO);
    }
}
