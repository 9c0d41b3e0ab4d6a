/*
 * Reports the playback mode; the result is always STREAM and the context is never read.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;

public class PodcastPreferences {
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
