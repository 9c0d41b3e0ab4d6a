/*
 * Passes the outcome of a StreamInfoTask back to the activity. Every onLoaded call goes to
 * showTrackInfo with the stored item, including the null result of a failed lookup. On failure,
 * onError runs just before that null call.
 */
package com.mivorio.dev137436.app218347;

/**
 * Shows track info when loading succeeds, and records the url for two specific error codes.
 */
final class Radio68565_TrackLookupListener implements StreamInfoTask.AudioLoadCallback {
    final Radio68565 activity;
    final AudioItem item;

    Radio68565_TrackLookupListener(Radio68565 radio68565, AudioItem audioitem)
    {
        activity = radio68565;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 set lastFailedUrl; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastFailedUrl = url;
    }
}
