package com.mivorio.dev137436.app218347;

final class TrackLookupListener implements StreamInfoTask.AudioLoadCallback {
    final Radio68566 radio;
    final AudioItem item;

    TrackLookupListener(final Radio68566 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the URL in lastFailedUrl. All other error codes are
        // ignored.
        if ((responseCode == -3) || (responseCode == -1)) {
            radio.lastFailedUrl = url;
        }
    }
}
