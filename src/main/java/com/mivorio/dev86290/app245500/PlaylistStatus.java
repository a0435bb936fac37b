/*
 * Playlist states. Loading, expanding and saving each have an in-progress, a cancelled and an
 * error value, and UNKNOWN covers the rest.
 */
package com.mivorio.dev86290.app245500;

public enum PlaylistStatus {
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    CANCELLED_SAVING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    UNKNOWN
}
