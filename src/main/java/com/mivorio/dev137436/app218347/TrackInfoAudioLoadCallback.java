/*
 * Passes the result of a stream-info load for one AudioItem to a Radio68568. Success shows the
 * track info, while only error codes -3 and -1 store the failed URL on the screen.
 */
package com.mivorio.dev137436.app218347;

final class TrackInfoAudioLoadCallback implements
        StreamInfoTask.AudioLoadCallback {

    final Radio68568 radio;
    final AudioItem item;

    TrackInfoAudioLoadCallback(final Radio68568 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int errNo) {
        // keep the url for these two error codes
        if(errNo == -3 || errNo == -1) {
            radio.lastFailedUrl = url;
        }
    }

}
