/*
 * Callback that receives the MediaMetadata once MetadataLoadTask finishes.
 */
package com.mivorio.dev137436.app218347;

interface MetadataListener {
    void onMetadata(MediaMetadata metadata);
}
