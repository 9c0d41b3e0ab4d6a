package com.mivorio.dev137436.app218347;

final class AudioItemLoadListener implements StreamInfoTask.AudioLoadCallback {
    final Radio68569 radio;
    final AudioItem item;

    AudioItemLoadListener(Radio68569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // The URL is kept only for codes -3 and -1. Any other code leaves lastFailedUrl
        // unchanged.
        if (code == -3 || code == -1) {
            radio.lastFailedUrl = url;
        }
    }
}
