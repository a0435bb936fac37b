/*
 * Passed to Playlist.moveToNext by AudioService: MANUAL for NEXT requests, TRACK_ENDED on
 * completion.
 */
package com.mivorio.dev86290.app245500;

/**
 * Why a playlist moves to its next track: a user's step, or the end of the current track.
 */
public enum AdvanceReason {
    MANUAL,
    TRACK_ENDED
}
