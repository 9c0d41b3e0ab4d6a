/*
 * Fourteen states that the playlist manager persists and broadcasts by name, so renaming a
 * constant changes what is stored.
 */
package com.mivorio.dev137436.app218347;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE; stored and broadcast by name().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
