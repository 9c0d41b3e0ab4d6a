/*
 * Two-value enum, STREAM or DOWNLOAD, with no behaviour of its own.
 */
package com.mivorio.dev137436.app218347;

public enum PlaybackMode {
    STREAM, DOWNLOAD
}
